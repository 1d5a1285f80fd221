/*
 * Shows the push switch, the change-password button and the sign-out button. The push switch
 * mirrors SystemHelper's disabled flag, and flipping it stores the flag and then starts or stops
 * push delivery. The change-password button shows only when both the customer and the default user
 * allow it, and it opens ChangePasswordFragment in its non-forced mode. Sign-out asks for
 * confirmation before calling MainActivity.signOut.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import hk.ralteto.schoolinkdev.MainActivity;
import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.SystemHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.push.NotificationService;
import hk.ralteto.schoolinkdev.push.PushBootReceiver;

/**
 * Push notifications on or off, changing the password where the school and the user allow it, and
 * signing out.
 */
public class SettingsFragment extends BaseFragment implements View.OnClickListener {

    private Switch pushSwitch;
    private Button changePasswordButton;
    private Button signOutButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        pushSwitch = (Switch) view.findViewById(R.id.pushSwitch);
        changePasswordButton = (Button) view.findViewById(R.id.changePasswordButton);
        signOutButton = (Button) view.findViewById(R.id.signOutButton);

        UIHelpers.setButtonStyle(changePasswordButton, getContext());
        UIHelpers.setButtonStyle(signOutButton, getContext());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The switch is set before its listener is attached, so the starting state triggers no
        // start or stop.
        pushSwitch.setChecked(!SystemHelper.isPushServiceDisabled(getActivity()));
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The stored flag is the inverse of the switch: checked means push is enabled, so
                // !isChecked is stored as disabled.
                SystemHelper.setPushServiceDisabled(getActivity(), !isChecked);
                // Turning push on sends an explicit broadcast to PushBootReceiver; turning it off
                // stops NotificationService directly.
                if (isChecked)
                    getActivity().sendBroadcast(new Intent(getActivity(), PushBootReceiver.class));
                else
                    getActivity().stopService(new Intent(getActivity(), NotificationService.class));
            }
        });

        // Either side can forbid a change: the customer's allowChangePassword flag or the default
        // user's canChangePassword.
        if (!application.getCustomerInfo().allowChangePassword || !AppUser.getDefaultUser().canChangePassword())
            changePasswordButton.setVisibility(View.GONE);

        // The listener is attached even when the button is gone; a gone view receives no clicks.
        changePasswordButton.setOnClickListener(this);
        signOutButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.settings_title);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.changePasswordButton) {
            ChangePasswordFragment fragment = new ChangePasswordFragment();
            // Cleared so that success pops back here and the drawer stays enabled.
            fragment.forceChange = false;
            pushFragment(fragment);
        } else if (view.getId() == R.id.signOutButton) {
            // Sign-out runs only when the user confirms, and the cast requires the host to be
            // MainActivity.
            UIHelpers.showConfirmDialog(getActivity(), R.string.settings_sign_out, R.string.settings_sign_out_message, new Runnable() {
                @Override
                public void run() {
                    ((MainActivity) getActivity()).signOut();
                }
            });
        }
    }
}
