/*
 * Drives the home screen for one selected device, showing either a measuring device (latest
 * reading, a three-day graph, menu rows and system info) or a five-pump dosing device (per-pump
 * dose progress, bottle level, days left and system info). onResume reads the public static
 * selection fields: an empty serial number sends the user to LoginActivity, otherwise the panel
 * for sSelectedDeviceType is shown and its data reloaded through APIManager callbacks. Those
 * callbacks store results in static device fields and mRecords, then repaint on the UI thread
 * through a Handler or runOnUiThread. The graph is drawn only once onWindowFocusChanged has
 * captured a non-zero container size. Export runs as a permission check, a fresh fetch, a CSV
 * written to the app files directory, and a share chooser backed by FileProvider.
 */
package net.dramelix.alkatronic.lite.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.bytecode.opencsv.CSVWriter;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.AlertHelper;
import net.dramelix.alkatronic.lite.Constants;
import net.dramelix.alkatronic.lite.Helper;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.activities.alkatronic.CalibrateActivity;
import net.dramelix.alkatronic.lite.activities.alkatronic.HistoryActivity;
import net.dramelix.alkatronic.lite.activities.alkatronic.SettingsActivity;
import net.dramelix.alkatronic.lite.activities.alkatronic.TestPhElectrodeCalibrationActivity;
import net.dramelix.alkatronic.lite.activities.alkatronic.TestPumpAccuracyActivity;
import net.dramelix.alkatronic.lite.activities.dosetronic.DosetronicActionHistoryActivity;
import net.dramelix.alkatronic.lite.activities.dosetronic.DosetronicPumpActivity;
import net.dramelix.alkatronic.lite.models.Device;
import net.dramelix.alkatronic.lite.models.DosetronicDevice;
import net.dramelix.alkatronic.lite.models.DosetronicPump;
import net.dramelix.alkatronic.lite.models.DosetronicPumpLog;
import net.dramelix.alkatronic.lite.models.Record;

/**
 * Selection state and the last loaded device objects are public static fields, so they outlive any
 * single instance of the activity. The views, the record list used for the graph and the progress
 * dialog belong to the instance.
 */
public class MainActivity extends AppCompatActivity {
    // View variables
    private ImageView mLogoImageView;
    /**
     * A pull gesture reloads whichever device type is selected. Every success and failure path of
     * both reload chains ends in stopLoadingIndicator, which stops the spinner.
     */
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * onResume makes exactly one of these two panels visible and sets the other to GONE, based on
     * sSelectedDeviceType.
     */
    private LinearLayout mAlkatronicView;
    private LinearLayout mDosetronicView;

    /**
     * The three last-measurement fields below are filled by updateLastMeasurement from the newest
     * record, or show "--" when there are no records.
     */
    private TextView mLastMeasureDateTextView;
    private TextView mLastMeasureTimeTextView;
    private TextView mValueTextView;
    /**
     * Container whose single child is replaced by a new GraphCanvasView on every drawGraph call.
     */
    private RelativeLayout mGraphView;
    /**
     * The three menu rows below are hidden on each resume of the measuring panel and shown again
     * only when the loaded device's flags allow them.
     */
    private View mTestPumpAccuracyRow;
    private View mTestPhElectrodeCalibrationRow;
    private View mResetPhProbeCalibrationRow;
    /**
     * Filled by updateView only after both the device and its records have loaded.
     */
    private TextView mAlkatronicLastOnlineTextView;
    private TextView mAlkatronicSerialNumberTextView;
    private TextView mAlkatronicFirmwareVersionTextView;

    /**
     * These per-pump arrays hold five slots indexed 0 to 4. updateDosetronicView writes slot i for
     * dosetronicPumps[i], so the device's pump array must hold no more than five entries.
     */
    private TextView[] mPumpDosedTodayTextViews = new TextView[5];
    private ProgressBar[] mPumpProgressBars = new ProgressBar[5];
    private TextView[] mPumpDailyTargetTextViews = new TextView[5];
    private TextView[] mPumpNameTextViews = new TextView[5];
    private ImageView[] mPumpRemainingVolumeImageViews = new ImageView[5];
    private TextView[] mPumpRemainingVolumeInDayTextViews = new TextView[5];
    private TextView[] mPumpRemainingVolumeInPercentTextViews = new TextView[5];
    /**
     * Shows the linked serial number, or the NA string when it is empty.
     */
    private TextView mLinkedAlkatronicTextView;
    private TextView mDosetronicLastOnlineTextView;
    /**
     * Shows lastAlkatronicAdvTime formatted as a date and time, or "--" when that value is 0 or
     * less.
     */
    private TextView mLastAlkatronicAdvTimeTextView;
    private TextView mDosetronicSerialNumberTextView;
    private TextView mDosetronicFirmwareVersionTextView;

    //----------------------------------------------------------------------------------------------
    private ArrayList<Record> mRecords = new ArrayList<>();
    //----------------------------------------------------------------------------------------------
    private int mGraphViewWidth = 0;
    /**
     * Paired with mGraphViewWidth, this holds the last container size recorded by
     * onWindowFocusChanged. Both stay 0 until layout has happened, and drawGraph is skipped while
     * either is 0. GraphCanvasView reads them for its section height and its horizontal range.
     */
    private int mGraphViewHeight = 0;
    /**
     * Holds this activity itself. It is used as the Context for intents, alerts, string lookups
     * and file access.
     */
    private Context mContext;
    /**
     * No code in this class assigns the selection fields. They are only read to pick which device
     * id to load, which panel to show and which export to run.
     */
    public static int sSelectedDeviceId = 0;
    public static int sSelectedDosetronicDeviceId = 0;
    public static int sSelectedDeviceType = 0; // 1 = alkatronic, 2 = dosetronic
    /**
     * An empty value means no device is selected, and onResume then opens the login screen. The
     * value also prefixes the exported CSV file name.
     */
    public static String sSelectedSerialNumber = "";
    /**
     * Both reference values are copied into each GraphCanvasView when it is built. They seed the
     * graph's value range and place its two reference lines.
     */
    public static int sSelectedDeviceUpperReferenceValue = Constants.DEFAULT_UPPER_REFERENCE_VALUE;
    public static int sSelectedDeviceLowerReferenceValue = Constants.DEFAULT_LOWER_REFERENCE_VALUE;
    /**
     * True between onResume and onPause. onBackPressed acts only while it is set.
     */
    private boolean mIsActive = false;
    /**
     * Identifies the login result in onActivityResult.
     */
    private final int mLoginActivityRequestCode = 1;
    /**
     * Set by the getDevice success callback. updateView reads it without a null check, which holds
     * because updateView is reached only through the records fetch that starts after that
     * callback.
     */
    public static Device sAlkatronicDevice;
    /**
     * Stays null until the first successful dosing-device load. updateDosetronicView returns early
     * while it is null.
     */
    public static DosetronicDevice sDosetronicDevice;
    /**
     * Non-null from the moment the posted creation runs until hideProgressDialog clears it. It is
     * created and cleared only inside runnables posted to the UI thread.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it counts activity starts and stops
     * across the application only while this activity exists.
     */
    private final AlkatronicActivityLifecycleCallbacks mAlkatronicActivityLifecycleCallbacks = new AlkatronicActivityLifecycleCallbacks();

