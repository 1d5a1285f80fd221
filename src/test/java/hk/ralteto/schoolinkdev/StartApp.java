/*
 * Runs the whole app once for a visual check. It starts the push broker on 1883 and the school
 * server on 8080, hands the broker to the server, and sets up MainActivity. After letting the main
 * looper work for a while, it renders the window to a PNG and writes out every visible text,
 * including text fetched from web pages. The finally block stops both servers even when launching,
 * rendering or writing fails.
 */
package hk.ralteto.schoolinkdev;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;

import schoolserver.PushBroker;
import schoolserver.SchoolServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: starts the stand-in school server and push broker on the addresses of
 * settings.xml, launches MainActivity under Robolectric as Android would, and leaves screens/start.png
 * and screens/start.txt (the visible texts).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        PushBroker broker = new PushBroker();
        broker.start(1883);
        SchoolServer server = new SchoolServer();
        // The server is given the broker before it starts, so it can publish through it.
        server.setBroker(broker);
        server.start(8080);
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            // A hundred rounds of idling the main looper plus a 50 ms sleep, about five seconds,
            // let network replies arrive and their main-thread callbacks run.
            for (int i = 0; i < 100; i++) {
                shadowOf(activity.getMainLooper()).idle();
                Thread.sleep(50);
            }
            View root = activity.getWindow().getDecorView();
            File dir = new File("screens");
            dir.mkdirs();
            // GraphicsMode NATIVE lets draw produce real pixels; the size is the decor view's size
            // after setup laid it out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File(dir, "start.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            try (PrintWriter texts = new PrintWriter(new File(dir, "start.txt"), "UTF-8")) {
                writeTexts(root, texts);
            }
            System.out.println("Screen: " + new File(dir, "start.png").getAbsolutePath());
        } finally {
            server.stop();
            broker.stop();
        }
    }

    /**
     * Depth-first walk of the view tree. A view that is not VISIBLE is skipped along with its
     * whole subtree, so hidden texts never reach the file.
     */
    private static void writeTexts(View view, PrintWriter out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            out.println("[web page] " + url);
            try (java.util.Scanner page = new java.util.Scanner(new java.net.URL(url).openStream(), "UTF-8")) {
                // The \A delimiter makes next() return the whole stream; an empty page gives an
                // empty string.
                String html = page.useDelimiter("\\A").hasNext() ? page.next() : "";
                // Drops script and style blocks, turns every other tag into a line break, then
                // collapses whitespace around breaks. For example, "<p>Hi</p> <b>x</b>" becomes
                // "Hi" and "x" on separate lines.
                out.println(html.replaceAll("(?s)<(script|style).*?</\\1>", "").replaceAll("<[^>]+>", "\n")
                        .replaceAll("\\s*\n\\s*", "\n").trim());
            } catch (Exception e) {
                // A page that cannot be fetched is written as a note instead of stopping the walk.
                out.println("[page not read: " + e + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
