/*
 * Shows the customer's information image and an enter button as a landing screen. onViewCreated
 * binds and styles the views. onActivityCreated then wires clicks and, when customer info is
 * present, clears the session and loads the image named by the default app setting. Enter pushes
 * LoginFragment, and tapping the image pushes PublicPageListFragment.
 */
package hk.ralteto.schoolinkdev.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.pages.PublicPageListFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppSetting;

public class InformationFragment extends BaseFragment implements View.OnClickListener {

    public ImageView informationImage;
    public Button enterButton;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        tracker.setScreenName("Information");

        // The views are bound in onViewCreated, which runs before onActivityCreated, so both are
        // non-null here.
        informationImage.setOnClickListener(this);
        enterButton.setOnClickListener(this);

        if(application.getCustomerInfo() != null){
            // Whenever this screen opens for a known customer, any stored session is cleared; null
            // is passed as the callback.
            AppManager.clearSession(null);

            AppSetting appSetting = AppSetting.defaultSetting();
            // Without an app setting, informationImage keeps whatever its layout shows, but still
            // opens the public pages on tap.
            if (appSetting != null) {
                // Cached in memory and on disk so returning to this screen reuses the image. EXIF
                // data is honoured so photos keep their orientation.
                ImageLoader.getInstance().displayImage(CloudFrontHelper.getUrl(getContext(), appSetting.informationImageFile),
                    informationImage, new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .considerExifParams(true)
                            .build()
                );
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.enterButton:
                pushFragment(new LoginFragment());
                break;
            // Last case, so the missing break has no effect.
            case R.id.informationImage:
                pushFragment(new PublicPageListFragment());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_information, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.app_name);
        // Runs on every resume, so the sliding menu stays off when the user comes back from a
        // pushed screen.
        disableSlidingMenu();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        informationImage = (ImageView) view.findViewById(R.id.informationImage);
        enterButton = (Button) view.findViewById(R.id.enterButton);

        UIHelpers.setButtonStyle(enterButton, getContext());
    }
}
