/*
 * Fetches one user's portfolio activities for a school year and lists them by name. Tapping one
 * copies its fields into arguments for PortfolioEditRequest. The fetch callback fills activities
 * and mainSectionID, then sets the adapter on the UI thread. onItemClick reads the same list and
 * mainSectionID, so it works only after the fetch has succeeded. On failure the progress is hidden
 * and no adapter is set.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.helpers.APIHelper;
import hk.ralteto.schoolinkdev.helpers.LanguageHelper;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioYear;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities of the "appUser" argument in the "year" argument; an activity opens in
 * PortfolioEditRequest.
 */
public class PortfolioViewFragment extends BaseCommonListFragment {
    /** The activity fields PortfolioEditRequest reads as string arguments. */
    private static final String[] FIELDS = {"activityID", "sectionID", "activityName", "activityNameChi", "activityDescriptionChi",
            "prizeNameEng", "prizeNameChi", "location", "startYear", "endYear", "endDate", "roleID", "organization"};

    /**
     * From the "year" argument; onResume also reads it for the title.
     */
    private PortfolioYear year;
    /**
     * Sent with every activity opened, since the server gives it once per fetch, not per activity.
     */
    private String mainSectionID;
    /**
     * Filled by the fetch callback and indexed by onItemClick; the adapter is given the same list.
     */
    private List<JsonObject> activities;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        year = (PortfolioYear) getArguments().getSerializable("year");
        AppUser user = (AppUser) getArguments().getSerializable("appUser");

        activities = new ArrayList<JsonObject>();
        // Shown before the request and hidden on both success and failure.
        showProgress(false);
        PortfolioManager.getActivities(user.userID, year.schoolYear, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement data) {
                JsonObject result = data.getAsJsonObject();
                // The response must hold mainSectionID and an activities array, or these reads
                // fail.
                mainSectionID = result.get("mainSectionID").getAsString();
                for (JsonElement activity : result.getAsJsonArray("activities")) {
                    activities.add(activity.getAsJsonObject());
                }

                // The list is complete before this runs, so the adapter is built over all
                // activities at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        listView.setAdapter(new ObjectListArrowAdapter(getActivity(), activities) {
                            @Override
                            public String getDisplayText(Object object) {
                                JsonObject activity = (JsonObject) object;
                                // LanguageHelper picks the name for the current language;
                                // APIHelper.asString turns each JSON value into a string.
                                return LanguageHelper.getLocalizedString(APIHelper.asString(activity.get("activityName")),
                                        APIHelper.asString(activity.get("activityNameChi")), APIHelper.asString(activity.get("activityNameChi")));
                            }
                        });
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match the adapter because both use the same list.
        JsonObject activity = activities.get(position);
        Bundle args = new Bundle();
        // Every field is passed as a string, whatever its JSON type.
        for (String field : FIELDS) {
            args.putString(field, APIHelper.asString(activity.get(field)));
        }
        args.putString("mainSectionID", mainSectionID);

        ArrayList<String> attachments = new ArrayList<String>();
        // Each activity must have an attachments array; each entry is read as a string.
        for (JsonElement attachment : activity.getAsJsonArray("attachments")) {
            attachments.add(attachment.getAsString());
        }
        args.putStringArrayList("attachments", attachments);

        PortfolioEditRequest fragment = new PortfolioEditRequest();
        fragment.setArguments(args);
        pushFragment(fragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        // For example, the record title plus " - " plus the year's name; year was set in
        // onActivityCreated.
        setTitle(getString(R.string.portfolio_view_record) + " - " + year.getName());
    }
}
