/*
 * Pairs a questionID with the value already given as the reply, as plain text.
 */
package hk.ralteto.schoolinkdev.models.message;

import java.io.Serializable;

/**
 * An answer already given to a question (gson target of REPLY).
 */
public class MessageReplies implements Serializable {
    public int questionID;
    public String replyValue;
}
