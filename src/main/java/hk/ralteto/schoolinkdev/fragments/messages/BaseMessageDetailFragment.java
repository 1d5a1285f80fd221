/*
 * Base class for message detail pages. It reads a message key from the arguments and refreshes
 * that message from the server into local storage. It then reads the message back from storage and
 * fills the shared views before the subclass's setupMessageViews runs. Because display always
 * reads the stored copy, a failed fetch still shows a copy stored earlier. The arguments bundle
 * carries both the key and a passwordAsked mark. Subclasses supply the password dialog and their
 * own views, and call onReplySuccess after a reply to refetch the message and notify the message
 * list.
 */
package hk.ralteto.schoolinkdev.fragments.messages;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseFragment;
import hk.ralteto.schoolinkdev.helpers.CloudFrontHelper;
import hk.ralteto.schoolinkdev.helpers.PreferenceHelper;
import hk.ralteto.schoolinkdev.helpers.UIHelpers;
import hk.ralteto.schoolinkdev.managers.AppManager;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.models.message.Messages;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads the message named by the "Message" argument (JSON text with messageID and userID, see
 * messageArguments), refreshed from the server, shows its title, date, content and attachments,
 * then hands over to setupMessageViews.
 */
public abstract class BaseMessageDetailFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Set only on the UI thread in showStoredMessage and null until the first load finishes, so
     * subclasses should read it from setupMessageViews.
     */
    protected Messages message;
    /** The signed-in user, who reads and replies; the message's userID may be a related user. */
    protected AppUser user;
    /**
     * When this is null the password prompt is skipped.
     */
    protected AppSetting settings;
    /**
     * The fragment's view, kept from onViewCreated for the lookups in showMessage.
     */
    protected View rootView;

    /**
     * Runs after showMessage every time a load finishes, so it can run more than once, for example
     * again after a reply.
     */
    public abstract void setupMessageViews();

    /**
     * Called from onActivityCreated at most once per arguments bundle, when validation is on and
     * no password is stored.
     */
    public abstract void showPasswordInputDialog();

    /**
     * Builds the only argument this class reads; (15, 7) gives "Message" =
     * {"messageID":15,"userID":7}.
     */
    public static Bundle messageArguments(int messageID, int userID) {
        JsonObject key = new JsonObject();
        key.addProperty("messageID", messageID);
        key.addProperty("userID", userID);

        Bundle bundle = new Bundle();
        bundle.putString("Message", key.toString());
        return bundle;
    }

    /**
     * Fetches one user's copy of a message and stores it before the callback hears of it.
     */
    public static void fetchMessage(int messageID, final int userID, final AppManager.GetJsonCallback callback) {
        Map<String, String> params = new WeakHashMap<String, String>();
        params.put("messageID", Integer.toString(messageID));
        params.put("userID", Integer.toString(userID));

        APIHttpClient.post("/api/getMessageDetail", params, AppManager.jsonCallback(true, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement data) {
                // The single message is wrapped in a one-element array because the storage step
                // takes a list of messages for one user.
                JsonArray messages = new JsonArray();
                messages.add(data);
                Messages.handleMultipleMessages(userID, messages);

                // The caller hears of the message only after it is stored, so a findMessage call
                // in the callback sees the new copy.
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        }));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        user = AppUser.getDefaultUser();
        settings = application.getSettings();

        // Each opening of this page is reported to analytics as the "MessageDetail" screen.
        tracker.setScreenName("MessageDetail");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The same arguments bundle goes on to MessageDetailFragment, so the mark keeps the
        // password from being asked twice.
        String storedPassword = PreferenceHelper.getSharedPreferences(getActivity()).getString("messagePassword", "");
        // The prompt needs settings to exist, validation to be enabled, no non-empty stored
        // password, and no earlier prompt for this bundle.
        if (settings != null && settings.enablePasswordValidation && storedPassword.equals("")
                && !getArguments().getBoolean("passwordAsked")) {
            getArguments().putBoolean("passwordAsked", true);
            showPasswordInputDialog();
        }

        // The load starts whether or not the password dialog was shown.
        loadMessage(false);
    }

    /**
     * Refreshes the message from the server, then shows the stored copy; when the server cannot
     * be reached the copy stored earlier is shown. After a reply the message list is told too.
     */
    public void loadMessage(final boolean replied) {
        // The key is parsed on every load, so a reload after a reply uses the same messageID and
        // userID.
        JsonObject key = APIHttpClient.parseForJsonObject(getArguments().getString("Message"));
        final int messageID = key.get("messageID").getAsInt();
        final int userID = key.get("userID").getAsInt();

        showProgress(false);

        fetchMessage(messageID, userID, new AppManager.GetJsonCallback() {
            @Override
            public void onSuccess(JsonElement data) {
                // Only a load after a reply sends the app-wide data broadcast with the
                // UPDATED_MESSAGES extra.
                if (replied) {
                    Intent intent = new Intent("hk.schoolink.network.data.action");
                    intent.putExtra("UPDATED_MESSAGES", "UPDATED_MESSAGES");
                    application.sendBroadcast(intent);
                }
                showStoredMessage(messageID, userID);
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                showStoredMessage(messageID, userID);
            }
        });
    }

    /**
     * Both outcomes of the fetch end here, and what storage holds decides what is shown.
     */
    private void showStoredMessage(final int messageID, final int userID) {
        // The answer may come after the screen was left.
        if (getActivity() == null)
            return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgress();

                // The lookup uses both message and user, since each user has their own stored copy
                // of a message.
                message = Messages.findMessage(messageID, userID);

                // With no stored copy, for example on a first open while offline, the network
                // error is shown and the page pops once the dialog closes.
                if (message == null) {
                    UIHelpers.showMessageDialog(getActivity(), R.string.network_error_title, R.string.network_error_message, new Runnable() {
                        @Override
                        public void run() {
                            popFragment();
                        }
                    });
                    return;
                }

                // showMessage runs first, so subclasses work on views that are already filled.
                showMessage();
                setupMessageViews();
            }
        });
    }

    /**
     * Title, date, content and one row per attachment; a row's tag is its attachment.
     */
    public void showMessage() {
        ((TextView) rootView.findViewById(R.id.messageTitle)).setText(message.messageTitle);
        ((TextView) rootView.findViewById(R.id.messageDate)).setText(message.sendDate);

        TextView contentView = (TextView) rootView.findViewById(R.id.messageContent);
        // The content is HTML, and LinkMovementMethod makes its links respond to taps.
        contentView.setText(Html.fromHtml(message.messageContent));
        contentView.setMovementMethod(LinkMovementMethod.getInstance());

        LinearLayout attachmentList = (LinearLayout) rootView.findViewById(R.id.attachmentList);
        // Old rows are removed first because this runs again on every reload.
        attachmentList.removeAllViews();

        // attachments is stored as JSON array text; each element needs "fileName" for the row text
        // and "filePath" for opening.
        JsonArray attachments = APIHttpClient.parseForJsonArray(message.attachments);
        for (int i = 0; i < attachments.size(); i++) {
            JsonObject attachment = attachments.get(i).getAsJsonObject();

            TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.listitem_message_attachment, attachmentList, false);
            row.setText(attachment.get("fileName").getAsString());
            row.setTag(attachment);
            row.setOnClickListener(this);

            attachmentList.addView(row);
        }
    }

    public void initViews() {
        setTitle(R.string.message_detail_title);
    }

    /**
     * Attachment rows: pictures open in the photo view, other files in a browser.
     */
    @Override
    public void onClick(View v) {
        // Only attachment rows carry a JsonObject tag; any other click sent here does nothing.
        if (v.getTag() instanceof JsonObject) {
            JsonObject attachment = (JsonObject) v.getTag();
            // The stored filePath is turned into a full URL by CloudFrontHelper.
            String url = CloudFrontHelper.getUrl(getActivity(), attachment.get("filePath").getAsString());

            // The test looks at the end of the lowercased file name, so "Notice.JPG" opens in the
            // photo view and "form.pdf" goes to ACTION_VIEW.
            if (attachment.get("fileName").getAsString().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif)")) {
                pushFragment(PhotoViewFragment.newInstance(url));
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        }
    }

    /**
     * Reloads the message, which now shows as replied, and tells the message list.
     */
    public void onReplySuccess() {
        loadMessage(true);
    }
}
