/*
 * Collects student, class, parent, contact and username details and, once the user confirms, sends
 * them as form fields through AppManager.submitForm, tagged with an enquiry type. onCreateView
 * binds the inputs. onActivityCreated hides the contact field that the customer's
 * forgetPasswordDeliveryChannel does not use and wires the submit button. onClick then runs
 * confirm, progress, submit and a result dialog whose text is picked by that same channel.
 * buildFormBody and getEnquiryType are public overridable hooks, so a subclass can add fields and
 * change the tag while reusing the whole submit flow.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.emmasuzuki.easyform.EasyTextInputLayout;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;

import okhttp3.FormBody;

/**
 * Fields are protected so a subclass can bind them from its own layout in its own onCreateView.
 * onActivityCreated and buildFormBody read every one of them, so all must be set before those run.
 */
public class ForgetPasswordFragment extends BaseFragment implements View.OnClickListener {

    protected EasyTextInputLayout studentNameInput;
    protected EasyTextInputLayout studentClassInput;
    protected EasyTextInputLayout parentNameInput;
    protected EasyTextInputLayout parentMobilePhoneInput;
    protected EasyTextInputLayout parentEmailInput;
    protected EasyTextInputLayout usernameInput;
    protected Button submitButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Pan mode shifts the window so the focused field stays above the soft keyboard instead of
        // resizing the layout; onDestroy sets a different mode when the fragment goes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // forgetPasswordDeliveryChannel must be non-null here, since equals is called on it.
        // "Email" hides the phone field and "Mobile Number" hides the email field; any other
        // value, such as "Both", leaves both shown. A hidden field is still read by buildFormBody
        // and sent with whatever text it holds.
        if (application.getCustomerInfo().forgetPasswordDeliveryChannel.equals("Email")) {
            parentMobilePhoneInput.setVisibility(View.GONE);
        }

        if (application.getCustomerInfo().forgetPasswordDeliveryChannel.equals("Mobile Number")) {
            parentEmailInput.setVisibility(View.GONE);
        }

        submitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is handled; any other id does nothing.
        switch(view.getId()) {
            case R.id.submitButton:
                // The sending is done by the Runnable given to the confirm dialog, so nothing is
                // sent until that Runnable runs.
                UIHelpers.showConfirmDialog(getActivity(),
                        R.string.contact_form_submit_title,
                        R.string.contact_form_submit_message,
                        new Runnable() {
                            @Override
                            public void run() {
                                // Progress is shown before the request and hidden first in both
                                // callbacks, so it does not stay up after a result.
                                showProgress();
                                // buildFormBody is virtual, so a subclass override supplies the
                                // fields sent here.
                                AppManager.submitForm(buildFormBody(), new AppManager.CompletionCallback() {
                                    @Override
                                    public void onSuccess() {
                                        hideProgress();
                                        // Shared by all three success dialogs so that dismissing
                                        // any of them pops this form off the stack.
                                        Runnable popBackAction = new Runnable() {
                                            @Override
                                            public void run() {
                                                popFragment();
                                            }
                                        };
                                        // Channel picks the message: "Both" gives the
                                        // both-channels text, "Email" the email text, and anything
                                        // else, including "Mobile Number", the phone text.
                                        if (application.getCustomerInfo().forgetPasswordDeliveryChannel.equals("Both")) {
                                            UIHelpers.showMessageDialog(
                                                    getActivity(),
                                                    R.string.contact_form_success_title,
                                                    R.string.contact_form_success_message_both,
                                                    popBackAction
                                            );
                                        } else if (application.getCustomerInfo().forgetPasswordDeliveryChannel.equals("Email")) {
                                            UIHelpers.showMessageDialog(
                                                    getActivity(),
                                                    R.string.contact_form_success_title,
                                                    R.string.contact_form_success_message_email,
                                                    popBackAction
                                            );
                                        } else {
                                            UIHelpers.showMessageDialog(
                                                    getActivity(),
                                                    R.string.contact_form_success_title,
                                                    R.string.contact_form_success_message_phone,
                                                    popBackAction
                                            );
                                        }
                                    }

                                    @Override
                                    public void onFailure() {
                                        // The failure dialog gets no action, so the fragment stays
                                        // open with the typed values for another try.
                                        hideProgress();
                                        UIHelpers.showMessageDialog(
                                                getActivity(),
                                                R.string.contact_form_error_title,
                                                R.string.contact_form_error_message,
                                                null
                                        );
                                    }
                                });
                            }
                        });
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every protected field is bound from this layout. A subclass that replaces onCreateView
        // without calling super must bind them all itself.
        View rootView = inflater.inflate(R.layout.fragment_forget_password, container, false);
        studentNameInput = (EasyTextInputLayout)rootView.findViewById(R.id.studentName);
        studentClassInput = (EasyTextInputLayout)rootView.findViewById(R.id.studentClass);
        parentNameInput = (EasyTextInputLayout)rootView.findViewById(R.id.parentName);
        parentMobilePhoneInput = (EasyTextInputLayout)rootView.findViewById(R.id.parentMobilePhone);
        parentEmailInput = (EasyTextInputLayout)rootView.findViewById(R.id.parentEmail);
        usernameInput = (EasyTextInputLayout)rootView.findViewById(R.id.username);
        submitButton = (Button)rootView.findViewById(R.id.submitButton);

        UIHelpers.setButtonStyle(submitButton, getContext());

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Switches the soft input mode to hidden-state before super.onDestroy, replacing the pan
        // mode set in onActivityCreated.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.login_fragment_forget_password_button);
    }

    /**
     * Returns the builder instead of a built FormBody so an override can call super and add more
     * fields. The keys are what the server receives; for example, this class sends
     * enquiryType=forgetPassword along with the six input values.
     */
    public FormBody.Builder buildFormBody() {
        FormBody.Builder builder = new FormBody.Builder();

        builder.add("studentName", studentNameInput.getEditText().getText().toString());
        builder.add("studentClass", studentClassInput.getEditText().getText().toString());
        builder.add("parentName", parentNameInput.getEditText().getText().toString());
        builder.add("mobilePhone", parentMobilePhoneInput.getEditText().getText().toString());
        builder.add("email", parentEmailInput.getEditText().getText().toString());
        builder.add("username", usernameInput.getEditText().getText().toString());
        // Taken from an overridable method so a subclass changes only the tag without copying this
        // method.
        builder.add("enquiryType", getEnquiryType());

        return builder;
    }

    public String getEnquiryType() {
        return "forgetPassword";
    }

}
