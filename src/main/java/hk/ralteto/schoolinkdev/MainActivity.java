/*
 * Hosts the signed-in screens under a two-tab bar, with messages at tab 0 and chat at tab 1. It
 * also listens for sync broadcasts. onCreate adds the tabs in that order, which is what ties the
 * badge indexes in refreshTabs and the positions in onTabSelected to them. It also registers
 * dataReceiver, which onDestroy unregisters. The receiver either signs out or, when the message
 * list is the content shown, reloads that list; fetchMessages starts the service behind those
 * broadcasts. signOut clears the session and then, whether the clear worked or not, returns to the
 * startup content with the tabs hidden and the drawer locked.
 */
package hk.ralteto.schoolinkdev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;

import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.chat.ChatGroups;
import hk.ralteto.schoolinkdev.models.message.Messages;

/**
 * The app's only screen host. Tab 0 is the message list and tab 1 the chat list; the tabs show on
 * the default landing page.
 */
public class MainActivity extends BaseActionBarActivity {

    /**
     * SyncService's broadcasts carry their name as an extra: a forced sign-out, or new data for the
     * message list.
     */
    private BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A forced sign-out wins over any update extras carried in the same broadcast.
            if (intent.hasExtra("FORCE_LOGOUT")) {
                signOut();
            } else if ((intent.hasExtra("UPDATED_MESSAGES") || intent.hasExtra("UPDATED_RELATED_USERS"))
                    && mContent instanceof MainFragment) {
                ((MainFragment) mContent).loadMessages();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The order of these two calls fixes positions 0 and 1, which refreshTabs and
        // onTabSelected rely on.
        addTabItem(R.string.tab_messages, R.drawable.tab_messages);
        addTabItem(R.string.tab_chat, R.drawable.tab_chat);

        // Only broadcasts with this action reach dataReceiver.
        IntentFilter filter = new IntentFilter("hk.schoolink.network.data.action");
        // From Android 13 a receiver registered at run time must say whether other apps may reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(dataReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(dataReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate; a receiver left registered would outlive
        // the activity.
        unregisterReceiver(dataReceiver);
        super.onDestroy();
    }

    /**
     * Lets SyncService fetch the message lists of all users, only the updated messages when asked.
     */
    public void fetchMessages(boolean updatedMessagesOnly) {
        Intent intent = new Intent(this, SyncService.class);
        // The flag travels as the "fetchMessages" extra, true meaning updated messages only.
        intent.putExtra("fetchMessages", updatedMessagesOnly);
        startService(intent);
    }

    @Override
    protected void showNextContent() {
        // keepSession is true only for the span of super.showNextContent and is set back to false
        // right after, so only code run inside that call sees it set.
        AppManager.keepSession = true;
        super.showNextContent();
        AppManager.keepSession = false;
    }

    /**
     * Ends the session and returns to the start, which shows the school's login page.
     */
    public void signOut() {
        // Both outcomes lead to the startup content, so a failed clear still ends on the startup
        // screen.
        AppManager.clearSession(new AppManager.CompletionCallback() {
            @Override
            public void onSuccess() {
                showStartup();
            }

            @Override
            public void onFailure() {
                showStartup();
            }
        });
    }

    private void showStartup() {
        // The view changes are posted to the UI thread, since the callback's thread is not known
        // here.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isOpenFromNotification = false;
                hideTab();
                disableDrawer();
                switchContent(getStartupFragment());
            }
        });
    }

    /**
     * The tab badges count the unread messages of all users and the unread chat messages.
     */
    @Override
    public void refreshTabs() {
        // Counts message by message: two users with 3 and 1 unread messages give a badge of 4 on
        // tab 0.
        int unreadMessages = 0;
        for (AppUser user : AppUser.getAllUsers()) {
            for (Messages message : Messages.findUserMessages(user.userID)) {
                if (!message.isRead)
                    unreadMessages++;
            }
        }

        int unreadChats = 0;
        // Each group reports its own unread count, and the chat badge is their sum.
        for (ChatGroups group : ChatGroups.getAllGroups()) {
            unreadChats += group.getUnreadCount();
        }

        setTabBadge(0, unreadMessages);
        setTabBadge(1, unreadChats);
        // The badges are set before the super call, so whatever it does with the tabs sees the new
        // counts.
        super.refreshTabs();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        super.onTabSelected(tab);

        // Restoring the tabs selects one before the content is read back; that content stays.
        if (mContent != null) {
            // Tab 0 gets the main fragment back, and any other tab gets a new chat list.
            if (tab.getPosition() == 0)
                switchContent(getMainFragment());
            else
                switchContent(new ChatListFragment());
        }
    }
}
