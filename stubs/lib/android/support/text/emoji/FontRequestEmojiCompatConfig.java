/*
 * Stand-in for the support-emoji library, which no registry serves: an EmojiCompat configuration
 * naming the downloadable font to use. The request is kept; nothing is downloaded.
 */
package android.support.text.emoji;

import android.content.Context;
import android.support.v4.provider.FontRequest;

public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {
    private final Context context;
    private final FontRequest request;

    public FontRequestEmojiCompatConfig(Context context, FontRequest request) {
        this.context = context;
        this.request = request;
    }
}
