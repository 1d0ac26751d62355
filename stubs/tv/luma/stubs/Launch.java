/*
 * The start under Robolectric, which stands in for the Android TV device here: registers the
 * keystore stand-in, starts the stand-in server, points the "endpoints" preferences at it, starts
 * MainActivity, runs the main looper a few seconds, prints what the screen shows and saves it to
 * target/screen.png. Run with: mvn -B test -Dtest=Launch
 */
package tv.luma.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.security.Security;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import tv.luma.local.MainActivity;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test public void start() throws Exception {
        Security.addProvider(new KeyStoreStub());
        StubServer server = StubServer.start(0);
        endpoints(server.url());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 30; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(50); }
        System.out.println("Dashboard address (type it on the pairing screen): " + server.url());
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("On screen:\n" + texts);
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) { screen.compress(Bitmap.CompressFormat.PNG, 100, out); }
        server.stop();
    }

    /** The "endpoints" preferences file that MainActivity reads its provider addresses from. */
    public static void endpoints(String url) {
        RuntimeEnvironment.getApplication().getSharedPreferences("endpoints", 0).edit()
                .putString("rd", url + "/rd/rest/1.0").putString("tb", url + "/torbox/v1/api")
                .putString("tmdb", url + "/tmdb/3").putString("search", url + "/index/v2/search").commit();
    }

    private static void collect(View view, StringBuilder texts) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
