/*
 * Lists the user's chat groups, filtered by an action bar search, and opens a group's messages on
 * tap. On creation it shows what the adapter already holds, then asks ChatManager for messages,
 * users and groups. Every fetch completion, whether it succeeds or fails, calls refreshChatList,
 * and so does every chat push broadcast. refreshChatList reapplies searchQuery and updates tab
 * badges on the UI thread, which makes searchQuery the state shared by the menu listeners and
 * every refresh. The push receiver and the options menu are switched on in onResume and off in
 * onPause.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.adapters.ChatGroupListAdapter;
import hk.ralteto.schoolinkdev.base.BaseListFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatUsers;

public class ChatListFragment extends BaseListFragment {

    /**
     * The default user. Its ID is sent with each chat fetch and is used to look up admin rights
     * for the create item.
     */
    protected AppUser currentUser;
    protected ChatGroupListAdapter groupListAdapter;

    /**
     * The current filter text, null when the search is closed. It survives menu rebuilds so that
     * onCreateOptionsMenu can reopen the search.
     */
    private String searchQuery;

    /**
     * Registered only between onResume and onPause, so a push that arrives while the fragment is
     * paused causes no refresh. The action check matches the filter used when registering.
     */
    private BroadcastReceiver pushReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("hk.schoolink.chat.push.action")){
                refreshChatList();
            }
        }
    };

    public void loadChatGroups(){
        // Both outcomes refresh, so the list shows whatever ChatManager holds after the attempt.
        ChatManager.fetchChatGroups(currentUser.userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                refreshChatList();
            }

            @Override
            public void onFailure() {
                refreshChatList();
            }
        });
    }

    public void loadChatMessages(){
        ChatManager.fetchChatMessages(currentUser.userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                refreshChatList();
            }

            @Override
            public void onFailure() {
                refreshChatList();
            }
        });
    }

    public void refreshChatList(){
        // Posting to the UI thread lets fetch callbacks and the receiver call this from any
        // thread. The search is reapplied so that new data stays filtered by the current query.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                groupListAdapter.applySearch(searchQuery);
                UIHelpers.updateTabBadges(getActivity());
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        currentUser = AppUser.getDefaultUser();

        groupListAdapter = new ChatGroupListAdapter(getActivity());
        setListAdapter(groupListAdapter);

        // Refreshing first shows the adapter's existing data before the three fetches, and each
        // fetch refreshes the list again when it finishes.
        refreshChatList();
        loadChatMessages();
        loadChatUsers();
        loadChatGroups();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // cUser is null when the current user is not among the known chat users; then only the
        // allowCreateGroup setting can show the create item.
        ChatUsers cUser = ChatUsers.findUser(currentUser.userID);

        inflater.inflate(R.menu.chat_list, menu);
        MenuItem createItem = menu.findItem(R.id.add_chat_group);
        MenuItem searchItem = menu.findItem(R.id.message_search);

        // Both icons are tinted with the action bar text color.
        DrawableCompat.setTint(createItem.getIcon(), ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
        DrawableCompat.setTint(searchItem.getIcon(), ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));

        if ((cUser != null && cUser.isAdmin) || application.getSettings().allowCreateGroup == true) {
            createItem.setVisible(true);
        } else {
            createItem.setVisible(false);
        }

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            public boolean onMenuItemActionExpand(MenuItem item) { return true; }

            // Closing the search clears the query, so the refresh applies no filter.
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchQuery = null;
                refreshChatList();
                return true;
            }
        });

        //Search Actionbar
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextChange(String newText) {
                searchQuery = newText;
                refreshChatList();
                // Returning false keeps the SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchQuery = query;
                // Dropping focus ends editing after a submit and leaves the query in place.
                searchView.clearFocus();
                refreshChatList();
                return false;
            }
        });

        AutoCompleteTextView searchTextView = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);

        // A color lookup that throws IllegalStateException is logged, and the default text colors
        // are kept.
        try {
            searchTextView.setHintTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_hintcolor));
            searchTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.actionbar_textcolor));
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }

        searchTextView.setCursorVisible(true);

        // When the menu is rebuilt, a saved query reopens the search; it is kept first because
        // expanding clears the text and so searchQuery, then setQuery with true submits it again
        // and refreshes the list.
        if (searchQuery != null && searchQuery.length() > 0) {
            final String query = searchQuery;
            searchItem.expandActionView();
            searchView.setQuery(query, true);
        }
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        Bundle newBundle = new Bundle();
        // The chosen group is passed to ChatMessageFragment as a Serializable argument under
        // "chatGroup".
        ChatGroups chatGroup = (ChatGroups) groupListAdapter.getItem(position);

        newBundle.putSerializable("chatGroup", chatGroup);

        ChatMessageFragment nextFragment = new ChatMessageFragment();
        nextFragment.setArguments(newBundle);
        pushFragment(nextFragment);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()) {
            case (R.id.add_chat_group):
                ModifyChatGroupFragment nextFragment = ModifyChatGroupFragment.newInstance(null);
                pushFragment(nextFragment);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The menu is dropped while the fragment is paused and turned back on in onResume.
        setHasOptionsMenu(false);
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException. It
            // is ignored, so a pause without a matching registration does not crash.
            getActivity().unregisterReceiver(pushReceiver);
        } catch (IllegalArgumentException ex) {

        }

        // hideTab here pairs with showTab in onResume, so when chat is the default landing page
        // the tab shows only while this screen is resumed.
        if (application.getSettings() != null && application.getSettings().isDefaultLandingPage()) {
            hideTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.menu_chat_messages);
        setHasOptionsMenu(true);
        // This pairs with the unregister in onPause, so one registration is active while the
        // fragment is resumed.
        getActivity().registerReceiver(pushReceiver, new IntentFilter("hk.schoolink.chat.push.action"));
        if (application.getSettings().isDefaultLandingPage()){
            showTab();
        }
    }

    /** Chat Features **/
    public void loadChatUsers(){
        ChatManager.fetchChatUsers(currentUser.userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                refreshChatList();
            }

            @Override
            public void onFailure() {
                refreshChatList();
            }
        });
    }
}
