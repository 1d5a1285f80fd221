/*
 * Shows the chosen school's name, contact lines, introduction and logo, all read from
 * CustomerInfo.getDefaultCustomer. onCreateView finds the views. onActivityCreated fills them from
 * the stored copy and asks AppManager for the latest, then redraws on the UI thread when that
 * succeeds. showSchoolInfo can run any number of times, because it only sets the views from
 * whatever is stored.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.CustomerInfo;

/**
 * The chosen school's information. The stored copy shows at once and again once the server's
 * latest has been fetched.
 */
public class AboutSchoolFragment extends BaseFragment {

    private ImageView schoolLogo;
    private TextView nameView;
    private TextView addressView;
    private TextView phoneView;
    private TextView emailView;
    private TextView websiteView;
    private TextView introductionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_school, container, false);

        schoolLogo = (ImageView) view.findViewById(R.id.schoolLogo);
        nameView = (TextView) view.findViewById(R.id.schoolName);
        addressView = (TextView) view.findViewById(R.id.schoolAddress);
        phoneView = (TextView) view.findViewById(R.id.schoolPhone);
        emailView = (TextView) view.findViewById(R.id.schoolEmail);
        websiteView = (TextView) view.findViewById(R.id.schoolWebsite);
        introductionView = (TextView) view.findViewById(R.id.schoolIntroduction);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        showSchoolInfo();

        // Only onSuccess is overridden, so when the fetch fails the stored copy simply stays on
        // screen.
        AppManager.fetchSchoolInfo(new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                // The redraw is posted to the UI thread because views may only be touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showSchoolInfo();
                    }
                });
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set on every resume, so it comes back when this screen returns to the top.
        setTitle(R.string.about_school_title);
    }

    public void showSchoolInfo() {
        CustomerInfo customer = CustomerInfo.getDefaultCustomer(getActivity());

        nameView.setText(customer.getName());
        setInfo(addressView, R.string.about_school_address, customer.schoolAddress);
        setInfo(phoneView, R.string.about_school_phone, customer.schoolPhone);
        setInfo(emailView, R.string.about_school_email, customer.schoolEmail);
        setInfo(websiteView, R.string.about_school_website, customer.schoolWebsite);

        // Absent until the school information was fetched once.
        if (customer.schoolIntroduction != null)
            introductionView.setText(Html.fromHtml(customer.schoolIntroduction));

        // The logo loads only when a value is present; CloudFrontHelper turns the stored
        // customerLogo into the URL the image loader fetches.
        if (customer.customerLogo != null && !customer.customerLogo.isEmpty())
            ImageLoader.getInstance().displayImage(CloudFrontHelper.getUrl(getActivity(), customer.customerLogo), schoolLogo);
    }

    /**
     * Shows a labelled contact line, or hides it when the value is null or empty. The label
     * resource is formatted with the value, so a phone value yields the phone label followed by
     * that number.
     */
    private void setInfo(TextView view, int labelRes, String value) {
        view.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
        view.setText(getString(labelRes, value));
    }
}
