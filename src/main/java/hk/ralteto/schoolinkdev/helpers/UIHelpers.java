/*
 * Shared UI helpers: alert dialogs and toasts moved onto the main thread, and a password prompt
 * that checks the entered password with the server. It also applies colours from the customer's
 * app settings to toolbars, buttons and backgrounds, and holds small view utilities. Every dialog
 * comes from one private builder that makes it non-cancelable with an OK button, and click turns
 * optional Runnables into dialog listeners. Colours come from AppSetting.defaultSetting and fall
 * back to colour resources when a setting is null or empty.
 */
package hk.ralteto.schoolinkdev.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import hk.ralteto.schoolinkdev.R;
import hk.ralteto.schoolinkdev.base.BaseActionBarActivity;
import hk.ralteto.schoolinkdev.models.AppSetting;
import hk.ralteto.schoolinkdev.models.AppUser;
import hk.ralteto.schoolinkdev.network.APIHttpClient;

/**
 * Dialogs and toasts may be asked for from any thread (callers use them in network callbacks);
 * they are shown on the main thread.
 */
public class UIHelpers {

    /**
     * On the main looper this runs inline, so the dialog exists before the call returns. From any
     * other thread it posts to a new main-looper Handler, and the call returns before the runnable
     * has run.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * run() confirms without a password field; it is expected to call onConfirm(null).
     */
    public interface ConfirmPasswordInterface extends Runnable {
        /**
         * Given the field so that the caller reads the entered text itself; this dialog does not
         * hash or check it.
         */
        void onConfirm(EditText passwordField);
    }

    /**
     * run() is called after onPasswordResult once the password has been accepted.
     */
    public interface MessageListTabInputPasswordInterface extends Runnable {
        /**
         * Receives the dialog so the caller decides whether to dismiss it; the cancel button does
         * not close it on its own.
         */
        void onCancel(Dialog dialog);

        /**
         * Given the answer's "data" member, which is null when the answer has none.
         */
        void onPasswordResult(JsonElement passwordData);
    }

    /**
     * Resource ids are resolved on the calling thread, before the switch to the main thread.
     */
    public static void showMessageDialog(Context ctx, int titleRes, int messageRes, Runnable onClose) {
        showMessageDialog(ctx, ctx.getString(titleRes), ctx.getString(messageRes), onClose);
    }

