/*
 * Lists chat groups, each row showing the group name, the last message as sender and text, its
 * time and an unread badge. The adapter starts empty, so nothing shows until applySearch has run.
 * Each call to applySearch replaces the whole list from ChatGroups.getAllGroups and notifies the
 * view.
 */
package hk.ralteto.schoolinkdev.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored chat groups with their last message and unread count; applySearch reloads them.
 */
public class ChatGroupListAdapter extends BaseAdapter {

    private Context context;
    private List<ChatGroups> groups = new ArrayList<>();

    public ChatGroupListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the groups whose name contains the query, ignoring case; null or empty keeps all.
     */
    public void applySearch(String query) {
        // Starts over from all stored groups each time, so a narrower query never depends on the
        // previous result.
        groups = new ArrayList<>();
        for (ChatGroups group : ChatGroups.getAllGroups()) {
            // Both sides are lower-cased, so the query "Math" matches a group named "Year 10
            // MATHS".
            if (query == null || group.name.toLowerCase().contains(query.toLowerCase())) {
                groups.add(group);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from groupID, not from the position.
        return groups.get(position).groupID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is reused when the list offers one; every field is set below, so nothing from its
        // old group remains.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.listitem_chat_group, parent, false);
        }
        ChatGroups group = groups.get(position);
        // A group without messages shows an empty message and time.
        ChatMessages lastMessage = group.getLastMessage();
        int unreadCount = group.getUnreadCount();

        ((TextView) view.findViewById(R.id.groupName)).setText(group.name);
        ((TextView) view.findViewById(R.id.lastMessage)).setText(lastMessage == null ? "" : lastMessage.getSenderName() + ": " + lastMessage.content);
        ((TextView) view.findViewById(R.id.lastMessageTime)).setText(lastMessage == null ? "" : lastMessage.lastUpdateTime);
        TextView unreadView = (TextView) view.findViewById(R.id.unreadCount);
        // The count is always written and then hidden at zero, so a reused row never shows a stale
        // number.
        unreadView.setText(Integer.toString(unreadCount));
        unreadView.setVisibility(unreadCount > 0 ? View.VISIBLE : View.GONE);
        return view;
    }
}
