/*
 * Shows the portfolio years of one user and opens the portfolio view for the year that is tapped.
 * The user is resolved from the arguments, then the years are requested from the server and parsed
 * into a list. On the UI thread, that list is put into an adapter showing each year's name. A
 * click passes the chosen year and the user to PortfolioViewFragment.
 */
package hk.ralteto.schoolinkdev.fragments.portfolio;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ObjectListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.PortfolioManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.portfolio.PortfolioYear;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.ArrayList;

public class PortfolioSelectYearFragment extends BaseCommonListFragment {
    private AppUser user;
    private ObjectListArrowAdapter yearAdapter;
    private ArrayList<PortfolioYear> years;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts from the default user and replaces it only if an argument is present. The default
        // therefore also applies when arguments exist but hold neither key.
        user = AppUser.getDefaultUser();
        if (getArguments() != null) {
            if (getArguments().containsKey("userID")) {
                int userID = getArguments().getInt("userID");
                user = AppUser.findUser(userID);
            } else if (getArguments().containsKey("appUser")){
                user = (AppUser)getArguments().getSerializable("appUser");
            }
        }

        // The list is filled in the callback, and the adapter is created only after every year is
        // parsed, so the list never shows a partial result.
        years = new ArrayList<PortfolioYear>();
        showProgress();
        PortfolioManager.getPortfolioYears(user.userID, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement element) {
                JsonArray yearArray = element.getAsJsonArray();
                for (int i = 0 ; i< yearArray.size(); i++){
                    JsonObject yearObject = yearArray.get(i).getAsJsonObject();
                    PortfolioYear year = APIHttpClient.parseObject(yearObject,PortfolioYear.class);

                    years.add(year);
                }

                // Adapter creation and attaching it to the list are handed to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideProgress();
                        // Each row shows the year's name.
                        yearAdapter = new ObjectListArrowAdapter(getActivity(), years) {
                            @Override
                            public String getDisplayText(Object object) {
                                PortfolioYear year = (PortfolioYear)object;
                                return year.getName();
                            }
                        };
                        listView.setAdapter(yearAdapter);
                    }
                });
            }
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                hideProgress();
                showNetworkError();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes years, the same list the adapter was built from, so the row and the
        // year match.
        PortfolioYear year = years.get(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("year", year);
        // The user is passed serialized under "appUser", so the next fragment uses it without
        // looking it up again.
        bundle.putSerializable("appUser", user);

        PortfolioViewFragment viewFragment = new PortfolioViewFragment();
        viewFragment.setArguments(bundle);
        pushFragment(viewFragment);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.portfolio_select_year);
    }
}
