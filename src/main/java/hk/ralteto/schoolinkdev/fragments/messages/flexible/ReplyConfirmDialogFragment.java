/*
 * Builds a confirmation dialog that lists each question's title with the answer about to be sent,
 * then decides whether a password field is needed. The caller must put "questions" and
 * "replyArray" in the arguments and set the ConfirmPasswordInterface before OK is pressed.
 * Pressing OK hands control back through that interface. answerText turns stored choice values
 * into the option texts the user saw.
 */
package hk.ralteto.schoolinkdev.fragments.messages.flexible;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.SchooLinkApplication;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.MessageQuestions;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

/**
 * Shows the answers about to be sent ("questions" and the "replyArray" JSON text) and confirms
 * through the caller's ConfirmPasswordInterface: onConfirm(field) when the password is asked
 * here, run() otherwise.
 */
public class ReplyConfirmDialogFragment extends DialogFragment {
    /**
     * Set by the caller; the OK listener calls it without a null check, so it must be set before
     * the dialog is used.
     */
    private UIHelpers.ConfirmPasswordInterface confirmPasswordInterface;

    public void setConfirmPasswordInterface(UIHelpers.ConfirmPasswordInterface confirmPasswordInterface) {
        this.confirmPasswordInterface = confirmPasswordInterface;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_reply_confirm, null);
        LinearLayout replySummary = (LinearLayout) view.findViewById(R.id.replySummary);
        final EditText passwordField = (EditText) view.findViewById(R.id.password);

        // The cast is unchecked; the caller must put an ArrayList of MessageQuestions under this
        // key.
        ArrayList<MessageQuestions> questions = (ArrayList<MessageQuestions>) getArguments().getSerializable("questions");
        JsonArray replyArray = APIHttpClient.parseForJsonArray(getArguments().getString("replyArray"));

        // Each question is matched against every reply by questionID, so rows follow the
        // questions' order. A question with no reply gets no row, and one with two replies gets
        // two rows.
        for (MessageQuestions question : questions) {
            for (int i = 0; i < replyArray.size(); i++) {
                JsonObject reply = replyArray.get(i).getAsJsonObject();

                if (reply.get("questionID").getAsInt() == question.questionID) {
                    TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.listitem_reply_summary, replySummary, false);
                    // For example, the title "Attend?" with value "Y" and an option Y → "Yes"
                    // gives the row "Attend?\nYes".
                    row.setText(question.questionTitle + "\n" + answerText(question, reply.get("replyValue").getAsString()));
                    replySummary.addView(row);
                }
            }
        }

        // The same rule as the simple reply: the password is asked when the school and the user
        // confirm replies and no checked message password is stored.
        AppSetting settings = ((SchooLinkApplication) getActivity().getApplication()).getSettings();
        // The empty default is what the check below treats as no stored password.
        String storedPassword = PreferenceHelper.getSharedPreferences(getActivity()).getString("messagePassword", "");
        // For example, if both confirm flags are on, validation is on and a password is stored, no
        // field is shown and OK calls run(). If validation is off, the field is shown even when a
        // password is stored.
        final boolean askPassword = settings.replyMessageConfirm && AppUser.getDefaultUser().isReplyConfirm()
                && (!settings.enablePasswordValidation || storedPassword.equals(""));

        // GONE rather than INVISIBLE, so the hidden field takes no room in the dialog.
        passwordField.setVisibility(askPassword ? View.VISIBLE : View.GONE);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.message_detail_confirm_title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // askPassword is fixed when the dialog is built, so onConfirm always gets
                        // the field that was visible.
                        if (askPassword)
                            confirmPasswordInterface.onConfirm(passwordField);
                        else
                            confirmPasswordInterface.run();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * Choice values shown by their option texts, several joined with ", ".
     */
    private String answerText(MessageQuestions question, String replyValue) {
        // Several chosen values arrive as one string joined by "--;;--", and each part is shown
        // separately.
        StringBuilder text = new StringBuilder();

        for (String value : replyValue.split("--;;--")) {
            String shown = value;
            // Every option is scanned and the last one whose value matches wins. A value with no
            // matching option is shown as it is.
            for (MessageQuestions.Option option : question.options) {
                if (option.optionValue.equals(value))
                    shown = option.optionText;
            }
            // The separator is added only after the first item. For example, "a--;;--b" with a →
            // "Art" and b unmatched gives "Art, b".
            text.append(text.length() > 0 ? ", " : "").append(shown);
        }
        return text.toString();
    }
}