    /**
     * The Handler is built with no looper argument while the activity is constructed on the main
     * thread, so its messages are handled there. The message's what and contents are ignored, and
     * any message triggers updateView.
     */
    private final Handler mUpdateViewHandler = new Handler() {
        public void handleMessage(Message msg) {
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.this.updateView();
                }
            });
        }
    };

    //----------------------------------------------------------------------------------------------
    // Activity lifecycles
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before this activity reaches onStart, so the callbacks also count this
        // activity's own start.
        getApplication().registerActivityLifecycleCallbacks(mAlkatronicActivityLifecycleCallbacks);

        super.onCreate(savedInstanceState);
        // Starts crash reporting with the Crashlytics kit before the layout is inflated.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_home);
        // Locks this screen to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Removes the two stored network keys from the app preferences every time this activity is
        // created. apply() writes the change asynchronously.
        SharedPreferences.Editor editor = getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit();
        editor.remove("networkSSID");
        editor.remove("networkPassword");
        editor.apply();

        //------------------------------------------------------------------------------------------
        // Set Context
        //------------------------------------------------------------------------------------------
        mContext = this;

        //------------------------------------------------------------------------------------------
        // Initialize view
        //------------------------------------------------------------------------------------------
        mLogoImageView = (ImageView)findViewById(R.id.logoImageView);
        // Every view lookup below needs setContentView to have run first; without it findViewById
        // would return null for each id.
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout);
        mAlkatronicView = (LinearLayout)findViewById(R.id.alkatronicView);
        mDosetronicView = (LinearLayout)findViewById(R.id.dosetronicView);

        mLastMeasureDateTextView = (TextView)findViewById(R.id.lastMeasureDateTextView);
        mLastMeasureTimeTextView = (TextView)findViewById(R.id.lastMeasureTimeTextView);
        mValueTextView = (TextView)findViewById(R.id.valueTextView);
        // These row views are only needed to attach click listeners, so they stay local instead of
        // becoming fields.
        View extraMeasurementRow = findViewById(R.id.extraMeasurementRow);
        View showHistoryRow = findViewById(R.id.showHistoryRow);

        mGraphView = (RelativeLayout)findViewById(R.id.graphView);

        View calibrateRow = findViewById(R.id.calibrateRow);
        View settingsRow = findViewById(R.id.settingsRow);
        mTestPumpAccuracyRow = findViewById(R.id.testPumpAccuracyRow);
        mTestPhElectrodeCalibrationRow = findViewById(R.id.testPhElectrodeCalibrationRow);
        mResetPhProbeCalibrationRow = findViewById(R.id.resetPhProbeCalibrationRow);
        View exportAlkatronicRecordRow = findViewById(R.id.exportAlkatronicRecordRow);

        mAlkatronicLastOnlineTextView = (TextView)findViewById(R.id.alkatronicLastOnlineTextView);
        mAlkatronicSerialNumberTextView = (TextView)findViewById(R.id.alkatronicSerialNumberTextView);
        mAlkatronicFirmwareVersionTextView = (TextView)findViewById(R.id.alkatronicFirmwareVersionTextView);

        // The five pump blocks fill the arrays at index pump number minus one.
        mPumpDosedTodayTextViews[0] = (TextView)findViewById(R.id.pump1DosedTodayTextView);
        mPumpProgressBars[0] = (ProgressBar)findViewById(R.id.pump1ProgressBar);
        mPumpDailyTargetTextViews[0] = (TextView)findViewById(R.id.pump1DailyTargetTextView);
        mPumpNameTextViews[0] = (TextView)findViewById(R.id.pump1NameTextView);
        mPumpRemainingVolumeImageViews[0] = (ImageView)findViewById(R.id.pump1RemainingVolumeImageView);
        mPumpRemainingVolumeInDayTextViews[0] = (TextView)findViewById(R.id.pump1RemainingVolumeInDayTextView);
        mPumpRemainingVolumeInPercentTextViews[0] = (TextView)findViewById(R.id.pump1RemainingVolumeInPercentTextView);

        mPumpDosedTodayTextViews[1] = (TextView)findViewById(R.id.pump2DosedTodayTextView);
        mPumpProgressBars[1] = (ProgressBar)findViewById(R.id.pump2ProgressBar);
        mPumpDailyTargetTextViews[1] = (TextView)findViewById(R.id.pump2DailyTargetTextView);
        mPumpNameTextViews[1] = (TextView)findViewById(R.id.pump2NameTextView);
        mPumpRemainingVolumeImageViews[1] = (ImageView)findViewById(R.id.pump2RemainingVolumeImageView);
        mPumpRemainingVolumeInDayTextViews[1] = (TextView)findViewById(R.id.pump2RemainingVolumeInDayTextView);
        mPumpRemainingVolumeInPercentTextViews[1] = (TextView)findViewById(R.id.pump2RemainingVolumeInPercentTextView);

        mPumpDosedTodayTextViews[2] = (TextView)findViewById(R.id.pump3DosedTodayTextView);
        mPumpProgressBars[2] = (ProgressBar)findViewById(R.id.pump3ProgressBar);
        mPumpDailyTargetTextViews[2] = (TextView)findViewById(R.id.pump3DailyTargetTextView);
        mPumpNameTextViews[2] = (TextView)findViewById(R.id.pump3NameTextView);
        mPumpRemainingVolumeImageViews[2] = (ImageView)findViewById(R.id.pump3RemainingVolumeImageView);
        mPumpRemainingVolumeInDayTextViews[2] = (TextView)findViewById(R.id.pump3RemainingVolumeInDayTextView);
        mPumpRemainingVolumeInPercentTextViews[2] = (TextView)findViewById(R.id.pump3RemainingVolumeInPercentTextView);

        mPumpDosedTodayTextViews[3] = (TextView)findViewById(R.id.pump4DosedTodayTextView);
        mPumpProgressBars[3] = (ProgressBar)findViewById(R.id.pump4ProgressBar);
        mPumpDailyTargetTextViews[3] = (TextView)findViewById(R.id.pump4DailyTargetTextView);
        mPumpNameTextViews[3] = (TextView)findViewById(R.id.pump4NameTextView);
        mPumpRemainingVolumeImageViews[3] = (ImageView)findViewById(R.id.pump4RemainingVolumeImageView);
        mPumpRemainingVolumeInDayTextViews[3] = (TextView)findViewById(R.id.pump4RemainingVolumeInDayTextView);
        mPumpRemainingVolumeInPercentTextViews[3] = (TextView)findViewById(R.id.pump4RemainingVolumeInPercentTextView);

        mPumpDosedTodayTextViews[4] = (TextView)findViewById(R.id.pump5DosedTodayTextView);
        mPumpProgressBars[4] = (ProgressBar)findViewById(R.id.pump5ProgressBar);
        mPumpDailyTargetTextViews[4] = (TextView)findViewById(R.id.pump5DailyTargetTextView);
        mPumpNameTextViews[4] = (TextView)findViewById(R.id.pump5NameTextView);
        mPumpRemainingVolumeImageViews[4] = (ImageView)findViewById(R.id.pump5RemainingVolumeImageView);
        mPumpRemainingVolumeInDayTextViews[4] = (TextView)findViewById(R.id.pump5RemainingVolumeInDayTextView);
        mPumpRemainingVolumeInPercentTextViews[4] = (TextView)findViewById(R.id.pump5RemainingVolumeInPercentTextView);

        // Kept local because each row is used only to attach its click listener in the loop
        // further down.
        View[] pumpRows = {
                findViewById(R.id.pump1Row),
                findViewById(R.id.pump2Row),
                findViewById(R.id.pump3Row),
                findViewById(R.id.pump4Row),
                findViewById(R.id.pump5Row)
        };

        View linkedAlkatronicRow = findViewById(R.id.linkedAlkatronicRow);
        mLinkedAlkatronicTextView = (TextView)findViewById(R.id.linkedAlkatronicTextView);
        View actionHistoryRow = findViewById(R.id.actionHistoryRow);
        View exportDosetronicRecordRow = findViewById(R.id.exportDosetronicRecordRow);

        mDosetronicLastOnlineTextView = (TextView)findViewById(R.id.dosetronicLastOnlineTextView);
        mLastAlkatronicAdvTimeTextView = (TextView)findViewById(R.id.lastAlkatronicAdvTimeTextView);
        mDosetronicSerialNumberTextView = (TextView)findViewById(R.id.dosetronicSerialNumberTextView);
        mDosetronicFirmwareVersionTextView = (TextView)findViewById(R.id.dosetronicFirmwareVersionTextView);

        //------------------------------------------------------------------------------------------
        // Prepare API Manager
        //------------------------------------------------------------------------------------------
        APIManager.prepare(mContext);
        // Logged straight after APIManager.prepare, and before any listener or onResume can issue
        // an API call.
        APIManager.addDebugLog("Manufacturer", Build.MANUFACTURER);
        APIManager.addDebugLog("Model", Build.MODEL);
        APIManager.addDebugLog("Android Version", Build.VERSION.RELEASE);
        
        //------------------------------------------------------------------------------------------
        // Initialize SwipeRefreshLayout
        //------------------------------------------------------------------------------------------
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorOrange));
        // Only the two known device types start a reload. For any other value the refresh does
        // nothing.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The type is read at the moment of the pull, not when the listener was attached.
                if (MainActivity.sSelectedDeviceType == Constants.DEVICE_TYPE_ALKATRONIC) {
                    MainActivity.this.reloadAlkatronicData();
                } else if (MainActivity.sSelectedDeviceType == Constants.DEVICE_TYPE_DOSETRONIC) {
                    MainActivity.this.reloadDosetronicData(); 
                }
            }
        });

        //------------------------------------------------------------------------------------------
        // Handle touch event for extraMeasurementRow
        //------------------------------------------------------------------------------------------
        extraMeasurementRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A successful request shows a notice whose text is built from a format string
                // with another string resource inserted. A failed request shows nothing.
                APIManager.extraMeasure(MainActivity.sSelectedDeviceId, new APIManager.ExtraMeasureCallback() {
                    @Override
                    public void success() {
                        // The alert is posted to the UI thread because this callback is not
                        // assumed to run there.
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The format argument is passed as a resource id rather than as
                                // text, and StringHelper.getString resolves it.
                                int[] args = { R.string.ERR__MAKE_SURE_YOUR_DEVICE_IS_ONLINE };
                                String message = StringHelper.getString(
                                        MainActivity.this.mContext,
                                        R.string.MEASUREMENT_WILL_BE_STARTED_SHORTLY_X,
                                        args
                                );
                                AlertHelper.showSingleButtonAlert(MainActivity.this.mContext, null, message, null, null);
                            }
                        });
                    }

                    @Override
                    public void fail() {

                    }
                });

            }
        });

        //------------------------------------------------------------------------------------------
        // Handle touch event for showHistoryRow
        //------------------------------------------------------------------------------------------
        showHistoryRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Activities are started through mContext, which is this activity, so they open on
                // top of the home screen.
                Intent historyIntent = new Intent(MainActivity.this.mContext, HistoryActivity.class);
                MainActivity.this.mContext.startActivity(historyIntent);
            }
        });

        //------------------------------------------------------------------------------------------
        // Handle touch event for calibrateRow
        //------------------------------------------------------------------------------------------
        calibrateRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent calibrateActivityIntent = new Intent(MainActivity.this.mContext, CalibrateActivity.class);
                MainActivity.this.mContext.startActivity(calibrateActivityIntent);
            }
        });

        //------------------------------------------------------------------------------------------
        // Handle touch event for settingsRow
        //------------------------------------------------------------------------------------------
        settingsRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent settingsActivityIntent = new Intent(MainActivity.this.mContext, SettingsActivity.class);
                MainActivity.this.mContext.startActivity(settingsActivityIntent);
            }
        });

        //------------------------------------------------------------------------------------------
        // Handle touch event for testPumpAccuracyRow
        //------------------------------------------------------------------------------------------
        mTestPumpAccuracyRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent testPumpAccuracyActivityIntent = new Intent(MainActivity.this.mContext, TestPumpAccuracyActivity.class);
                MainActivity.this.mContext.startActivity(testPumpAccuracyActivityIntent);
            }
        });

        //------------------------------------------------------------------------------------------
        // Handle touch event for mTestPhElectrodeCalibrationRow
        //------------------------------------------------------------------------------------------
        mTestPhElectrodeCalibrationRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent testPhElectrodeCalibrationActivityIntent = new Intent(MainActivity.this.mContext, TestPhElectrodeCalibrationActivity.class);
                MainActivity.this.mContext.startActivity(testPhElectrodeCalibrationActivityIntent);
            }
        });

        //------------------------------------------------------------------------------------------
        // Handle touch event for resetPhProbeCalibrationRow
        //------------------------------------------------------------------------------------------
        mResetPhProbeCalibrationRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks for confirmation first. The reset request is sent only from the positive
                // button.
                MainActivity.this.showResetPHProbeCalibrationAlert();
            }
        });

        //------------------------------------------------------------------------------------------
        // Handle touch event for exportAlkatronicRecordRow
        //------------------------------------------------------------------------------------------
        exportAlkatronicRecordRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The device type constant doubles as the permission request code, so
                // onRequestPermissionsResult knows which export to resume.
                MainActivity.this.checkPermissionBeforeExport(Constants.DEVICE_TYPE_ALKATRONIC);
            }
        });

        //------------------------------------------------------------------------------------------
        // Initialize pump rows
        //------------------------------------------------------------------------------------------
        for (int i = 0; i < 5; i++) {
            // The pump id is 1-based, so row index 0 opens pump 1. It is a final copy so each
            // listener captures its own value instead of the loop counter.
            final int pumpId = i + 1;

            pumpRows[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent pumpActivityIntent = new Intent(MainActivity.this.mContext, DosetronicPumpActivity.class);
                    // DosetronicPumpActivity receives the pump under the "pumpId" extra.
                    pumpActivityIntent.putExtra("pumpId", pumpId);
                    MainActivity.this.mContext.startActivity(pumpActivityIntent);
                }
            });
        }

        //------------------------------------------------------------------------------------------
        // Handle touch event for linkedAlkatronicRow
        //------------------------------------------------------------------------------------------
        linkedAlkatronicRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Asks for a serial number and links it to the selected dosing device.
                MainActivity.this.showAlkatronicAlert();
            }
        });

        //------------------------------------------------------------------------------------------
        // Handle touch event for actionHistoryRow
        //------------------------------------------------------------------------------------------
        actionHistoryRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent dosetronicActionHistoryIntent = new Intent(MainActivity.this.mContext, DosetronicActionHistoryActivity.class);
                MainActivity.this.mContext.startActivity(dosetronicActionHistoryIntent);
            }
        });

        //------------------------------------------------------------------------------------------
        // Handle touch event for exportDosetronicRecordRow
        //------------------------------------------------------------------------------------------
        exportDosetronicRecordRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Same permission flow as the measuring-device export, keyed by the dosing device
                // type.
                MainActivity.this.checkPermissionBeforeExport(Constants.DEVICE_TYPE_DOSETRONIC);
            }
        });

    }

    @Override
    protected void onStart() {
        // Adds nothing beyond the superclass call.
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before any reload so that a back press during loading still opens the login screen.
        mIsActive = true;
        //------------------------------------------------------------------------------------------
        // Update language
        //------------------------------------------------------------------------------------------
        this.updateLanguage();

        // The screen labels have already been re-applied by updateLanguage at this point, on every
        // resume.
        APIManager.addDebugLog("Activity", this.getLocalClassName() + " onResume");

        //------------------------------------------------------------------------------------------
        // Refresh Frame
        //------------------------------------------------------------------------------------------
        if (MainActivity.sSelectedSerialNumber.isEmpty()) {
            // After login returns, onResume runs again and loads whatever selection has been set
            // by then.
            showLoginView();
        } else {
            if (MainActivity.sSelectedDeviceType == Constants.DEVICE_TYPE_ALKATRONIC) {
                // The logo, the visible panel and the menu rows all switch together with the
                // device type.
                mLogoImageView.setImageDrawable(getResources().getDrawable(R.drawable.nav_bar_alkatronic));
                mAlkatronicView.setVisibility(View.VISIBLE);
                mDosetronicView.setVisibility(View.GONE);

                // Hidden here and shown again by the getDevice success callback only when the
                // device flags allow them. A device whose flags are false therefore never shows
                // these rows.
                mTestPumpAccuracyRow.setVisibility(View.GONE);
                mTestPhElectrodeCalibrationRow.setVisibility(View.GONE);
                mResetPhProbeCalibrationRow.setVisibility(View.GONE);

                // Starts the chain of device fetch, then records fetch, then updateView.
                this.reloadAlkatronicData();
                // Sent on every resume of the measuring panel. Its outcome is ignored on both
                // paths.
                APIManager.goCrazy(MainActivity.sSelectedDeviceId, new APIManager.GoCrazyCallback() {
                    @Override
                    public void success() {

                    }

                    @Override
                    public void fail() {

                    }
                });
            } else if (MainActivity.sSelectedDeviceType == Constants.DEVICE_TYPE_DOSETRONIC) {
                mLogoImageView.setImageDrawable(getResources().getDrawable(R.drawable.nav_bar_dosetronic));
                mAlkatronicView.setVisibility(View.GONE);
                mDosetronicView.setVisibility(View.VISIBLE);

                // A single fetch repaints the pump panel once it succeeds.
                this.reloadDosetronicData();
                // Sent on every resume of the dosing panel. Its outcome is ignored on both paths.
                APIManager.dosetronicGoCrazy(MainActivity.sSelectedDosetronicDeviceId, new APIManager.DosetronicGoCrazyCallback() {
                    @Override
                    public void success() {

                    }

                    @Override
                    public void fail() {

                    }
                });
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag makes back presses do nothing while the activity is not in the
        // foreground.
        mIsActive = false;
        APIManager.addDebugLog("Activity", this.getLocalClassName() + " onPause");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here ends the start and stop counting that began in onCreate.
        getApplication().unregisterActivityLifecycleCallbacks(mAlkatronicActivityLifecycleCallbacks);
        APIManager.addDebugLog("Disconnect()", "MainActivity onDestroy");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event (repeat count 0) is routed to onBackPressed and consumed.
        // Repeats from a held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            this.onBackPressed();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The superclass is not called, so back never finishes this activity; it opens the login
        // screen instead.
        if (mIsActive) {
            showLoginView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK login result carrying isQuitApp set to true closes this activity. Any other
        // result leaves it open, and onResume reloads.
        if (requestCode == mLoginActivityRequestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // getBooleanExtra defaults to false when the extra is absent.
                boolean isQuitApp = data.getBooleanExtra("isQuitApp", false);

                if (isQuitApp) {
                    this.finish();
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Size read from the laid-out container. Before the first layout pass both values are 0.
        int graphViewWidth = mGraphView.getWidth();
        int graphViewHeight = mGraphView.getHeight();

        // Redraws only when both dimensions differ from the stored ones. For example, a stored 0×0
        // and a measured 1080×600 are stored and drawn. A later focus change with the same size
        // skips the redraw. If only one dimension changed, nothing is stored.
        if ((mGraphViewWidth != graphViewWidth) &&
            (mGraphViewHeight != graphViewHeight)) {
            mGraphViewWidth = graphViewWidth;
            mGraphViewHeight = graphViewHeight;

            // Guards against a size change that is still zero, such as a collapsed container.
            if ((mGraphViewWidth > 0) && (mGraphViewHeight > 0)) {
                drawGraph();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the two device type codes used by checkPermissionBeforeExport are handled here.
        if ((requestCode == Constants.DEVICE_TYPE_ALKATRONIC) || (requestCode == Constants.DEVICE_TYPE_DOSETRONIC)) {
            // An empty result array, as when the request is cancelled, counts as denied. Only the
            // first permission in the request, read storage, decides the outcome.
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                exportDeviceData(requestCode);
            } else {
                AlertHelper.showErrorAlert(mContext, R.string.ERR__UNABLE_TO_WRITE_FILE_TO_THE_STORAGE);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------
    private void showLoginView() {
        // Started for a result so that onActivityResult can see whether login asked to quit.
        Intent intent = new Intent(this, LoginActivity.class);
        startActivityForResult(intent, mLoginActivityRequestCode);
    }

    /**
     * Repaints the measuring panel from mRecords and sAlkatronicDevice. It is reached only through
     * the Handler after records load.
     */
    private void updateView() {
        this.updateLastMeasurement();

        // Before layout the size is 0, and onWindowFocusChanged draws later instead.
        if ((mGraphViewWidth > 0) && (mGraphViewHeight > 0)) {
            drawGraph();
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // lastOnline is treated as seconds and multiplied by 1000 for Date's milliseconds. A value
        // of 0 or less shows "--".
        if (sAlkatronicDevice.lastOnline > 0) {
            String date = simpleDateFormat.format(new Date(sAlkatronicDevice.lastOnline * 1000));
            mAlkatronicLastOnlineTextView.setText(date);
        } else {
            mAlkatronicLastOnlineTextView.setText("--");
        }

        mAlkatronicSerialNumberTextView.setText(sAlkatronicDevice.serialNumber);
        mAlkatronicFirmwareVersionTextView.setText(sAlkatronicDevice.firmwareVersion);
    }

    /**
     * Posts to the UI thread, so any callback thread can call it. It acts only when the spinner is
     * actually refreshing, which covers reloads started from onResume without a pull.
     */
    private void stopLoadingIndicator() {
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mSwipeRefreshLayout.isRefreshing()) {
                    mSwipeRefreshLayout.setRefreshing(false); 
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // Reload methods
    //----------------------------------------------------------------------------------------------
    private void reloadAlkatronicData() {
        // Get Alkatronic device data
        APIManager.getDevice(MainActivity.sSelectedDeviceId, new APIManager.GetDeviceCallback() {
            // The device is stored first, then rows are updated on the UI thread, then records are
            // fetched. The records fetch therefore always starts after sAlkatronicDevice is set.
            @Override
            public void success(final Device device) {

                MainActivity.sAlkatronicDevice = device;
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // These flags can only turn rows on. onResume has already hidden them, so
                        // a stale visible row from a previous device is not possible.
                        if (device.isAllowMtestPhtestRefillSettings) {
                            mTestPumpAccuracyRow.setVisibility(View.VISIBLE);
                            mTestPhElectrodeCalibrationRow.setVisibility(View.VISIBLE);
                        }

                        if (device.isAllowResetPhProbeCalibrationSettings) {
                            mResetPhProbeCalibrationRow.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // Get 7 days records
                MainActivity.this.getAlkatronicRecords();
            }

            @Override
            public void fail() {
                // On failure the chain stops here, so no records fetch and no updateView happen.
                MainActivity.this.stopLoadingIndicator();
            }
        });
    }

    /**
     * Fetches recent records into mRecords, then posts a repaint through mUpdateViewHandler.
     */
    private void getAlkatronicRecords() {
        // Requests seven days of records. The graph later keeps only the ones inside its three-day
        // window.
        APIManager.getRecords(MainActivity.sSelectedDeviceId, 7, new APIManager.GetRecordsCallback() {
            @Override
            public void success(final ArrayList<Record> records) {
                // Replaces the list reference. Earlier graph views keep the old list, and the next
                // drawGraph uses this one.
                MainActivity.this.mRecords = records;
                // Redraw UI
                mUpdateViewHandler.sendEmptyMessage(0);

                // The spinner stops right after the repaint message is posted, without waiting for
                // the repaint to run.
                MainActivity.this.stopLoadingIndicator();
            }

            @Override
            public void fail() {
                MainActivity.this.stopLoadingIndicator();
            }
        });
    }

    /**
     * Loads the dosing device into sDosetronicDevice and repaints its panel.
     */
    private void reloadDosetronicData() {
        APIManager.getDosetronicDevice(
                MainActivity.sSelectedDosetronicDeviceId,
                new APIManager.GetDosetronicDeviceCallback() {
                    @Override
                    public void success(DosetronicDevice dosetronicDevice) {
                        // Assigned on the callback thread before the repaint is posted, so the UI
                        // runnable reads the new device.
                        MainActivity.sDosetronicDevice = dosetronicDevice;

                        // The spinner stops before the view is updated.
                        MainActivity.this.stopLoadingIndicator();

                        // Redraw UI
                        MainActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Also reached after linking a serial number, where it repaints
                                // the panel from the locally modified device.
                                MainActivity.this.updateDosetronicView();
                            }
                        });
                    }

                    @Override
                    public void fail() {
                        MainActivity.this.stopLoadingIndicator();
                    }
                }
        );

    }

    /**
     * Fills each pump slot from sDosetronicDevice, then the linked serial number and the two
     * timestamps. Volumes are treated as hundredths of a millilitre throughout.
     */
    private void updateDosetronicView() {
        // Nothing has loaded yet, so the panel keeps its current content.
        if (MainActivity.sDosetronicDevice == null) return;

        for (int i = 0; i < MainActivity.sDosetronicDevice.dosetronicPumps.length; i++) {
            DosetronicPump dosetronicPump = MainActivity.sDosetronicDevice.dosetronicPumps[i];
            String pumpName = dosetronicPump.getPumpName(this.mContext);
            // Both values start at -1 and keep it when the daily or maximum volume is 0 or less.
            // The text then shows "-1" and "(-1 %)".
            double mlLeftInDay = -1;
            int pumpRemainingVolumePercentage = -1;
            int last24HourTotalDoseVolume = dosetronicPump.last24HourTotalDoseVolume;
            int dailyVolume = dosetronicPump.dailyVolume;
            int maxVolume = dosetronicPump.maxVolume;
            int remainingVolume = dosetronicPump.remainingVolume;
            String progressBarColor;

            //--------------------------------------------------------------------------------------
            // Calculate
            //--------------------------------------------------------------------------------------
            if (dailyVolume > 0) {
                // Remaining volume divided by the daily volume gives the days left. For example
                // 5000 / 1200 ≈ 4.17, shown later as 4.
                mlLeftInDay = remainingVolume / (double)dailyVolume;
            }

            if (maxVolume > 0) {
                // Rounded down: 4550 of 50000 gives 9.1, so 9. That value is at or below 10, so
                // this pump is drawn red.
                pumpRemainingVolumePercentage = (int)Math.floor((remainingVolume / (double)maxVolume) * 100);
            }

            // The threshold is inclusive at 10 percent, and the -1 sentinel is also shown red.
            progressBarColor = (pumpRemainingVolumePercentage <= 10) ? Constants.COLOR_RED : Constants.COLOR_AQUAMARINE;

            mPumpNameTextViews[i].setText(pumpName);
            // Hundredths of a millilitre are converted for display: 1234 becomes "12.3ml".
            // String.format uses the default locale, so the decimal separator can be a comma.
            mPumpDosedTodayTextViews[i].setText(String.format("%.1f", (last24HourTotalDoseVolume / 100.0)) + "ml");
            // The bar runs 0 to 100 as a percentage of the daily target.
            mPumpProgressBars[i].setMax(100);
            mPumpProgressBars[i].setProgressTintList(ColorStateList.valueOf(Color.parseColor(progressBarColor)));
            // Share of the daily target as a whole percent: 600 dosed of 1200 gives 50. The
            // division is floating point, so a zero dailyVolume gives Infinity or NaN instead of
            // an exception; the casts turn these into Integer.MAX_VALUE or 0, and ProgressBar
            // clamps to 0..100.
            mPumpProgressBars[i].setProgress((int)Math.floor((last24HourTotalDoseVolume * 100.0) / dailyVolume));
            mPumpDailyTargetTextViews[i].setText(String.format("%.1f", (dailyVolume / 100.0)) + "ml");

            // The tens digit of the percentage picks the bottle image: 47 gives 4 and
            // icon_bottle_40, and 100 gives 10. A percentage of -1 gives floor(-0.1) = -1, which
            // lands in the default branch.
            int imageVersion = (int)Math.floor(pumpRemainingVolumePercentage / 10.0);
            // Every branch overwrites this starting value.
            int resId = R.drawable.icon_bottle_100;
            switch (imageVersion) {
                case 0: {
                    resId = R.drawable.icon_bottle_0;
                    break;
                }
                case 1: {
                    resId = R.drawable.icon_bottle_10;
                    break;
                }
                case 2: {
                    resId = R.drawable.icon_bottle_20;
                    break;
                }
                case 3: {
                    resId = R.drawable.icon_bottle_30;
                    break;
                }
                case 4: {
                    resId = R.drawable.icon_bottle_40;
                    break;
                }
                case 5: {
                    resId = R.drawable.icon_bottle_50;
                    break;
                }
                case 6: {
                    resId = R.drawable.icon_bottle_60;
                    break;
                }
                case 7: {
                    resId = R.drawable.icon_bottle_70;
                    break;
                }
                case 8: {
                    resId = R.drawable.icon_bottle_80;
                    break;
                }
                case 9: {
                    resId = R.drawable.icon_bottle_90;
                    break;
                }
                case 10: {
                    resId = R.drawable.icon_bottle_100;
                    break;
                }
                default: {
                    // Above 100 % shows a full bottle, below 0 % an empty one
                    resId = (imageVersion > 10) ? R.drawable.icon_bottle_100 : R.drawable.icon_bottle_0;
                    break;
                }
            }
            mPumpRemainingVolumeImageViews[i].setImageDrawable(this.getResources().getDrawable(resId));
            // The bottle is tinted with the same red or aquamarine as the progress bar.
            mPumpRemainingVolumeImageViews[i].setColorFilter(Color.parseColor(progressBarColor));
            // The days left are rounded down to a whole number and converted to text by
            // concatenating with an empty string.
            mPumpRemainingVolumeInDayTextViews[i].setText(((int)Math.floor(mlLeftInDay)) + "");
            mPumpRemainingVolumeInPercentTextViews[i].setText("(" + pumpRemainingVolumePercentage + " %)");
        }

        // An empty linked serial number shows the NA string.
        if (MainActivity.sDosetronicDevice.alkatronicSerialNumber.isEmpty()) {
            mLinkedAlkatronicTextView.setText(R.string.NA);
        } else {
            mLinkedAlkatronicTextView.setText(MainActivity.sDosetronicDevice.alkatronicSerialNumber);
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Both timestamps are treated as seconds, and a value of 0 or less shows "--".
        if (MainActivity.sDosetronicDevice.lastOnline > 0) {
            String date = simpleDateFormat.format(new Date(MainActivity.sDosetronicDevice.lastOnline * 1000));
            mDosetronicLastOnlineTextView.setText(date);
        } else {
            mDosetronicLastOnlineTextView.setText("--");
        }

        if (MainActivity.sDosetronicDevice.lastAlkatronicAdvTime > 0) {
            String date = simpleDateFormat.format(new Date(MainActivity.sDosetronicDevice.lastAlkatronicAdvTime * 1000));
            mLastAlkatronicAdvTimeTextView.setText(date);
        } else {
            mLastAlkatronicAdvTimeTextView.setText("--");
        }

        // Serial number and firmware come straight from the loaded device.
        mDosetronicSerialNumberTextView.setText(MainActivity.sDosetronicDevice.serialNumber);
        mDosetronicFirmwareVersionTextView.setText(MainActivity.sDosetronicDevice.firmwareVersion);

    }

    //----------------------------------------------------------------------------------------------
    // Graph methods
    //----------------------------------------------------------------------------------------------
    private void drawGraph() {
        // Clears the previous graph so the container holds only one GraphCanvasView.
        if (mGraphView.getChildCount() > 0) {
            mGraphView.removeAllViews();
        }

        // Each call builds a new view over the current mRecords list, using the current static
        // reference values.
        GraphCanvasView graphCanvasView = new GraphCanvasView(this, mRecords);
        Bitmap bitmap = Bitmap.createBitmap(mGraphViewWidth, mGraphViewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        graphCanvasView.draw(canvas);
        // The layout params fix the view to the recorded container size, so its onSizeChanged
        // receives these dimensions before it is drawn on screen.
        graphCanvasView.setLayoutParams(new RelativeLayout.LayoutParams(mGraphViewWidth, mGraphViewHeight));
        mGraphView.addView(graphCanvasView);
    }

    //----------------------------------------------------------------------------------------------
    // Get last measurement from the records
    //----------------------------------------------------------------------------------------------
    private void updateLastMeasurement() {
        // Other info
        String date = "--";
        // With no records, all three fields show "--".
        String time = "--";
        String value = "--";

        // The last list element is taken as the latest measurement.
        if (mRecords.size() > 0) {
            Record record = mRecords.get(mRecords.size() - 1);
            date = new SimpleDateFormat("yyyy-MM-dd").format(record.time);
            time = new SimpleDateFormat("HH:mm").format(record.time);
            // khValue is in hundredths: 812 is shown as "8.12", and the decimal separator follows
            // the default locale.
            value = String.format("%.2f", (record.khValue / 100.0));
        }

        mLastMeasureDateTextView.setText(date);
        mLastMeasureTimeTextView.setText(time);
        mValueTextView.setText(value);
    }

    /**
     * Runs the export for the given device type, first requesting storage permission when needed.
     */
    private void checkPermissionBeforeExport(int deviceType) {
        // Runtime permissions exist from API 23 (M). Below that level the export runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String[] permissions = {
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };

            // When Helper.hasPermissions reports false, the system request is made and the export
            // resumes in onRequestPermissionsResult, with deviceType passed back as the request
            // code.
            if (!Helper.hasPermissions(mContext, permissions)) {
                ActivityCompat.requestPermissions(this, permissions, deviceType);
            } else {
                this.exportDeviceData(deviceType);
            }
        } else {
            this.exportDeviceData(deviceType);
        }
    }

    private void exportDeviceData(int deviceType) {
        // Any value other than the two device types does nothing.
        switch (deviceType) {
            case Constants.DEVICE_TYPE_ALKATRONIC: {
                this.downloadAlkatronicDoseRecord();
                break;
            }
            case Constants.DEVICE_TYPE_DOSETRONIC: {
                this.downloadDosetronicDoseRecord();
                break;
            }
        }
    }

    /**
     * Fetches the records again, independent of mRecords, and then exports them.
     */
    private void downloadAlkatronicDoseRecord() {
        String message = StringHelper.getSimpleString(mContext, R.string.LOADING) + "...";
        // The dialog is shown before the fetch and hidden on both callback paths before the next
        // step.
        this.showProgressDialog(message);

        // Uses the same seven-day span as the screen's reload.
        APIManager.getRecords(
                MainActivity.sSelectedDeviceId,
                7, new APIManager.GetRecordsCallback() {
                    @Override
                    public void success(final ArrayList<Record> records) {
                        MainActivity.this.hideProgressDialog();
                        // Called directly from the callback, on whichever thread the callback
                        // uses.
                        MainActivity.this.exportAlkatronicData(records);
                    }

                    @Override
                    public void fail() {
                        MainActivity.this.hideProgressDialog();
                        // On failure the error alert is posted to the UI thread.
                        MainActivity.this.showExportError();
                    }
                }
        );
    }

    /**
     * Writes the records as CSV to the app's internal files directory and opens a share chooser
     * for the file.
     */
    private void exportAlkatronicData(ArrayList<Record> records) {
        // Both device types write to the same file name built from the selected serial number. A
        // later export replaces the earlier file.
        String fileName = MainActivity.sSelectedSerialNumber + "_records.csv"; 
        File dir = mContext.getFilesDir();
        File file = new File(dir, fileName);
        // Helper.getAlkatronicExportData turns the records into the rows that writeAll writes.
        ArrayList data = Helper.getAlkatronicExportData(records);

        try {
            CSVWriter csvWriter = null;

            // Both branches open the FileWriter without append, so an existing file is truncated
            // either way.
            if (file.exists() && !file.isDirectory()) {
                FileWriter fileWriter = new FileWriter(file.getAbsoluteFile(), false);
                csvWriter = new CSVWriter(fileWriter);
            } else {
                csvWriter = new CSVWriter(new FileWriter(file.getAbsoluteFile()));
            }

            csvWriter.writeAll(data);
            // Closing flushes the writer, so the file is complete before its URI is handed to
            // another app.
            csvWriter.close();

            // The authority passed is the package name, so a FileProvider with that authority must
            // be declared and must cover the files directory. Otherwise getUriForFile throws
            // IllegalArgumentException.
            Uri contentUri = FileProvider.getUriForFile(
                    mContext,
                    mContext.getApplicationContext().getPackageName(),
                    file
            );

            Intent intent = new Intent(Intent.ACTION_SEND);
            // Grants the receiving app read access to the content URI.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Marks the attachment as text for apps offered in the chooser.
            intent.setType("text/*");
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(intent, StringHelper.getSimpleString(mContext, R.string.EXPORT_RECORDS)));
        } catch (IOException e) {
            e.printStackTrace();
            AlertHelper.showErrorAlert(mContext, R.string.ERR__UNABLE_TO_EXPORT_DATA);
        }
    }

    /**
     * Same flow as the measuring-device export, using the dosing device's dose logs.
     */
    private void downloadDosetronicDoseRecord() {
        String message = StringHelper.getSimpleString(mContext, R.string.LOADING) + "...";
        this.showProgressDialog(message);

        APIManager.downloadDosetronicDoseRecords(
                MainActivity.sSelectedDosetronicDeviceId,
                new APIManager.DownloadDosetronicDoseRecordsCallback() {
                    @Override
                    public void success(DosetronicPumpLog[] logs) {
                        MainActivity.this.hideProgressDialog();
                        // The logs come from their own download call, not from the screen's loaded
                        // data.
                        MainActivity.this.exportDosetronicData(logs);
                    }

                    @Override
                    public void fail() {
                        MainActivity.this.hideProgressDialog();
                        MainActivity.this.showExportError();
                    }
                }
        );
    }

    /**
     * Writes the dose logs as CSV in the same way as the records export, to the same file name.
     */
    private void exportDosetronicData(DosetronicPumpLog[] logs) {
        String fileName = MainActivity.sSelectedSerialNumber + "_records.csv"; 
        File dir = mContext.getFilesDir();
        File file = new File(dir, fileName);
        // Helper.getDosetronicExportData turns the logs into the rows that writeAll writes.
        ArrayList data = Helper.getDosetronicExportData(logs);

        try {
            CSVWriter csvWriter = null;

            // Both branches truncate an existing file.
            if (file.exists() && !file.isDirectory()) {
                FileWriter fileWriter = new FileWriter(file.getAbsoluteFile(), false);
                csvWriter = new CSVWriter(fileWriter);
            } else {
                csvWriter = new CSVWriter(new FileWriter(file.getAbsoluteFile()));
            }

            csvWriter.writeAll(data);
            // Closing flushes the writer before the file is shared.
            csvWriter.close();

            // Needs the same FileProvider authority as the records export.
            Uri contentUri = FileProvider.getUriForFile(
                    mContext,
                    mContext.getApplicationContext().getPackageName(),
                    file
            );

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("text/*");
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            startActivity(Intent.createChooser(intent, StringHelper.getSimpleString(mContext, R.string.EXPORT_RECORDS)));
        } catch (IOException e) {
            e.printStackTrace();
            AlertHelper.showErrorAlert(mContext, R.string.ERR__UNABLE_TO_EXPORT_DATA);
        }
    }

    /**
     * Confirmation dialog whose positive button sends the pH probe calibration reset.
     */
    private void showResetPHProbeCalibrationAlert() {
        AlertHelper.showDoubleButtonAlert(
            mContext,
            R.string.RESET_PH_ELECTRODE_CALIBRATION,
            R.string.ALERT__ARE_YOU_SURE,
            R.string.ACTION__OK,
            -1,
            new AlertHelper.DoubleButtonAlertListener() {
                public void positiveHandler () {
                    MainActivity.this.resetPHProbeCalibration();
                }
                // Cancelling does nothing.
                public void negativeHandler () {

                }
            }
        );
    }

    /**
     * Prompts for a plain-text serial number, not a number-only field, with no initial value.
     */
    private void showAlkatronicAlert() {
        String title = StringHelper.getSimpleString(mContext, R.string.ALERT__LINK_ALKATRONIC);
        String message = StringHelper.getString(mContext, R.string.ERR__PLEASE_ENTER_X, new int[] {R.string.SERIAL_NUMBER});
        String buttonLabel = null;
        int inputType = InputType.TYPE_CLASS_TEXT;
        boolean isNumberOnly = false;
        String hint = StringHelper.getSimpleString(mContext, R.string.SERIAL_NUMBER);
        String initialValue = null;

        AlertHelper.showSingleFieldAlert(mContext, title, message, buttonLabel, inputType, isNumberOnly, hint, initialValue, new AlertHelper.SingleFieldAlertListener() {
            @Override
            public void handler(final String alkatronicSerialNumber) {
                // The entered text is passed on unchanged to applyDosetronicSettings.
                applyDosetronicSettings(alkatronicSerialNumber);
            }
        });
    }

    /**
     * Shows a completion alert. A null message falls back to the saved-changes text.
     */
    private void showCompletedAlert(String message) {
        String title = StringHelper.getSimpleString(mContext, R.string.COMPLETED);

        if (message == null) {
            message = StringHelper.getSimpleString(mContext, R.string.THE_CHANGES_HAVE_BEEN_SAVED);
        }

        AlertHelper.showSingleButtonAlert(mContext, title, message, null, null);
    }

    // Alkatronic
    private void resetPHProbeCalibration() {
        // Sends the setting key "reset-ph-probe-calibration" with the value "1". Success shows the
        // completion alert on the UI thread, and failure shows nothing.
        APIManager.updateAlkatronicSettings(MainActivity.sSelectedDeviceId, "reset-ph-probe-calibration", "1", new APIManager.UpdateAlkatronicSettingsCallback() {
            @Override
            public void success() {
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showCompletedAlert(null);
                    }
                });
            }

            @Override
            public void fail() {

            }
        });
    }

    // Dosetronic
    private void applyDosetronicSettings(final String alkatronicSerialNumber) {
        // Sends the serial number to link. Failure leaves the local device unchanged and shows
        // nothing.
        APIManager.applyDosetronicSettings(MainActivity.sSelectedDosetronicDeviceId, alkatronicSerialNumber, new APIManager.ApplyDosetronicSettingsCallback() {
            @Override
            public void success() {
                // The local model is changed only after the server accepts, and the panel is then
                // repainted without a refetch.
                sDosetronicDevice.alkatronicSerialNumber = alkatronicSerialNumber;

                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDosetronicView();
                    }
                });
            }

            @Override
            public void fail() {

            }
        });
    }

    /**
     * Re-sets every static label from string resources on each resume, so the labels follow the
     * current resource configuration.
     */
    private void updateLanguage() {
        // Alkatronic
        ((TextView)findViewById(R.id.lastMeasureTextView)).setText(R.string.LAST_MEASURE);
        ((TextView)findViewById(R.id.extraMeasurementTextView)).setText(R.string.EXTRA_MEASUREMENT);
        ((TextView)findViewById(R.id.extraMeasurementStartTextView)).setText(R.string.ACTION__START);
        ((TextView)findViewById(R.id.overviewGraphHistoryTextView)).setText(R.string.OVERVIEW_GRAPH_HISTORY);
        ((TextView)findViewById(R.id.showTableHistoryTextView)).setText(R.string.SHOW_TABLE_HISTORY);

        ((TextView)findViewById(R.id.alkatronicMenuTextView)).setText(R.string.MENU);

        ((TextView)findViewById(R.id.calibrateTextView)).setText(R.string.CALIBRATE);
        ((TextView)findViewById(R.id.settingsTextView)).setText(R.string.SETTINGS);
        ((TextView)findViewById(R.id.testPumpAccuracyTextView)).setText(R.string.PRIME_TEST_PUMP_ACCURACY);
        ((TextView)findViewById(R.id.testPhElectrodeCalibrationTextView)).setText(R.string.TEST_PH_ELECTRODE_CALIBRATION);
        ((TextView)findViewById(R.id.resetPhProbeCalibrationTextView)).setText(R.string.RESET_PH_ELECTRODE_CALIBRATION);
        ((TextView)findViewById(R.id.exportAlkatronicRecordTextView)).setText(R.string.EXPORT_DATA);

        ((TextView)findViewById(R.id.alkatronicSystemTextView)).setText(R.string.SYSTEM);
        ((TextView)findViewById(R.id.alkatronicLastOnlineTitleTextView)).setText(R.string.LAST_ONLINE);
        ((TextView)findViewById(R.id.alkatronicSerialNumberTitleTextView)).setText(R.string.SERIAL_NUMBER);
        ((TextView)findViewById(R.id.alkatronicFirmwareVersionTitleTextView)).setText(R.string.FIRMWARE_VERSION);

        // Dosetronic
        ((TextView)findViewById(R.id.pumpsTextView)).setText(R.string.PUMPS);
        ((TextView)findViewById(R.id.pump1DosedTodayTitleTextView)).setText(R.string.DOSED_TODAY);
        ((TextView)findViewById(R.id.pump2DosedTodayTitleTextView)).setText(R.string.DOSED_TODAY);
        ((TextView)findViewById(R.id.pump3DosedTodayTitleTextView)).setText(R.string.DOSED_TODAY);
        ((TextView)findViewById(R.id.pump4DosedTodayTitleTextView)).setText(R.string.DOSED_TODAY);
        ((TextView)findViewById(R.id.pump5DosedTodayTitleTextView)).setText(R.string.DOSED_TODAY);
        ((TextView)findViewById(R.id.pump1DailyTargetTitleTextView)).setText(R.string.DAILY_TARGET);
        ((TextView)findViewById(R.id.pump2DailyTargetTitleTextView)).setText(R.string.DAILY_TARGET);
        ((TextView)findViewById(R.id.pump3DailyTargetTitleTextView)).setText(R.string.DAILY_TARGET);
        ((TextView)findViewById(R.id.pump4DailyTargetTitleTextView)).setText(R.string.DAILY_TARGET);
        ((TextView)findViewById(R.id.pump5DailyTargetTitleTextView)).setText(R.string.DAILY_TARGET);
        ((TextView)findViewById(R.id.pump1DaysLeftTextView)).setText(R.string.DAYS_LEFT);
        ((TextView)findViewById(R.id.pump2DaysLeftTextView)).setText(R.string.DAYS_LEFT);
        ((TextView)findViewById(R.id.pump3DaysLeftTextView)).setText(R.string.DAYS_LEFT);
        ((TextView)findViewById(R.id.pump4DaysLeftTextView)).setText(R.string.DAYS_LEFT);
        ((TextView)findViewById(R.id.pump5DaysLeftTextView)).setText(R.string.DAYS_LEFT);

        ((TextView)findViewById(R.id.dosetronicMenuTextView)).setText(R.string.MENU);

        ((TextView)findViewById(R.id.linkedAlkatronicTitleTextView)).setText(R.string.LINKED_ALKATRONIC);
        ((TextView)findViewById(R.id.actionHistoryTextView)).setText(R.string.ACTION_HISTORY);
        ((TextView)findViewById(R.id.exportDosetronicRecordTextView)).setText(R.string.EXPORT_DATA);

        ((TextView)findViewById(R.id.dosetronicSystemTextView)).setText(R.string.SYSTEM);
        ((TextView)findViewById(R.id.dosetronicLastOnlineTitleTextView)).setText(R.string.LAST_ONLINE);
        ((TextView)findViewById(R.id.lastAlkatronicAdvTimeTitleTextView)).setText(R.string.LAST_ADVERTISE_TIME);
        ((TextView)findViewById(R.id.dosetronicSerialNumberTitleTextView)).setText(R.string.SERIAL_NUMBER);
        ((TextView)findViewById(R.id.dosetronicFirmwareVersionTitleTextView)).setText(R.string.FIRMWARE_VERSION);
    }

    /**
     * The first call creates and shows the dialog on the UI thread. A later call while one exists
     * re-shows it after 2 s, on the UI thread, if it has not been hidden meanwhile.
     */
    private void showProgressDialog(final String message) {
        // The check runs on the caller's thread, while the assignment happens later inside the
        // posted runnable.
        if (mProgressDialog == null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Stays null until the UI thread runs this runnable.
                    mProgressDialog = new ProgressDialog(mContext);
                    mProgressDialog.setMessage(message);
                    mProgressDialog.show();
                }
            });
        } else {
            // Each call in this branch creates a new Timer and its own thread.
            final Timer timer = new Timer();
            // The timer fires once, 2000 ms later.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // One run only: the timer's thread ends with it.
                    timer.cancel();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the re-show when hideProgressDialog has cleared the dialog
                            // within the 2 s delay.
                            if (mProgressDialog != null) {
                                // Cancelling before show re-displays the dialog with the new
                                // message.
                                mProgressDialog.cancel();
                                mProgressDialog.setMessage(message);
                                mProgressDialog.show();
                            }
                        }
                    });
                }
            }, 2000);
        }
    }

    /**
     * Posted to the UI thread, so it runs after any creation that was posted earlier.
     */
    private void hideProgressDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                    // Clearing the field makes the next showProgressDialog create a fresh dialog.
                    mProgressDialog = null;
                }
            }
        });
    }

    /**
     * The API calls back on its own thread; the alert is shown on the UI thread.
     */
    private void showExportError() {
        // Shows the export failure alert on the UI thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertHelper.showErrorAlert(
                        MainActivity.this.mContext,
                        R.string.ERR__UNABLE_TO_EXPORT_DATA
                );
            }
        });
    }

    //----------------------------------------------------------------------------------------------
    // Alkatronic Activity Lifecycle
    //----------------------------------------------------------------------------------------------
    public static class AlkatronicActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Counts started activities across the whole application. It goes up on each start and
         * down on each stop, so 0 means no activity is in the started state.
         */
        private int mActivityStartedCount = 0;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            // Includes every activity in the app, not only this one.
            mActivityStartedCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // The stop that matches an earlier start lowers the count.
            mActivityStartedCount--;

            // Reaching 0 means no app activity is in the started state, and this is logged as a
            // disconnect event.
            if (mActivityStartedCount == 0) {
                APIManager.addDebugLog("Disconnect()", "onActivityStopped");
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    //----------------------------------------------------------------------------------------------
    // Graph Canvas View
    //----------------------------------------------------------------------------------------------
    public class GraphCanvasView extends View {
        /**
         * Both dimensions stay -1 until onSizeChanged runs. onDraw uses them for the day column
         * width and the x-axis label row.
         */
        private int mWidth = -1;
        private int mHeight = -1;
        /**
         * Holds the same list object the activity passed in; the assignment copies the reference,
         * not the records.
         */
        private ArrayList<Record> mRecords = new ArrayList<>();
        /**
         * Rebuilt on each onDraw from mRecords.
         */
        private ArrayList<Record> mValidRecords = new ArrayList<>();
        /**
         * Both defaults are overwritten in the constructor by the selected device's reference
         * values.
         */
        private int mLowerKHValue = Constants.DEFAULT_LOWER_REFERENCE_VALUE;
        private int mUpperKHValue = Constants.DEFAULT_UPPER_REFERENCE_VALUE;

        public GraphCanvasView(Context context, ArrayList<Record> records) {
            super(context);
            // Later changes to the activity's list through the same object are seen at the next
            // draw.
            mRecords = records;
            mLowerKHValue = MainActivity.sSelectedDeviceLowerReferenceValue;
            mUpperKHValue = MainActivity.sSelectedDeviceUpperReferenceValue;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            // These sizes come from the layout params set in drawGraph.
            mWidth = w;
            mHeight = h;
            super.onSizeChanged(w, h, oldW, oldH);
        }

        /**
         * Draws the y labels, three horizontal reference lines, four day labels at day boundaries,
         * and the records as connected coloured dots inside a three-day window ending at the next
         * midnight.
         */
        @Override
        public void onDraw(Canvas canvas) {
            // Variables
            int paddingTop = 0;
            // The paddings, text size and text gap are fixed pixel values, not scaled for screen
            // density.
            int paddingLeft = 70;
            int paddingRight = 40;
            int paddingBottom = 60;
            int textSize = 24;
            int textSpace = 8;
            // Cleared first so repeated draws do not accumulate records.
            mValidRecords.clear();
            ArrayList<Point> points = new ArrayList<Point>();
            // Starts as the current time and falls back to it if parsing fails.
            Date referenceDateTime = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
            // Formats today's date and appends "000000", which parses back as local midnight
            // today.
            String dateTimeString = simpleDateFormat.format(referenceDateTime) + "000000";
            simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

            try {
                referenceDateTime = simpleDateFormat.parse(dateTimeString);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // One day in milliseconds, 86,400,000, treated as fixed length.
            long days = 24 * 60 * 60 * 1000;
            // End of the window is the next midnight.
            long endTime = referenceDateTime.getTime() + days;
            // With today's midnight M, the window runs from M minus 2 days to M plus 1 day: the
            // day before yesterday, yesterday and today.
            long beginTime = endTime - (days * 3);

            // Filter out invalid records
            for (int i = 0; i < mRecords.size(); i++) {
                Record record = mRecords.get(i);
                long time = record.time.getTime();

                // Both ends are inclusive, and hidden records are dropped.
                if (((time >= beginTime) && (time <= endTime)) &&
                    (record.isHidden == false)
                ) {
                    mValidRecords.add(record);
                }
            }

            // Calculate ranges
            int lowestKh = mLowerKHValue;
            // The range is seeded with both reference values so the reference lines always fall
            // inside it.
            int highestKh = mUpperKHValue;

            for (int i = 0; i < mValidRecords.size(); i++) {
                Record record = mValidRecords.get(i);
                lowestKh = Math.min(lowestKh, record.khValue);
                highestKh = Math.max(highestKh, record.khValue);
            }

            // The range is padded by 50 on each side and snapped outward to multiples of 50, with
            // the bottom clamped at 0. For example, lowest 650 and highest 1000 give 600 →
            // rangeFrom 600 and 1050 → rangeTo 1050, so diff is 450.
            int lowestKhPlusMinus = lowestKh - 50;
            int first = (int)Math.floor(Math.max(lowestKhPlusMinus, 0) / 50.0);

            int highestKhPlusMinus = highestKh + 50;
            int second = (int)Math.ceil(highestKhPlusMinus / 50.0);

            int rangeFrom = first * 50;
            int rangeTo = second * 50;
            int diff = rangeTo - rangeFrom;
            // A span above 500 uses steps of 100, above 200 steps of 50, otherwise steps of 25.
            // The span of 450 gets 50.
            int intervalToUse = 25;

            if (diff > 500) {
                intervalToUse = 100;
            } else if (diff > 200) {
                intervalToUse = 50;
            }

            // With steps of 100, a span ending in 50, such as 650, gets 50 more so it becomes 700.
            // Integer division then yields 7 whole sections instead of 6.
            if ((intervalToUse == 100) && ((diff % 100) == 50)) {
                rangeTo += 50; 
            }

            diff = rangeTo - rangeFrom;

            // 450 / 50 gives 9 sections.
            int numberOfSections = diff / intervalToUse;
            // Uses the activity's recorded height. For example (600 − 0 − 60) / 9 = 60 px per
            // section.
            float sectionHeight = (MainActivity.this.mGraphViewHeight - paddingTop - paddingBottom) / (float)numberOfSections;

            // Draw left y axis labels
            float yLowerRef = 0;
            float yUpperRef = 0;

            if (numberOfSections >= 1) {
                Paint textPaint = new Paint();
                textPaint.setColor(Color.WHITE);
                textPaint.setTextAlign(Paint.Align.LEFT);
                textPaint.setTextSize(textSize);

                // Labels go from top to bottom. i = 1 shows rangeTo minus one step (1000 →
                // "10.00"), and the last shows rangeFrom (600 → "6.00"). Each baseline sits
                // textSpace below its grid line.
                for (int i = 1; i <= numberOfSections; i++) {
                    int labelValue = rangeTo - (i * intervalToUse);
                    String label = String.format("%.2f", (labelValue / 100.0));
                    float x = 0;
                    float y = textSpace + (i * sectionHeight) + paddingTop;
                    canvas.drawText(label, x, y, textPaint);

                    // Removing textSpace gives the grid line's y, i × sectionHeight + paddingTop.
                    y = y - textSpace;

                    if (i == 1) {
                        // The top of the plot is one section above the first label's line. With 60
                        // px sections this is 0.
                        yUpperRef = y - sectionHeight;
                    } else if (i == numberOfSections) {
                        // The bottom of the plot is the last label's line, 540 in the example.
                        yLowerRef = y;
                    }
                }
            } else {
                // Nothing else is drawn without any section
                return;
            }

            // Pixel height of the whole value range, 540 in the example.
            float yRange = yLowerRef - yUpperRef; 
            // Reference values become offsets from rangeFrom, such as 900 − 600 = 300.
            float lowerKhValue = mLowerKHValue - rangeFrom;
            float upperKhValue = mUpperKHValue - rangeFrom;
            float khValueRange = rangeTo - rangeFrom;

            // Each of the three days gets a third of the view width minus 60 and the right
            // padding. A width of 1080 gives (1080 − 60 − 40) / 3 ≈ 326.7.
            float dayColumnWidth = (mWidth - 60 - paddingRight) / (float)3.0;
            // Uses the activity's recorded width rather than mWidth.
            float xRange = MainActivity.this.mGraphViewWidth - 60 - paddingRight;

            // Draw reference lines
            Paint referenceLinePaint = new Paint();
            referenceLinePaint.setColor(Color.WHITE);
            referenceLinePaint.setStrokeWidth(4);

            // Maps a value offset to y measured up from the bottom line. For example 300 / 450 ×
            // 540 = 360, so y = 540 − 360 = 180.
            float upperKhValueYPosition = yLowerRef - ((upperKhValue / khValueRange) * yRange);
            float lowerKhValueYPosition = yLowerRef - ((lowerKhValue / khValueRange) * yRange);
            float drawStartX = paddingLeft;
            // Lines run from x = 70 across xRange, to 1050 in the example.
            float drawEndX = paddingLeft + xRange;
            canvas.drawLine(drawStartX, upperKhValueYPosition, drawEndX, upperKhValueYPosition, referenceLinePaint);
            canvas.drawLine(drawStartX, lowerKhValueYPosition, drawEndX, lowerKhValueYPosition, referenceLinePaint);
            // The third line marks the bottom of the plot at rangeFrom.
            canvas.drawLine(drawStartX, yLowerRef, drawEndX, yLowerRef, referenceLinePaint);

            // Day labels are drawn 40 px below this line.
            float lowestY = mHeight - paddingBottom;

            // Draw bottom x axis labels
            float dateWidth = dayColumnWidth;
            String dateFormat = "dd/MM";
            // Four labels, i = 0 to 3, mark the boundaries of the three days.
            int numberOfDays = 3;
            long beginTimestamp = 0;
            float beginX = 0;
            long endTimestamp = 0;
            float endX = 0;
            SimpleDateFormat textSimpleDateFormat = new SimpleDateFormat(dateFormat);
            Paint textPaint = new Paint();
            textPaint.setColor(Color.WHITE);
            textPaint.setTextAlign(Paint.Align.LEFT);
            // Set text size
            textPaint.setTextSize(textSize);
            // The first and last labels also record the x positions and timestamps that map record
            // times to x.
            for (int i = 0; i <= numberOfDays; i++) {
                // Calculate the time of the label
                long time = beginTime + (i * days);
                // Convert it to a date string
                Calendar calendar = Calendar.getInstance(); 
                calendar.setTimeInMillis(time);
                String labelValue = textSimpleDateFormat.format(calendar.getTime());
                float x = (i * dateWidth);
                float y = lowestY;

                // Each label starts 32 px to the left of its boundary, offset by the left padding.
                canvas.drawText(labelValue, paddingLeft + (x - 32), y + 40, textPaint);
                if (i == 0) {
                    beginX = x;
                    beginTimestamp = time;
                } else if (i == numberOfDays) {
                    endX = x;
                    endTimestamp = time;
                }
            }

            // Draw dots
            float xRangeBetweenBeginAndEnd = endX - beginX;

            // Produces one point per valid record, in record order.
            for (int i = 0; i < mValidRecords.size(); i++) {
                Record record = mValidRecords.get(i);
                long time = record.time.getTime();
                Point point = new Point();
                // valueFraction is the value's share of the y range, timeFraction the time's share
                // of the three-day window. Both are 0 to 1 for records inside the window.
                float valueFraction = (record.khValue - rangeFrom) / (float)diff;
                // A record 1.5 days after the window start gives 0.5.
                float timeFraction = (time - beginTimestamp) / (float)(endTimestamp - beginTimestamp);
                // The time share is scaled across the day columns and shifted 60 px right. For
                // example 0.5 × 980 + 0 + 60 = 550.
                point.x = Math.round((timeFraction * xRangeBetweenBeginAndEnd) + beginX + 60); 
                // A value of 800 gives (800 − 600) / 450 ≈ 0.444, so y ≈ 540 − 240 = 300.
                point.y = Math.round(yLowerRef - (valueFraction * yRange));
                points.add(point);
            }

            // Consecutive points are joined in list order with the same 4-pixel white paint used
            // for the reference lines.
            if (points.size() >= 2) {
                for (int i = 0; i < points.size() - 1; i++) { 
                    Point point1 = points.get(i);
                    Point point2 = points.get(i + 1);
                    canvas.drawLine(point1.x, point1.y, point2.x, point2.y, referenceLinePaint);
                }
            }

            Paint dotPaint = new Paint();
            Paint dotHaloPaint = new Paint();
            for (int i = 0; i < points.size(); i++) {
                Point point = points.get(i);
                // Points and valid records share indexes because each valid record added exactly
                // one point.
                Record record = mValidRecords.get(i);

                // Indicator values 2 to 5 each pick a solid dot colour with a half-transparent
                // halo. Any other value gives a white dot with an invisible halo.
                switch (record.indicatorValue) {
                    case 2: {
                        dotPaint.setColor(Color.BLACK);
                        dotHaloPaint.setColor(Color.argb(128, 0, 0, 0));
                        break;
                    }
                    case 3: {
                        dotPaint.setColor(Color.rgb(74, 144, 226));
                        dotHaloPaint.setColor(Color.argb(128, 74, 144, 226));
                        break;
                    }
                    case 4: {
                        dotPaint.setColor(Color.rgb(208, 2, 27));
                        dotHaloPaint.setColor(Color.argb(128, 208, 2, 27));
                        break;
                    }
                    case 5: {
                        dotPaint.setColor(Color.rgb(123, 76, 153));
                        dotHaloPaint.setColor(Color.argb(128, 123, 76, 153));
                        break;
                    }
                    default: {
                        dotPaint.setColor(Color.WHITE);
                        dotHaloPaint.setColor(Color.argb(0, 0, 0, 0));
                        break;
                    }
                }

                // The halo has radius 20 and is centred at (x − 2.5, y − 3.5). The dot drawn next
                // has radius 12, centred at (x − 2, y − 2), on top of the halo.
                canvas.drawCircle(point.x - 10 + 7.5F, point.y - 10 + 6.5F, 20, dotHaloPaint);
                canvas.drawCircle(point.x - 6 + 4, point.y - 6 + 4, 12, dotPaint);
            }
        }
    }

    //----------------------------------------------------------------------------------------------
    // Point Model
    //----------------------------------------------------------------------------------------------
    public class Point {
        /**
         * The fields are floats but receive rounded pixel positions from onDraw. Point is an inner
         * class, so each instance is bound to an activity instance.
         */
        public float x = 0;
        public float y = 0;
    }
}
