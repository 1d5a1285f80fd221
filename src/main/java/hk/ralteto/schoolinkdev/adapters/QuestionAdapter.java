/*
 * Renders a message's questionnaire in a LinearListView and collects the answers. The constructor
 * seeds replyValues with one entry per question number, taken from the matching earlier reply or
 * "" when there is none. getView builds each row from scratch, and the input listeners write edits
 * straight back into that map. getReplyValues hands the map out without copying it. setReplyValues
 * merges values in and redraws, so the rows show them.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.linearlistview.LinearListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.models.message.MessageReplies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * One row per question: a text field, radio buttons (single choice) or check boxes (multiple
 * choice, values joined with "--;;--"). Answers are kept by question number, starting from the
 * user's earlier replies. Payment items are offered only when payment is enabled. Inputs are
 * enabled only while the list view is.
 */
public class QuestionAdapter extends BaseAdapter {
    private Context context;
    private LinearListView listView;
    private ArrayList<MessageQuestions> questions;
    private boolean paymentEnabled;
    /**
     * Keyed by question number, not question id; getQuestionID maps a number back to its id.
     */
    private HashMap<Integer, String> replyValues = new HashMap<Integer, String>();

    public QuestionAdapter(Context context, LinearListView listView, ArrayList<MessageQuestions> questions,
                           ArrayList<MessageReplies> replies, boolean paymentEnabled) {
        this.context = context;
        this.listView = listView;
        this.questions = questions;
        this.paymentEnabled = paymentEnabled;

        for (MessageQuestions question : questions) {
            String value = "";
            // If several replies share the question id, the last one in the list wins.
            for (MessageReplies reply : replies) {
                if (reply.questionID == question.questionID)
                    value = reply.replyValue;
            }
            // Every question gets an entry, "" when unanswered, so getView always has a string to
            // set or split.
            replyValues.put(question.questionNumber, value);
        }
    }

    public HashMap<Integer, String> getReplyValues() {
        return replyValues;
    }

    public void setReplyValues(HashMap<Integer, String> values) {
        // putAll keeps entries missing from values, so a partial map updates only its own
        // questions.
        replyValues.putAll(values);
        notifyDataSetChanged();
    }

    /**
     * Linear search that returns null when no question has that number.
     */
    public MessageQuestions getQuestion(int questionNumber) {
        for (MessageQuestions question : questions) {
            if (question.questionNumber == questionNumber)
                return question;
        }
        return null;
    }

    public int getQuestionID(int questionNumber) {
        return getQuestion(questionNumber).questionID;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MessageQuestions question = questions.get(position);
        final String value = replyValues.get(question.questionNumber);

        // A new row every time, ignoring convertView, so listeners from an earlier bind never act
        // on this question's inputs.
        View view = LayoutInflater.from(context).inflate(R.layout.listitem_question, parent, false);
        ((TextView) view.findViewById(R.id.questionTitle)).setText(question.questionNumber + ". " + question.questionTitle);
        LinearLayout answerContainer = (LinearLayout) view.findViewById(R.id.answerContainer);

        // Filtered on each bind, so when payment is off the positions here can differ from
        // question.options; the check box listener indexes this filtered list.
        final List<MessageQuestions.Option> options = new ArrayList<MessageQuestions.Option>();
        for (MessageQuestions.Option option : question.options) {
            if (paymentEnabled || !option.isPaymentItem)
                options.add(option);
        }

        switch (question.getQuestionType()) {
            case singleChoice: {
                RadioGroup group = new RadioGroup(context);
                for (final MessageQuestions.Option option : options) {
                    RadioButton button = new RadioButton(context);
                    button.setText(option.optionText);
                    // setChecked runs before the listener is attached, so seeding does not rewrite
                    // the answer. A stored value matching no shown option, such as a payment item
                    // while payment is off, leaves every button unchecked.
                    button.setChecked(option.optionValue.equals(value));
                    // Inputs take the list view's enabled state at bind time; changing that state
                    // later needs a redraw.
                    button.setEnabled(listView.isEnabled());
                    button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // Only the newly checked button writes; the one unchecked by the same
                            // change is ignored.
                            if (isChecked)
                                replyValues.put(question.questionNumber, option.optionValue);
                        }
                    });
                    // Adding the buttons to the RadioGroup makes them mutually exclusive.
                    group.addView(button);
                }
                answerContainer.addView(group);
            }
            break;

            case multipleChoice: {
                // Splitting "" gives a one-element list holding "", so an unanswered question
                // ticks only an option whose value is empty.
                final List<String> chosen = Arrays.asList(value.split("--;;--"));
                final List<CheckBox> boxes = new ArrayList<CheckBox>();
                // One listener serves all boxes and relies on boxes and options sharing indexes,
                // which the loop below keeps by adding in option order.
                CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The answer is rebuilt from the ticked boxes, in the options' order.
                        StringBuilder joined = new StringBuilder();
                        // With option values A, B and C and boxes A and C ticked, the answer
                        // becomes "A--;;--C"; no ticks give "".
                        for (int i = 0; i < boxes.size(); i++) {
                            if (boxes.get(i).isChecked())
                                joined.append(joined.length() > 0 ? "--;;--" : "").append(options.get(i).optionValue);
                        }
                        replyValues.put(question.questionNumber, joined.toString());
                    }
                };
                for (MessageQuestions.Option option : options) {
                    CheckBox box = new CheckBox(context);
                    box.setText(option.optionText);
                    // Ticked before the listener is set, so seeding the boxes does not rewrite the
                    // stored answer.
                    box.setChecked(chosen.contains(option.optionValue));
                    box.setEnabled(listView.isEnabled());
                    box.setOnCheckedChangeListener(listener);
                    boxes.add(box);
                    answerContainer.addView(box);
                }
            }
            break;

            default: {
                // Any other question type gets free text.
                EditText editText = new EditText(context);
                // The text is set before the watcher is added, so the seed value is not written
                // back.
                editText.setText(value);
                editText.setEnabled(listView.isEnabled());
                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Every edit overwrites the answer with the whole current text.
                        replyValues.put(question.questionNumber, s.toString());
                    }
                });
                answerContainer.addView(editText);
            }
            break;
        }

        return view;
    }
}
