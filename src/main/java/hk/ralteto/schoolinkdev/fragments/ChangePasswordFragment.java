/*
 * Collects the old password and the new one twice, and checks the new pair locally. It then posts
 * the default user's ID and both passwords, encoded by APIHelper, to /api/changePassword through
 * postForm. forceChange must be set before the fragment is shown, because it decides whether the
 * forced-change message appears, whether the sliding menu is disabled and which screen follows.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Changes the signed-in user's password on the server. A forced change (after a login that requires
 * one) ends on the landing page; one opened from the settings goes back there.
 */
public class ChangePasswordFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Defaults to true, so a caller opening this from the settings must clear it, as
     * SettingsFragment does.
     */
    public boolean forceChange = true;

    private TextView forceChangeMessage;
    private EditText oldPassword;
    private EditText newPassword;
    private EditText confirmPassword;
    private Button submitButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_change_password, container, false);

        forceChangeMessage = (TextView) view.findViewById(R.id.forceChangeMessage);
        oldPassword = (EditText) view.findViewById(R.id.oldPassword);
        newPassword = (EditText) view.findViewById(R.id.newPassword);
        confirmPassword = (EditText) view.findViewById(R.id.confirmPassword);
        submitButton = (Button) view.findViewById(R.id.submitButton);

        UIHelpers.setButtonStyle(submitButton, getContext());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        forceChangeMessage.setVisibility(forceChange ? View.VISIBLE : View.GONE);
        submitButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.change_password_title);
        // Only the forced case disables the drawer; when opened from the settings, the menu stays
        // usable.
        if (forceChange)
            disableSlidingMenu();
    }

    @Override
    public void onClick(View view) {
        String newText = newPassword.getText().toString();
        // Rejects an empty new password, or a confirmation that differs, such as "abc" against
        // "abd". The old password is not checked here and is left to the server.
        if (newText.isEmpty() || !newText.equals(confirmPassword.getText().toString())) {
            UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.change_password_mismatch, null);
            return;
        }

        // userID is sent as decimal text, and both passwords pass through APIHelper.encodePassword
        // before they go into the form.
        Map<String, String> params = new WeakHashMap<>();
        params.put("userID", Integer.toString(AppUser.getDefaultUser().userID));
        params.put("oldPassword", APIHelper.encodePassword(oldPassword.getText().toString()));
        params.put("newPassword", APIHelper.encodePassword(newText));

        // The Runnable is the follow-up handed to postForm, and it picks the next screen from
        // forceChange.
        postForm("/api/changePassword", params, submitButton, R.string.change_password_success_title, R.string.change_password_success_message,
                R.string.change_password_failed_title, R.string.change_password_failed_message, new Runnable() {
                    @Override
                    public void run() {
                        if (forceChange)
                            goToLanding();
                        else
                            popFragment();
                    }
                });
    }
}
