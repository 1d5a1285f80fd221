/*
 * Lists the resources the server offers for a booking request form and books the one the user
 * taps. The form arrives in the arguments and is read in onActivityCreated. On a tap the same form
 * object gets the chosen resourceID written into it and is then submitted, so a tap only makes
 * sense after the list has loaded. The resources list and the adapter's names are filled in the
 * same loop and the same order, which lets a list position index straight into resources. Both
 * server calls show progress first and hide it on either outcome.
 */
package hk.ralteto.schoolinkdev.fragments.booking;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.BookingManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.booking.BookingRequestForm;
import hk.ralteto.schoolinkdev.models.booking.BookingResources;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

/**
 * The resources the server finds free for the request in "form"; choosing one books it and
 * shows the result.
 */
public class BookableResourcesFragment extends BaseCommonListFragment {

    /**
     * Read from the "form" argument; onItemClick writes resourceID into this same object before
     * submitting it.
     */
    private BookingRequestForm form;
    /**
     * Parsed resources in list order, so row i of the list is resources.get(i).
     */
    private ArrayList<BookingResources> resources = new ArrayList<>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        form = (BookingRequestForm) getArguments().getSerializable("form");

        showProgress(false);
        BookingManager.findBookableResources(AppUser.getDefaultUser().userID, form, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement result) {
                hideProgress();
                // Cleared so the list holds only this answer's resources and not those of an
                // earlier load.
                resources.clear();
                final ArrayList<String> names = new ArrayList<>();
                // The answer must be a JSON array of resource objects; each one is parsed into
                // BookingResources, and its resourceName becomes the row text.
                JsonArray array = result.getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    BookingResources resource = APIHttpClient.parseObject(array.get(i).getAsJsonObject(), BookingResources.class);
                    resources.add(resource);
                    names.add(resource.resourceName);
                }
                // The adapter is set on the UI thread because the callback may arrive on another
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(new CommonListArrowAdapter(getActivity(), names));
                        // An empty array still sets an empty adapter and then tells the user that
                        // no resource is available.
                        if (names.isEmpty()) {
                            UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.booking_no_resources, null);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                hideProgress();
                showNetworkError();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes resources directly, which holds because names and resources were
        // built together in one loop.
        form.resourceID = resources.get(position).resourceID;

        showProgress(false);
        BookingManager.submitRequest(AppUser.getDefaultUser().userID, form, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(final JsonElement result) {
                hideProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        JsonObject answer = result.getAsJsonObject();
                        // The answer object carries a boolean "success"; when it is true, closing
                        // the dialog moves on to MyBookingsFragment.
                        if (answer.get("success").getAsBoolean()) {
                            // The new booking is listed on the my-bookings page.
                            UIHelpers.showMessageDialog(getActivity(), R.string.booking_success_title, R.string.booking_success_message, new Runnable() {
                                @Override
                                public void run() {
                                    switchFragment(new MyBookingsFragment());
                                }
                            });
                        } else {
                            // On failure the server's own "message" text is shown, so this dialog
                            // takes strings rather than resource IDs.
                            UIHelpers.showMessageDialog(getActivity(), getString(R.string.booking_failed_title), answer.get("message").getAsString(), null);
                        }
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                hideProgress();
                showNetworkError();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.booking_bookable_resources);
    }
}
