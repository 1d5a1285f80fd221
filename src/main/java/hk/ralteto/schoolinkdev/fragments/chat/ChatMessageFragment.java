/*
 * Shows the stored messages of one chat group, sends new ones, and keeps the list current while
 * the page is visible. onCreateView finds the views; onActivityCreated reads the group and the
 * signed-in user and builds the adapter; onResume and onPause tie the receiver registration and
 * ChatService to visibility. Every path that changes the list goes through refreshMessages. It
 * rereads storage on the UI thread rather than appending a received message, so the list always
 * matches what is stored.
 */
package hk.ralteto.schoolinkdev.fragments.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.managers.ChatManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.chat.ChatMessages;
import hk.ralteto.schoolinkdev.push.ChatService;

/**
 * One group's conversation ("chatGroup"). While shown, ChatService listens to the group's push
 * topic and stores new messages, and its broadcast reloads the list.
 */
public class ChatMessageFragment extends BaseFragment {

    /**
     * Set from the "chatGroup" argument in onActivityCreated; the receiver, the title and the
     * service intent all read it later.
     */
    private ChatGroups chatGroup;
    private AppUser currentUser;
    private ListView messageListView;
    private EditText messageInput;
    private ArrayAdapter<ChatMessages> messageAdapter;

    /**
     * Registered only between onResume and onPause. Messages for other groups are ignored, and a
     * matching one reloads the whole list from storage instead of adding the received object.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ChatMessages chatMessage = (ChatMessages) intent.getSerializableExtra("chatMessage");
            if (chatMessage.groupID == chatGroup.groupID) {
                refreshMessages();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_message, container, false);
        messageListView = (ListView) view.findViewById(R.id.messageListView);
        messageInput = (EditText) view.findViewById(R.id.messageInput);
        Button sendButton = (Button) view.findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        chatGroup = (ChatGroups) getArguments().getSerializable("chatGroup");
        currentUser = AppUser.getDefaultUser();

        // Rows are built in getView from the custom item layout; convertView is reused when one is
        // given, so every field is set again on each call.
        messageAdapter = new ArrayAdapter<ChatMessages>(getActivity(), R.layout.listitem_chat_message) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.listitem_chat_message, parent, false);
                }
                ChatMessages chatMessage = getItem(position);
                // The user's own messages sit on the right.
                ((LinearLayout) view).setGravity(chatMessage.userID == currentUser.userID ? Gravity.END : Gravity.START);
                ((TextView) view.findViewById(R.id.senderName)).setText(chatMessage.getSenderName());
                ((TextView) view.findViewById(R.id.messageText)).setText(chatMessage.content);
                ((TextView) view.findViewById(R.id.messageTime)).setText(chatMessage.lastUpdateTime);
                return view;
            }
        };
        messageListView.setAdapter(messageAdapter);

        // Stored messages first, then whatever the server has that this device missed.
        refreshMessages();
        // Only the user ID is passed, not the group; on success the list is reloaded from storage.
        ChatManager.fetchChatMessages(currentUser.userID, new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                refreshMessages();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(chatGroup.name);
        // Live messages from ChatService and stored chat pushes both carry "chatMessage".
        IntentFilter filter = new IntentFilter("hk.schoolink.chat.service.action");
        filter.addAction("hk.schoolink.chat.push.action");
        getActivity().registerReceiver(chatReceiver, filter);

        // The group goes to the service as an extra each time the page resumes; onPause stops the
        // service by class alone.
        Intent serviceIntent = new Intent(getActivity(), ChatService.class);
        serviceIntent.putExtra("chatGroup", chatGroup);
        getActivity().startService(serviceIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Balances the register in onResume; Android throws IllegalArgumentException when it is
        // asked to unregister a receiver that is not registered.
        getActivity().unregisterReceiver(chatReceiver);
        getActivity().stopService(new Intent(getActivity(), ChatService.class));
    }

    /**
     * Shows the group's stored messages; being shown marks them read.
     */
    public void refreshMessages() {
        // Posted to the UI thread because it is called from the broadcast receiver and from
        // network callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ChatMessages.markGroupRead(chatGroup.groupID);
                messageAdapter.clear();
                messageAdapter.addAll(ChatMessages.getGroupMessages(chatGroup.groupID));
                // Selects the last row so the list scrolls to the bottom.
                messageListView.setSelection(messageAdapter.getCount() - 1);
            }
        });
    }

    public void sendMessage() {
        // The text is trimmed, so an empty or whitespace-only message is never sent.
        final String text = messageInput.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }

        showProgress(false);
        // The runnable handed to uiCallback clears the input box and reloads the list from
        // storage.
        ChatManager.sendChatMessage(currentUser.userID, chatGroup.groupID, text, uiCallback(new Runnable() {
            @Override
            public void run() {
                messageInput.setText("");
                refreshMessages();
            }
        }));
    }
}
