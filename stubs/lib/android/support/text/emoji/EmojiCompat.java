/*
 * support-emoji stand-in (no registry serves it): init() makes the process-wide instance. No
 * emoji font is fetched (there is no font provider here), so the configuration has nothing to
 * change and text is shown with the system's own emoji.
 */
package android.support.text.emoji;

public class EmojiCompat {
    private static volatile EmojiCompat sInstance;

    private EmojiCompat() {
    }

    public static EmojiCompat init(Config config) {
        sInstance = new EmojiCompat();
        return sInstance;
    }

    public abstract static class Config {
        protected Config() {
        }

        /**
         * The argument is ignored here, while the library's Config stores it for later emoji
         * replacement.
         */
        public Config setReplaceAll(boolean replaceAll) {
            return this;
        }
    }
}
