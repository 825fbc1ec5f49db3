// Stand-in for the Android support library's android.support.v7.app.AppCompatActivity
// (com.android.support:appcompat-v7), which no registry we reach serves. The app uses it only as
// the base class of its activities and calls no member of its own, so it is a plain Activity.
package android.support.v7.app;

import android.app.Activity;

/**
 * Base class for the app's activities; everything it offers comes from {@link Activity}.
 */
public class AppCompatActivity extends Activity {
}
