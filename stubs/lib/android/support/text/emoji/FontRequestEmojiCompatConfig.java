/*
 * support-emoji stand-in (no registry serves it): an EmojiCompat configuration naming the
 * downloadable font to use; nothing is downloaded.
 */
package android.support.text.emoji;

import android.content.Context;
import android.support.v4.provider.FontRequest;

public class FontRequestEmojiCompatConfig extends EmojiCompat.Config {
    /**
     * Both arguments are ignored, while the library keeps them to fetch the font.
     */
    public FontRequestEmojiCompatConfig(Context context, FontRequest request) {
    }
}
