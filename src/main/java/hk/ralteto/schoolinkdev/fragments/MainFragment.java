/*
 * Builds one list of messages across every stored user. loadMessages gathers each AppUser's
 * messages and name, sorts by send date with the latest first, tells MessageAdapter to redraw and
 * refreshes the tab badges. The adapter reads the messages and userNames fields directly, so both
 * must be filled before notifyDataSetChanged. Tapping a row opens a FlexibleMessageDetailFragment
 * for that message and its user. Resume reloads the list and, for the default landing page, shows
 * tab 0, which pause hides again.
 */
package hk.ralteto.schoolinkdev.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.fragments.messages.BaseMessageDetailFragment;
import hk.ralteto.schoolinkdev.fragments.messages.flexible.FlexibleMessageDetailFragment;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The stored messages of the signed-in user and the related users, newest first. MainActivity
 * reloads the list when SyncService reports new messages.
 */
public class MainFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    /**
     * Replaced rather than cleared on each load; the adapter reads this field at draw time, so it
     * sees the new list after notifyDataSetChanged.
     */
    private List<Messages> messages = new ArrayList<Messages>();
    /**
     * Maps a user ID to the name shown after each message's date.
     */
    private HashMap<Integer, String> userNames = new HashMap<Integer, String>();
    private MessageAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main, container, false);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setEmptyView(view.findViewById(android.R.id.empty));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here; loadMessages calls it, so loadMessages must not run before
        // onActivityCreated.
        adapter = new MessageAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        setTitle(R.string.menu_messages);
        if (application.getCustomerInfo().isDefaultLandingPage())
            getBaseActivity().showTab(0);

        // Reloaded on each resume, so the list matches the stored messages whenever this screen
        // returns.
        loadMessages();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Mirrors onResume: the tab is shown and hidden only for the default landing page.
        if (application.getCustomerInfo().isDefaultLandingPage())
            hideTab();
    }

    public void loadMessages() {
        messages = new ArrayList<Messages>();
        userNames.clear();
        // Each user adds a name and all their messages, so two users with 3 and 2 messages give 5
        // rows and 2 names.
        for (AppUser user : AppUser.getAllUsers()) {
            userNames.put(user.userID, user.getName());
            messages.addAll(Messages.findUserMessages(user.userID));
        }

        // Dates are "yyyy-MM-dd HH:mm:ss", so text order is time order.
        Collections.sort(messages, new Comparator<Messages>() {
            @Override
            public int compare(Messages a, Messages b) {
                // Comparing b to a reverses the natural order, so the latest date comes first.
                return b.sendDate.compareTo(a.sendDate);
            }
        });

        adapter.notifyDataSetChanged();
        // The tab badges are refreshed on every reload as well.
        UIHelpers.updateTabBadges(getActivity());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions match this list because the adapter reads the same sorted list.
        Messages message = messages.get(position);

        Fragment fragment = new FlexibleMessageDetailFragment();
        // Both IDs are passed because messages from different users share this list.
        fragment.setArguments(BaseMessageDetailFragment.messageArguments(message.messageID, message.userID));
        pushFragment(fragment);
    }

    /**
     * Caches a row's two text views in its tag so that recycled rows skip findViewById.
     */
    static class ViewHolder {
        TextView titleText;
        TextView infoText;
    }

    public class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // IDs are positions, so they shift whenever a reload reorders the list.
            return position;
        }

        @Override
        public View getView(int position, View cell, ViewGroup parent) {
            ViewHolder holder;
            // A null cell means there is no view to recycle; otherwise its tag already holds the
            // holder made below.
            if (cell == null) {
                cell = getActivity().getLayoutInflater().inflate(R.layout.listitem_message, parent, false);
                holder = new ViewHolder();
                holder.titleText = (TextView) cell.findViewById(R.id.messageTitle);
                holder.infoText = (TextView) cell.findViewById(R.id.messageInfo);
                cell.setTag(holder);
            } else {
                holder = (ViewHolder) cell.getTag();
            }

            Messages message = messages.get(position);
            holder.titleText.setText(message.messageTitle);
            // Unread messages stand out in bold.
            holder.titleText.setTypeface(null, message.isRead ? Typeface.NORMAL : Typeface.BOLD);
            // The date and the sender's name, separated by two spaces.
            holder.infoText.setText(message.sendDate + "  " + userNames.get(message.userID));

            return cell;
        }
    }
}
