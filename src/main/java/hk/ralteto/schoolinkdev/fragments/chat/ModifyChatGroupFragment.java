/*
 * Edits a chat group's name and member set and sends them to the server. newInstance puts the
 * group in the arguments, or null for a new group. onActivityCreated builds the member list from
 * every chat user except the signed-in one and pre-checks the current members. The save menu item
 * runs saveGroup. The users list and the list view's checked positions share indices, which is how
 * saveGroup turns checked rows back into user IDs.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;

import java.util.ArrayList;
import java.util.List;

/**
 * Creates a chat group (no "chatGroup") or changes one: its name and members, chosen from the
 * chat users. The signed-in user is always a member and is not listed.
 */
public class ModifyChatGroupFragment extends BaseFragment {

    /**
     * Null means a new group; it decides the title, whether rows are pre-checked, and the group ID
     * sent on save.
     */
    private ChatGroups chatGroup;
    private AppUser currentUser;
    private EditText groupNameInput;
    private ListView memberListView;
    /**
     * The chat users minus the signed-in user, in display order; index i matches list row i.
     */
    private List<ChatUsers> users;

    /**
     * Passing null is allowed and gives the create-group form.
     */
    public static ModifyChatGroupFragment newInstance(ChatGroups chatGroup) {
        ModifyChatGroupFragment fragment = new ModifyChatGroupFragment();
        Bundle args = new Bundle();
        args.putSerializable("chatGroup", chatGroup);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_modify_chat_group, container, false);
        groupNameInput = (EditText) view.findViewById(R.id.groupNameInput);
        memberListView = (ListView) view.findViewById(R.id.memberListView);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        chatGroup = (ChatGroups) getArguments().getSerializable("chatGroup");
        currentUser = AppUser.getDefaultUser();

        users = new ArrayList<>();
        for (ChatUsers user : ChatUsers.getAllUsers()) {
            if (user.userID != currentUser.userID) {
                users.add(user);
            }
        }
        // ArrayAdapter shows each user's toString() as the row text; the checked state is held by
        // the ListView, not by the adapter.
        memberListView.setAdapter(new ArrayAdapter<ChatUsers>(getActivity(), android.R.layout.simple_list_item_multiple_choice, users));

        if (chatGroup != null) {
            groupNameInput.setText(chatGroup.name);
            // Pre-checks each listed user that hasMember reports as belonging to the group. For
            // example, with members 4 and 9, the rows of users 4 and 9 start checked.
            for (int i = 0; i < users.size(); i++) {
                memberListView.setItemChecked(i, chatGroup.hasMember(users.get(i).userID));
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.chat_group, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.save_chat_group) {
            saveGroup();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, so the save item is offered only while the page is in front.
        setHasOptionsMenu(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(chatGroup == null ? R.string.chat_create_group : R.string.chat_edit_group);
        setHasOptionsMenu(true);
    }

    /**
     * A blank name is rejected with a dialog before any network call.
     */
    public void saveGroup() {
        String name = groupNameInput.getText().toString().trim();
        if (name.isEmpty()) {
            UIHelpers.showMessageDialog(getActivity(), R.string.error_title, R.string.chat_error_no_group_name, null);
            return;
        }

        // Collects the IDs of checked rows; checked users 4 and 9 become "4,9" after the join. The
        // signed-in user is never listed, so their ID is never added here.
        List<String> memberIDs = new ArrayList<>();
        for (int i = 0; i < users.size(); i++) {
            if (memberListView.isItemChecked(i)) {
                memberIDs.add(Integer.toString(users.get(i).userID));
            }
        }

        showProgress(false);
        // Group ID 0 is sent for a new group; once the save completes the page pops back.
        ChatManager.saveChatGroup(currentUser.userID, chatGroup == null ? 0 : chatGroup.groupID, name, TextUtils.join(",", memberIDs), uiCallback(new Runnable() {
            @Override
            public void run() {
                popFragment();
            }
        }));
    }
}
