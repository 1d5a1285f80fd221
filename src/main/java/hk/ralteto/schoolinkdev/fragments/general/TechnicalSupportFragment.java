/*
 * Reuses the forgotten-password form flow for technical support requests. It inflates its own
 * layout, binds the inherited fields plus a technical support field, and appends that field to the
 * inherited form body. It also sends the tag "technical" instead of "forgetPassword".
 * Confirmation, submission, channel-based field hiding and the result dialogs all come from the
 * parent class.
 */
package hk.ralteto.schoolinkdev.fragments.general;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.emmasuzuki.easyform.EasyTextInputLayout;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;

import okhttp3.FormBody;

public class TechnicalSupportFragment extends ForgetPasswordFragment implements View.OnClickListener {

    /**
     * Bound in onCreateView and read in buildFormBody, so it must exist by the time the user
     * submits.
     */
    private EasyTextInputLayout technicalSupportInput;

    @Override
    public FormBody.Builder buildFormBody() {
        // Starts from the parent's seven fields, so the server gets the same keys plus
        // "technicalSupport".
        FormBody.Builder builder = super.buildFormBody();

        builder.add("technicalSupport", technicalSupportInput.getEditText().getText().toString());

        return builder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super.onCreateView is not called, so each inherited field is bound here. This layout
        // must hold the same ids, or the parent's onActivityCreated and buildFormBody would find
        // null fields.
        View rootView = inflater.inflate(R.layout.fragment_technical_support, container, false);

        studentNameInput = (EasyTextInputLayout)rootView.findViewById(R.id.studentName);
        studentClassInput = (EasyTextInputLayout)rootView.findViewById(R.id.studentClass);
        parentNameInput = (EasyTextInputLayout)rootView.findViewById(R.id.parentName);
        parentMobilePhoneInput = (EasyTextInputLayout)rootView.findViewById(R.id.parentMobilePhone);
        parentEmailInput = (EasyTextInputLayout)rootView.findViewById(R.id.parentEmail);
        usernameInput = (EasyTextInputLayout)rootView.findViewById(R.id.username);
        submitButton = (Button)rootView.findViewById(R.id.submitButton);
        technicalSupportInput = (EasyTextInputLayout)rootView.findViewById(R.id.technicalSupport);

        UIHelpers.setButtonStyle(submitButton, getContext());

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs after super.onResume, replacing the forgotten-password title the parent has just
        // set.
        setTitle(R.string.login_fragment_technical_support_button);
    }

    @Override
    public String getEnquiryType() {
        return "technical";
    }

}
