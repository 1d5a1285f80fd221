/*
 * Collects a username and sends it, with the current school's customerID, to the reset-password
 * endpoint through postForm. onCreateView finds and styles the views, and onActivityCreated makes
 * this fragment the button's click listener. When the request finishes, the page pops back.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Asks the server to reset the password of a user of the chosen school, for schools that allow a
 * reset but no forget-password enquiry.
 */
public class ResetPasswordFragment extends BaseFragment implements View.OnClickListener {

    private EditText usernameInput;
    private Button submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reset_password, container, false);

        usernameInput = (EditText) view.findViewById(R.id.username);
        submitButton = (Button) view.findViewById(R.id.submitButton);

        UIHelpers.setButtonStyle(submitButton, getContext());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        submitButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title reuses the label of the login page's forget-password button.
        setTitle(R.string.login_fragment_forget_password_button);
    }

    @Override
    public void onClick(View view) {
        Map<String, String> params = new WeakHashMap<>();
        // customerID comes from the application's current school, so a school must already be
        // chosen before this page opens.
        params.put("customerID", Integer.toString(application.getCustomerInfo().customerID));
        // The username is sent exactly as typed, without trimming.
        params.put("username", usernameInput.getText().toString());

        // The success title and message come first, then the failure pair; the runnable pops this
        // page.
        postForm("/api/resetPassword", params, submitButton, R.string.reset_password_success_title, R.string.reset_password_success_message,
                R.string.reset_password_failed_title, R.string.reset_password_failed_message, new Runnable() {
                    @Override
                    public void run() {
                        popFragment();
                    }
                });
    }
}