    public static void showMessageDialog(final Context ctx, final String title, final String message, final Runnable onClose) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // onClose runs only from the OK button, because the builder makes the dialog
                // non-cancelable.
                builder(ctx, title, message, onClose).show();
            }
        });
    }

    public static void showConfirmDialog(Context ctx, int titleRes, int messageRes, Runnable onConfirm) {
        showConfirmDialog(ctx, ctx.getString(titleRes), ctx.getString(messageRes), onConfirm, null);
    }

    public static void showConfirmDialog(Context ctx, String title, String message, Runnable onConfirm) {
        showConfirmDialog(ctx, title, message, onConfirm, null);
    }

    public static void showConfirmDialog(Context ctx, int titleRes, int messageRes, Runnable onConfirm, Runnable onCancel) {
        showConfirmDialog(ctx, ctx.getString(titleRes), ctx.getString(messageRes), onConfirm, onCancel);
    }

    private static void showConfirmDialog(final Context ctx, final String title, final String message, final Runnable onConfirm, final Runnable onCancel) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A null onCancel gives a null listener, so Cancel then only dismisses the dialog.
                builder(ctx, title, message, onConfirm).setNegativeButton(android.R.string.cancel, click(onCancel)).show();
            }
        });
    }

    public static void showPasswordConfirmDialog(final Context ctx, final int titleRes, final int messageRes, final ConfirmPasswordInterface confirmInterface) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The field is created inside the main-thread runnable because views belong on the
                // UI thread.
                final EditText passwordField = createPasswordField(ctx);
                // getText keeps any styling held in the resources, unlike getString. Cancel has no
                // listener, so it only closes the dialog and onConfirm is never called for it.
                builder(ctx, ctx.getText(titleRes), ctx.getText(messageRes), new Runnable() {
                    @Override
                    public void run() {
                        confirmInterface.onConfirm(passwordField);
                    }
                }).setView(passwordField).setNegativeButton(android.R.string.cancel, null).show();
            }
        });
    }

    /**
     * setCancelable(false) means that back presses and taps outside do not close the dialog, so
     * one of its buttons must be used.
     */
    private static AlertDialog.Builder builder(Context ctx, CharSequence title, CharSequence message, Runnable onOk) {
        return new AlertDialog.Builder(ctx).setTitle(title).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, click(onOk));
    }

    private static DialogInterface.OnClickListener click(final Runnable runnable) {
        // Returns null for a null runnable, which the builder treats as a button that only
        // dismisses.
        return runnable == null ? null : new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runnable.run();
            }
        };
    }

    /**
     * Asks for the signed-in user's password and checks it with the server. An accepted password
     * is kept (encoded) as "messagePassword"; a wrong one leaves the dialog open.
     */
    public static void showMessageListTabPasswordInputDialog(final Context ctx, final MessageListTabInputPasswordInterface passwordInterface) {
        // This method creates views and shows the dialog directly, so it has to be called on the
        // main thread.
        final EditText passwordField = createPasswordField(ctx);

        // Built with no OK action; both buttons get their real listeners below.
        final AlertDialog dialog = builder(ctx, ctx.getText(R.string.helpers_password_title), ctx.getText(R.string.helpers_password_message), null)
                .setView(passwordField).setNegativeButton(android.R.string.cancel, null).create();
        // getButton gives the buttons only once the dialog has been shown, which is why show comes
        // first.
        dialog.show();

        // The button listeners are set after show() so that a click does not dismiss the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordInterface.onCancel(dialog);
            }
        });

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed text is hashed before it is sent and stored, giving the same digest as
                // encodePassword; an empty field is still hashed and sent.
                final String password = APIHelper.encodePassword(passwordField.getText().toString());

                Map<String, String> params = new HashMap<String, String>();
                // Reads userID from the default user without a null check, so a signed-in user is
                // required here.
                params.put("userID", Integer.toString(AppUser.getDefaultUser().userID));
                params.put("password", password);

                // The answer may arrive off the main thread, so both branches switch back before
                // they touch views.
                APIHttpClient.post("/api/checkMessagePassword", params, new APIHttpClient.FutureCallback<JsonObject>() {
                    @Override
                    public void onGetData(int code, final JsonObject data) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // On success the encoded password is saved, the keyboard is hidden
                                // and the dialog is closed before the interface callbacks run, so
                                // those callbacks can open new screens.
                                if (data.get("success").getAsBoolean()) {
                                    PreferenceHelper.getSharedPreferences(ctx).edit().putString("messagePassword", password).commit();

                                    // The window token is taken before dismiss, while the field is
                                    // still attached to its window.
                                    hideKeyboard(ctx, passwordField.getWindowToken());
                                    dialog.dismiss();

                                    passwordInterface.onPasswordResult(data.get("data"));
                                    passwordInterface.run();
                                } else {
                                    showToast(ctx, ctx.getString(R.string.helpers_password_wrong));
                                }
                            }
                        });
                    }

                    @Override
                    public void onException(int code, Exception exception) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                // A network failure only shows a toast; the dialog stays open and
                                // no interface callback runs.
                                showToast(ctx, ctx.getString(R.string.network_error_message));
                            }
                        });
                    }
                });
            }
        });
    }

    private static EditText createPasswordField(Context ctx) {
        EditText passwordField = new EditText(ctx);
        // TYPE_TEXT_VARIATION_PASSWORD masks the characters as they are typed.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return passwordField;
    }

    public static void showToast(final Context ctx, final String text) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A colour of the customer's app settings; the resource colour when no setting gives one.
     */
    private static int getSettingColor(Context ctx, String value, int defaultColorRes) {
        // A null or empty setting falls back to the resource; a non-empty but unparsable one gives
        // black through getColorFromString.
        if (value != null && !value.isEmpty())
            return getColorFromString(value);
        return ContextCompat.getColor(ctx, defaultColorRes);
    }

    public static int getTopBarColor(Context ctx) {
        AppSetting setting = AppSetting.defaultSetting();
        // A null AppSetting is treated like an unset colour.
        return getSettingColor(ctx, setting == null ? null : setting.titleBarColor, R.color.helpers_top_bar);
    }

    public static int getTopBarTextColor(Context ctx) {
        AppSetting setting = AppSetting.defaultSetting();
        return getSettingColor(ctx, setting == null ? null : setting.titleBarTextColor, R.color.helpers_top_bar_text);
    }

    public static int getArrowColor(Context ctx) {
        // Arrows use the top bar's background colour, not its text colour.
        return getTopBarColor(ctx);
    }

    /**
     * Accepts "#RRGGBB" or "RRGGBB" (also with alpha); anything else gives black.
     */
    public static int getColorFromString(String value) {
        if (value == null)
            return Color.BLACK;

        String color = value.trim();
        // Adding the # lets " ff0000 " and "#ff0000" both parse to opaque red, 0xFFFF0000;
        // "AARRGGBB" with an alpha byte works as well.
        if (!color.startsWith("#"))
            color = "#" + color;

        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            // parseColor throws IllegalArgumentException for text it cannot read, such as a short
            // value or a non-hex value, and that becomes black.
            return Color.BLACK;
        }
    }

    /**
     * The school logo is shown in the toolbar on the landing pages only.
     */
    public static void setToolBarStyle(Activity activity, Toolbar toolbar, ActionBarDrawerToggle drawerToggle, boolean isLanding) {
        int textColor = getTopBarTextColor(activity);

        toolbar.setBackgroundColor(getTopBarColor(activity));
        toolbar.setTitleTextColor(textColor);
        toolbar.setSubtitleTextColor(textColor);
        // The drawer toggle's icon takes the text colour, so it contrasts with the bar in the same
        // way the title does.
        drawerToggle.getDrawerArrowDrawable().setColor(textColor);

        // The cast picks the Drawable overload, and passing null clears any logo set earlier on
        // this toolbar.
        if (isLanding)
            toolbar.setLogo(R.drawable.toolbar_icon);
        else
            toolbar.setLogo((Drawable) null);
    }

    public static void setButtonStyle(Button button, Context ctx) {
        AppSetting setting = AppSetting.defaultSetting();
        // Buttons fall back to the top-bar colour resources, not to separate button colours.
        button.setBackgroundColor(getSettingColor(ctx, setting == null ? null : setting.buttonColor, R.color.helpers_top_bar));
        button.setTextColor(getSettingColor(ctx, setting == null ? null : setting.buttonTextColor, R.color.helpers_top_bar_text));
    }

    public static void setArrowStyle(ImageView imageView, Context ctx) {
        // SRC_IN replaces the image's colours with the arrow colour and keeps its transparency.
        imageView.setColorFilter(getArrowColor(ctx), PorterDuff.Mode.SRC_IN);
    }

    public static void setAppBackground(Context ctx, View view) {
        AppSetting setting = AppSetting.defaultSetting();
        view.setBackgroundColor(getSettingColor(ctx, setting == null ? null : setting.backgroundColor, R.color.helpers_app_background));
    }

    public static void hideKeyboard(Context ctx, IBinder windowToken) {
        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(windowToken, 0);
    }

    public static void showViewsByTag(View root, String tag) {
        // Only views whose tag is equal are shown; other views keep their visibility and nothing
        // is ever hidden. A null tag argument throws.
        if (tag.equals(root.getTag()))
            root.setVisibility(View.VISIBLE);

        // Recurses depth-first through every descendant, so a matching view inside a hidden parent
        // is set visible but stays unseen until the parent is shown.
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                showViewsByTag(group.getChildAt(i), tag);
            }
        }
    }

    /**
     * The activity redraws its tab badges from its tab data.
     */
    public static void updateTabBadges(Activity activity) {
        // Activities of any other type are skipped without notice.
        if (activity instanceof BaseActionBarActivity)
            ((BaseActionBarActivity) activity).refreshTabs();
    }

    public static int dpToPixels(Context ctx, float dp) {
        // dp is scaled by the screen density and rounded, so 16 dp on a screen with density 2.0
        // gives 32 pixels.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics()));
    }

    public static String getHTML(String body) {
        // body is inserted as it is, without escaping, so it must already be HTML; the viewport
        // meta sizes the page to the device width.
        return "<!DOCTYPE html><html><head>"
                + "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "</head><body>" + body + "</body></html>";
    }
}
