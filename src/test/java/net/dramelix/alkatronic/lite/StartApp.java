package net.dramelix.alkatronic.lite;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import net.dramelix.alkatronic.lite.activities.LoginActivity;
import net.dramelix.alkatronic.lite.activities.MainActivity;
import net.dramelix.alkatronic.lite.standin.CloudStandIn;

/**
 * The start command's runner (README: mvn -q test -Dtest=StartApp; surefire's default includes
 * skip it). Starts the cloud stand-in with its seed, points the app's webDomain at it, launches
 * MainActivity, which opens the login screen, and saves screenshots of that screen before and
 * after logging in with the seed account, then of the first Alkatronic's dashboard, to
 * target/screenshots/login.png, devices.png and dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone-sized screen, tall enough to show the three seed devices.
@Config(qualifiers = "w360dp-h720dp")
public class StartApp {

    /**
     * Relative to the working directory, which is the project directory when run by Maven.
     */
    private static final File SCREENSHOT_DIR = new File("target/screenshots");

    @After
    public void tearDown() {
        AppTestSupport.stopCloud();
    }

    @Test
    public void start() throws IOException {
        CloudStandIn cloud = AppTestSupport.startCloud();
        String email = cloud.account().optString("email");
        String password = cloud.account().optString("password");
        System.out.println("Cloud stand-in at " + cloud.url() + "; account " + email + " / " + password);

        ActivityController<MainActivity> main = AppTestSupport.launchMain();
        ActivityController<LoginActivity> login = AppTestSupport.openLogin(main);
        saveScreenshot(login.get(), "login.png");

        AppTestSupport.logIn(login.get(), email, password);
        final ListView listView = (ListView) login.get().findViewById(R.id.listView);
        // Waits until the list shows every Alkatronic and Dosetronic device in the cloud state, so
        // the screenshot is not taken of a partly filled list.
        AppTestSupport.await("the account's devices", () -> listView.getAdapter().getCount() == cloud.state().optJSONArray("alkatronic_devices").length()
                + cloud.state().optJSONArray("dosetronic_devices").length());
        saveScreenshot(login.get(), "devices.png");

        AppTestSupport.pickDevice(login.get(), "AK10000001");
        AppTestSupport.returnToMain(main, login);
        // setup() does not give the window focus; this delivers onWindowFocusChanged(true) as a
        // device does once the activity is shown.
        main.windowFocusChanged(true);
        final TextView valueTextView = (TextView) main.get().findViewById(R.id.valueTextView);
        // The field shows "--" until a measurement arrives, so any other text means the dashboard
        // has data.
        AppTestSupport.await("the last measurement", () -> !valueTextView.getText().toString().equals("--"));
        saveScreenshot(main.get(), "dashboard.png");
    }

    /**
     * Draws the activity's window into a PNG under target/screenshots.
     */
    private static void saveScreenshot(android.app.Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // Idle first, so posted updates and layout requests are applied before drawing.
        AppTestSupport.idle();

        // The window may never have been laid out here. It is measured to the full screen because
        // createBitmap throws on a zero width or height.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }

        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));

        // isDirectory() is checked first because mkdirs() returns false when the directory already
        // exists.
        assertTrue("cannot create " + SCREENSHOT_DIR, SCREENSHOT_DIR.isDirectory() || SCREENSHOT_DIR.mkdirs());
        File file = new File(SCREENSHOT_DIR, name);
        FileOutputStream outputStream = new FileOutputStream(file);

        try {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } finally {
            // Closed even if compress throws, so the file handle is not kept open.
            outputStream.close();
        }

        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
