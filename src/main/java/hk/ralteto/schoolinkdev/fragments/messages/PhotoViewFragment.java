/*
 * Shows one photo on its own screen. newInstance stores the URL in the arguments bundle, and
 * onCreateView builds a black, fit-centred ImageView in code and hands that URL to the shared
 * ImageLoader.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import hk.ralteto.schoolinkdev.base.BaseFragment;

/**
 * One photo, fitted to the screen.
 */
public class PhotoViewFragment extends BaseFragment {

    /**
     * Keeping the URL in the arguments means the fragment still has it when Android recreates the
     * fragment.
     */
    public static PhotoViewFragment newInstance(String photoUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("photoUrl", photoUrl);

        PhotoViewFragment fragment = new PhotoViewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setBackgroundColor(Color.BLACK);

        // The loader fills the view when the image is ready, so the view can be returned before
        // the photo appears.
        ImageLoader.getInstance().displayImage(getArguments().getString("photoUrl"), imageView);
        return imageView;
    }
}
