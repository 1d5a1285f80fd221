/*
 * Drives the message screens of a signed-in MainActivity against Harness's test server. It covers
 * the message list, reply forms, payment replies and the password-checked simple reply. Each test
 * first edits the server tables it needs, then signs in and syncs, then opens one message by its
 * message id and user id. The view helpers look inside the current content fragment and poll with
 * waitFor, because loading and dialogs finish asynchronously. ok is how a test answers a dialog,
 * and replies reads back what the server stored, so the screen and the stored state are checked
 * together.
 */
package hk.ralteto.schoolinkdev;

import android.app.AlertDialog;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TreeMap;
import java.util.concurrent.Callable;

import hk.ralteto.schoolinkdev.base.BaseWebFragment;
import hk.ralteto.schoolinkdev.fragments.MainFragment;
import hk.ralteto.schoolinkdev.models.message.Messages;
import schoolserver.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessageJobsTest extends Harness {
    /**
     * Set by signInAndSync; every view helper reads this activity's content fragment, so a test
     * must sign in before using them.
     */
    private MainActivity activity;

    private void signInAndSync(String username, String password) throws Exception {
        // syncAll runs before any test reads the list, because listsMessagesAndOpensOne counts the
        // rows straight away without waiting.
        activity = signIn(1, username, password);
        SyncJobsTest.syncAll(app);
    }

    private View view(int id) {
        // Returns null while there is no content fragment or its view is not yet created, so the
        // polling conditions in await and open can run before the screen exists.
        Fragment f = content(activity);
        return f == null || f.getView() == null ? null : f.getView().findViewById(id);
    }

    private String text(int id) {
        // Casts without a null check; callers must know the view exists, as await makes sure by
        // testing view(id) first.
        return ((TextView) view(id)).getText().toString();
    }

    private void await(final int id, final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            // A null text means only that the view is shown is awaited; otherwise the text must
            // match exactly, e.g. waiting for "Replied" after a reply.
            public Boolean call() { return view(id) != null && view(id).isShown() && (text == null || text(id).equals(text)); }
        });
    }

    private void open(int messageID, int userID) throws Exception {
        waitFor(new Callable<Boolean>() {
            // Waits for the main list view, not for its rows, so the rows must already be there
            // from the earlier sync.
            public Boolean call() { return content(activity) instanceof MainFragment && view(android.R.id.list) != null; }
        });
        ListView list = (ListView) view(android.R.id.list);
        // A message is listed once per user it reaches, so both ids are matched to pick one user's
        // copy, as message 1004 is opened for users 102 and 103; every matching row is clicked,
        // and no match clicks nothing.
        for (int i = 0; i < list.getCount(); i++) {
            Messages m = (Messages) list.getItemAtPosition(i);
            if (m.messageID == messageID && m.userID == userID) list.performItemClick(null, i, i);
        }
    }

    private ViewGroup answers(int row) {
        // row is the question's index among the form's children; answerContainer holds that
        // question's answer widgets.
        return (ViewGroup) ((ViewGroup) view(R.id.questionListView)).getChildAt(row).findViewById(R.id.answerContainer);
    }

    private CompoundButton option(int row, int i) {
        View first = answers(row).getChildAt(0);
        // A single-choice question keeps its options in a RadioGroup that is the container's first
        // child, so the index goes into that group; other questions hold their options directly,
        // and the container's i-th child is taken.
        return (CompoundButton) (first instanceof RadioGroup ? ((RadioGroup) first).getChildAt(i) : answers(row).getChildAt(i));
    }

    /** Waits for a dialog, types the password into it when given, presses OK and returns its message. */
    private String ok(String password) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(); }
        });
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (password != null) ((EditText) shadowOf(dialog).getView()).setText(password);
        // The message is read before OK is pressed, since pressing it can close the dialog;
        // String.valueOf turns a missing message into "null" instead of throwing.
        String message = String.valueOf(shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        return message;
    }

    private void awaitPage(final String path) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Fragment f = content(activity);
                // String.valueOf makes a URL that has not loaded yet into the text "null", which
                // fails the check instead of throwing.
                return f instanceof BaseWebFragment && String.valueOf(shadowOf(((BaseWebFragment) f).webView).getLastLoadedUrl()).contains(path);
            }
        });
    }

    private String replies(int statusID) {
        // Keyed by questionID in a TreeMap, so toString lists answers in question order, e.g.
        // "{7=No, 8=Rice, 9=None}", and gives "{}" when nothing is stored for the status; a later
        // row for the same question replaces the earlier one.
        TreeMap<Integer, String> map = new TreeMap<Integer, String>();
        for (JsonObject r : server.where("messageReplies", "statusID", statusID)) map.put(r.get("questionID").getAsInt(), r.get("replyValue").getAsString());
        return map.toString();
    }

    // The list holds every user's messages, newest first; a row opens the message with content and attachments.
    @Test
    public void listsMessagesAndOpensOne() throws Exception {
        signInAndSync("parent01", "parent123");
        ListView list = (ListView) view(android.R.id.list);
        assertEquals(6, list.getCount());
        // The unread count shows within its tab.
        View tab = ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(0).getCustomView();
        TextView badge = (TextView) tab.getTag();
        // The badge is the TextView kept as the tab's tag; the screen x positions keep its left
        // edge at or right of the tab's left edge, and its left edge plus its width within the
        // tab's right edge.
        int[] t = new int[2], b = new int[2];
        tab.getLocationOnScreen(t);
        badge.getLocationOnScreen(b);
        assertEquals("6", badge.getText().toString());
        assertTrue(badge.isShown() && b[0] >= t[0] && b[0] + badge.getWidth() <= t[0] + tab.getWidth());
        // getView with no recycled view builds row 0, the newest message, straight from the
        // adapter.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Summer camp fee", ((TextView) row.findViewById(R.id.messageTitle)).getText().toString());
        assertEquals("2026-12-05 10:00:00  Wong Ka Ho", ((TextView) row.findViewById(R.id.messageInfo)).getText().toString());
        open(1003, 103);
        await(R.id.sendReplyButton, null);
        assertEquals("Museum trip", text(R.id.messageTitle));
        assertTrue(text(R.id.messageContent).contains("Science Museum"));
        assertEquals(2, ((ViewGroup) view(R.id.attachmentList)).getChildCount());
        assertEquals("trip.pdf", ((TextView) ((ViewGroup) view(R.id.attachmentList)).getChildAt(0)).getText().toString());
        assertFalse(view(R.id.viewResultButton).isShown());
    }

    // An empty answer is refused naming its question; a full reply is confirmed, stored and shown as replied.
    @Test
    public void repliesToAFlexibleMessage() throws Exception {
        // Changed on the server before sign-in so the sync picks it up; with the flag false, the
        // send button is expected to stay disabled once the user has replied.
        server.find("messages", "messageID", 1003).addProperty("modifyBeforeDeadline", false);
        signInAndSync("parent01", "parent123");
        open(1003, 103);
        await(R.id.sendReplyButton, null);
        // Answers question 0 with option 1 and fills text question 2, leaving question 1 empty so
        // the send is refused.
        option(0, 1).performClick();
        ((EditText) answers(2).getChildAt(0)).setText("None");
        view(R.id.sendReplyButton).performClick();
        assertEquals("Please select the options of \"Lunch\"", ShadowToast.getTextOfLatestToast());
        assertEquals("{}", replies(5009));
        option(1, 0).performClick();
        view(R.id.sendReplyButton).performClick();
        // The first dialog confirms the send; the second reports the result, and its message is
        // checked.
        ok(null);
        assertEquals(app.getString(R.string.message_reply_success_message), ok(null));
        await(R.id.sendReplyButton, "Replied");
        assertFalse(view(R.id.sendReplyButton).isEnabled());
        assertEquals("{7=No, 8=Rice, 9=None}", replies(5009));
        // After the reload, the stored answers come back checked in the form.
        assertTrue(option(0, 1).isChecked() && option(1, 0).isChecked());
    }

    // A failed replies request offers the retry, which shows the questions.
    @Test
    public void failedRepliesOfferTheRetry() throws Exception {
        // A one-element array lets the anonymous handler count calls: the first request fails with
        // 500, and every later one returns an empty replies list.
        final int[] calls = {0};
        server.route("/api/getMessageReplies", "key", new SchoolServer.Handler() {
            public SchoolServer.Reply handle(SchoolServer.Req q) {
                if (calls[0]++ == 0) throw new SchoolServer.Fail(500, "down");
                return SchoolServer.Reply.ok(new JsonArray());
            }
        });
        signInAndSync("parent01", "parent123");
        open(1003, 103);
        // Pressing OK on the retry dialog repeats the request, which now succeeds, so the three
        // questions show.
        assertEquals(app.getString(R.string.network_retry_message), ok(null));
        await(R.id.sendReplyButton, null);
        assertEquals(3, ((ViewGroup) view(R.id.questionListView)).getChildCount());
    }

    // Payment items show only on a related user's copy; choosing one makes a payment reply and opens the payment page.
    @Test
    public void paymentItemReplyOpensThePaymentPage() throws Exception {
        // Adds a status so that message 1004 also reaches user 102, giving it a second copy in the
        // list.
        server.table("messageStatuses").add(JsonParser.parseString("{statusID:5100,messageID:1004,userID:102,lastUpdateTime:'2026-12-05 10:00:00',"
                + "isRead:false,hasUserReplies:false,hasSimpleReplied:false}"));
        signInAndSync("parent01", "parent123");
        open(1004, 102);
        await(R.id.sendReplyButton, null);
        // On user 102's copy, question 0 offers a single option in its group and question 1 shows
        // no answers.
        assertEquals(1, ((ViewGroup) answers(0).getChildAt(0)).getChildCount());
        assertEquals(0, answers(1).getChildCount());
        activity.onBackPressed();
        open(1004, 103);
        await(R.id.sendReplyButton, null);
        option(0, 0).performClick();
        option(1, 1).performClick();
        ((EditText) answers(2).getChildAt(0)).setText("M");
        view(R.id.sendReplyButton).performClick();
        // Only the confirmation dialog is answered; after it, the payment page opens instead of a
        // result dialog.
        ok(null);
        awaitPage("/message/payment?messageID=1004&statusID=5011&userID=103");
        // The payment row is keyed by the status of user 103's copy, the same statusID the page
        // URL carries.
        JsonObject payment = server.find("payments", "statusID", 5011);
        assertEquals(540.0, payment.get("amount").getAsDouble(), 0);
        assertEquals("unpaid", payment.get("status").getAsString());
    }

    // The read button sends the simple reply once the password is right; results and non-repliers pages open.
    @Test
    public void simpleReplyThenResultsAndNonRepliers() throws Exception {
        signInAndSync("teacher01", "teach123");
        open(1002, 101);
        await(R.id.readButton, "Read");
        view(R.id.readButton).performClick();
        // The first dialog takes the password; a wrong one brings an error dialog instead of
        // sending.
        ok("wrong");
        assertEquals(app.getString(R.string.message_reply_error_message), ok(null));
        view(R.id.readButton).performClick();
        // With the sign-in password the simple reply goes through, and the status row's
        // hasSimpleReplied flag is set.
        ok("teach123");
        assertEquals(app.getString(R.string.message_reply_success_message), ok(null));
        await(R.id.readButton, "Replied");
        assertTrue(server.find("messageStatuses", "statusID", 5005).get("hasSimpleReplied").getAsBoolean());
        view(R.id.viewResultButton).performClick();
        awaitPage("/message/result?messageID=1002&userID=101");
        // Back leaves the result page for the message screen, whose non-replier button is awaited
        // before the click.
        activity.onBackPressed();
        await(R.id.viewNonReplyButton, null);
        view(R.id.viewNonReplyButton).performClick();
        awaitPage("/message/nonReply?messageID=1002&userID=101");
    }
}
