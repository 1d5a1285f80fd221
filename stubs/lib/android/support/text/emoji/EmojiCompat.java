/*
 * Stand-in for the support-emoji library, which no registry serves: init() keeps the
 * configuration as the process-wide instance. No emoji font is fetched (there is no font
 * provider here), so text is shown with the system's own emoji.
 */
package android.support.text.emoji;

public class EmojiCompat {
    private static volatile EmojiCompat sInstance;

    private final Config config;

    private EmojiCompat(Config config) {
        this.config = config;
    }

    public static EmojiCompat init(Config config) {
        sInstance = new EmojiCompat(config);
        return sInstance;
    }

    public abstract static class Config {
        boolean replaceAll;

        protected Config() {
        }

        public Config setReplaceAll(boolean replaceAll) {
            this.replaceAll = replaceAll;
            return this;
        }
    }
}
