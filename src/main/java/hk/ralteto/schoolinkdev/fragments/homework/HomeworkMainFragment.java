/*
 * Lists the users whose homework can be opened and pushes a HomeworkWebFragment for the chosen
 * one, passing its userID as an argument. onActivityCreated builds userNames and relatedUsers side
 * by side. The default user comes first, but only if it may submit or manage homework; each
 * related user who may submit follows. With two or more names the list is shown and onItemClick
 * maps a row back to a user. Otherwise the list is skipped and the homework page replaces this
 * fragment at once.
 */
package hk.ralteto.schoolinkdev.fragments.homework;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;

import hk.ralteto.schoolinkdev.adapters.CommonListArrowAdapter;
import hk.ralteto.schoolinkdev.base.BaseCommonListFragment;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.homework.HWSetting;

import java.util.ArrayList;
import java.util.List;

public class HomeworkMainFragment extends BaseCommonListFragment {

    private AppUser defaultUser;
    private ArrayList<String> userNames;
    private List<AppUser> relatedUsers;

    /**
     * Shared by every row tap; the "userID" key is what HomeworkWebFragment reads back to find the
     * user.
     */
    public void openHomeworkForUser(AppUser user) {
        Bundle bundle = new Bundle();
        bundle.putInt("userID", user.userID);

        Fragment frag = new HomeworkWebFragment();
        frag.setArguments(bundle);
        pushFragment(frag);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        defaultUser = AppUser.getDefaultUser();

        userNames = new ArrayList<String>();

        // The same test is repeated in onItemClick to decide whether row 0 is the default user, so
        // the two checks must stay identical.
        if (defaultUser.canSubmitHomework() || defaultUser.canManageHomework()) {
            userNames.add(defaultUser.getName());
        }

        // Keep only the listed users so list positions match this list
        relatedUsers = new ArrayList<AppUser>();
        for (AppUser user : AppUser.getRelatedUsers()) {
            if (user.canSubmitHomework()) {
                relatedUsers.add(user);
                userNames.add(user.getName());
            }
        }

        // With one name or none, the list is skipped and the homework page opens with the ID of
        // the only related user listed, else the default user's.
        if (userNames.size() > 1) {
            listView.setAdapter(new CommonListArrowAdapter(getActivity(), userNames));
        } else {
            Bundle bundle = new Bundle();
            // Example: if the default user may neither submit nor manage and one related user may
            // submit, userNames holds one name and that related user's ID is used. If the default
            // user qualifies and no related user does, relatedUsers is empty and the default
            // user's ID is used.
            bundle.putInt("userID", (relatedUsers.isEmpty() ? defaultUser : relatedUsers.get(0)).userID);

            Fragment frag = new HomeworkWebFragment();
            frag.setArguments(bundle);

            switchFragment(frag);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row mapping example: when the default user is listed, row 0 is the default user and row
        // 2 opens relatedUsers.get(1). When it is not listed, row 2 opens relatedUsers.get(2).
        if (!defaultUser.canSubmitHomework() && !defaultUser.canManageHomework()) {
            openHomeworkForUser(relatedUsers.get(position));
        } else {
            if (position == 0) {
                openHomeworkForUser(defaultUser);
            } else {
                openHomeworkForUser(relatedUsers.get(position - 1));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title comes from the homework setting's name rather than a string resource.
        setTitle(HWSetting.hwSetting().getName());
    }

}
