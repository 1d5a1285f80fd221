/*
 * Describes one question, with its type as text and its answer options, and tells whether an
 * answer picks a payable option.
 */
package hk.ralteto.schoolinkdev.models.message;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A reply question of a flexible message (gson target of QUESTION).
 */
public class MessageQuestions implements Serializable {

    public enum QuestionType {
        singleChoice, multipleChoice, text
    }

    public static class Option implements Serializable {
        public String optionValue;
        public String optionText;
        public boolean isPaymentItem;
    }

    public int questionID;
    public int questionNumber;
    public String questionTitle;
    public String questionType;
    public ArrayList<Option> options;

    public QuestionType getQuestionType() {
        // valueOf is case-sensitive: questionType must equal singleChoice, multipleChoice or text,
        // or an IllegalArgumentException is thrown.
        return QuestionType.valueOf(questionType);
    }

    public boolean hasPaymentItem(String value) {
        // Returns true only when an option with the isPaymentItem flag has exactly this
        // optionValue.
        for (Option option : options) {
            if (option.isPaymentItem && option.optionValue.equals(value))
                return true;
        }
        return false;
    }
}
