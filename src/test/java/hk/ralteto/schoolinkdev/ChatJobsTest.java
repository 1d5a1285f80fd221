/*
 * Drives the chat module through its screens while reading results back from the SchoolServer's
 * tables: sign in, open the module, read list rows as text, search, send a message and create a
 * group. The static helpers open, alert, text, rows and menu are also used by the other test
 * classes. rows and alert poll through waitFor, so replies that arrive on background threads are
 * seen before any assertion runs. menu settles first so that the toolbar it returns belongs to the
 * fragment now showing.
 */
package hk.ralteto.schoolinkdev;

import android.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import hk.ralteto.schoolinkdev.fragments.MenuListFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatListFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ChatMessageFragment;
import hk.ralteto.schoolinkdev.fragments.chat.ModifyChatGroupFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatJobsTest extends Harness {

    /**
     * Always signs in at customer 1, so callers can only use that school's users; the module is
     * opened by name straight after the landing page settles.
     */
    static MainActivity open(final Harness h, String user, String password, String module) throws Exception {
        MainActivity a = h.signIn(1, user, password);
        MenuListFragment.openModule(a, module, true);
        return a;
    }

    /**
     * Any dialog that is the latest and still showing ends the wait, so callers rely on earlier
     * dialogs having been closed. The message is read after the positive button is pressed and the
     * looper has settled.
     */
    static String alert() throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(); }
        });
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return shadowOf(d).getMessage().toString();
    }

    /** The network error is shown and the progress is hidden. */
    static void networkError(MainActivity a) throws Exception {
        assertEquals(a.getString(R.string.network_error_message), alert());
        assertEquals(View.GONE, a.findViewById(R.id.mainProgressBar).getVisibility());
    }

    /**
     * Flattens a view into the visible text of its TextViews in depth-first order, each followed
     * by a space; a hidden view adds nothing, and neither do its children. For example, a row with
     * visible texts A and B gives "A B ", and a hidden badge simply vanishes from the string.
     */
    static String text(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + " ";
        String s = "";
        // The instanceof test sits in the loop condition, so a view that is neither text nor group
        // adds the empty string.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s += text(((ViewGroup) v).getChildAt(i));
        return s;
    }

    /**
     * Rebuilds every row's text on each poll, with "|" after each row, until the joined string
     * contains part. An empty part matches on the first pass, even with no adapter, so rows(list,
     * "") only reads whatever is there after one looper run. getView(i, null, l) inflates fresh
     * row views instead of reading those on screen. The one-element array lets the anonymous
     * Callable hand its last string back.
     */
    static String rows(final AdapterView<?> l, final String part) throws Exception {
        final String[] s = {""};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Adapter ad = l.getAdapter();
                // Reset on each poll so that the result holds only the latest pass, not text from
                // earlier ones.
                s[0] = "";
                for (int i = 0; ad != null && i < ad.getCount(); i++) s[0] += text(ad.getView(i, null, l)) + "|";
                return s[0].contains(part);
            }
        });
        return s[0];
    }

    static Menu menu(MainActivity a) throws Exception {
        settle();
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    // Group list with unread badges and search, a conversation that marks read and sends, a new group.
    @Test
    public void chatsInGroupsAndCreatesOne() throws Exception {
        // The awaited part is the tail of the second row, so the assertion runs only once both
        // groups are listed.
        MainActivity a = open(this, "teacher01", "teach123", "chat");
        ListView list = await(a, ChatListFragment.class).getListView();
        assertEquals("3A parents Wong Mei Ling: Thank you. 2026-12-01 09:05:00 1 |Staff room Ho Wai Kit: Who can cover my class? 2026-12-10 16:00:00 1 |",
                rows(list, "cover my class? 2026-12-10 16:00:00 1"));
        ((SearchView) menu(a).findItem(R.id.message_search).getActionView()).setQuery("STAFF", false);
        // The query is upper case while the group name is mixed case, so the filter is expected to
        // ignore case; splitting on " Ho" keeps only the name of the one row left.
        assertEquals("Staff room", rows(list, "").split(" Ho")[0]);
        ((SearchView) menu(a).findItem(R.id.message_search).getActionView()).setQuery("", false);

        // Opens the first group listed above.
        list.performItemClick(null, 0, 0);
        View v = await(a, ChatMessageFragment.class).getView();
        // Waits for the existing messages, so sending starts from a loaded conversation.
        rows((ListView) v.findViewById(R.id.messageListView), "Thank you.");
        ((TextView) v.findViewById(R.id.messageInput)).setText("See you at 8");
        v.findViewById(R.id.sendButton).performClick();
        rows((ListView) v.findViewById(R.id.messageListView), "See you at 8");
        // The sent text must be stored on the server as messageID 4 in the chatMessages table.
        assertEquals("See you at 8", server.find("chatMessages", "messageID", 4).get("content").getAsString());

        // Back on the list, the group with the new message must come first. Its row must end right
        // after the server's lastUpdateTime, so the unread badge is no longer visible for it.
        a.onBackPressed();
        list = await(a, ChatListFragment.class).getListView();
        assertTrue(rows(list, "See you at 8").startsWith("3A parents Chan Siu Ming: See you at 8"));
        assertTrue(rows(list, "").contains("at 8 " + server.find("chatMessages", "messageID", 4).get("lastUpdateTime").getAsString() + " |"));

        menu(a).performIdentifierAction(R.id.add_chat_group, 0);
        v = await(a, ModifyChatGroupFragment.class).getView();
        ((TextView) v.findViewById(R.id.groupNameInput)).setText("Trip helpers");
        ListView members = (ListView) v.findViewById(R.id.memberListView);
        // Members are listed in name order; position 2 is checked next.
        assertEquals("Ho Wai Kit |Wong Ka Ho |Wong Mei Ling |", rows(members, ""));
        members.setItemChecked(2, true);
        // With one row checked, the saved memberIDs must read "101,102". teacher01 resolves to
        // user 101 in the Google sign-in test, so the stored list holds the creator's ID beside
        // the checked member's.
        menu(a).performIdentifierAction(R.id.save_chat_group, 0);
        // Waiting for the new group's name on the list confirms the save finished before the
        // server table is read.
        rows(await(a, ChatListFragment.class).getListView(), "Trip helpers");
        assertEquals("101,102", server.find("chatGroups", "name", "Trip helpers").get("memberIDs").getAsString());
    }
}
