/*
 * Shows the daily target, today's dosed volume and the remaining volume of one pump of the
 * selected Dosetronic, and opens its schedule and calibration screens with the same pump id.
 * onResume first draws from the device held in MainActivity.sDosetronicDevice. It then asks
 * APIManager for that device again, stores the reply back into the same static field and redraws
 * on the UI thread. A failed reload leaves the earlier values on screen.
 */
package net.dramelix.alkatronic.lite.activities.dosetronic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.activities.MainActivity;
import net.dramelix.alkatronic.lite.models.DosetronicDevice;
import net.dramelix.alkatronic.lite.models.DosetronicPump;

/**
 * One pump of the selected Dosetronic, given by the "pumpId" extra (1 to 5): its volumes from
 * MainActivity.sDosetronicDevice, and rows to its schedule and its calibration.
 */
public class DosetronicPumpActivity extends Activity {
    private Context mContext;
    /**
     * Stays 0 when the intent has no "pumpId" extra; updateView then finds no pump and shows the
     * placeholder row with the number 0.
     */
    private int mPumpId = 0;

    private TextView mTitleTextView;
    private TextView mDailyTargetTextView;
    private TextView mDosedTodayTextView;
    private TextView mRemainingVolumeTextView;

    //----------------------------------------------------------------------------------------------
    // Activity lifecycles
    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dosetronic_pump);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Kept so the anonymous click listeners below can start activities and updateView can read
        // string resources.
        mContext = this;
        mPumpId = getIntent().getIntExtra("pumpId", 0);

        mTitleTextView = (TextView) findViewById(R.id.titleTextView);
        mDailyTargetTextView = (TextView) findViewById(R.id.dailyTargetTextView);
        mDosedTodayTextView = (TextView) findViewById(R.id.dosedTodayTextView);
        mRemainingVolumeTextView = (TextView) findViewById(R.id.remainingVolumeTextView);
        View scheduleRow = findViewById(R.id.scheduleRow);
        View calibrateRow = findViewById(R.id.calibrateRow);

        //------------------------------------------------------------------------------------------
        // Handle touch event for scheduleRow
        //------------------------------------------------------------------------------------------
        scheduleRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pump id is passed on unchanged, so the schedule screen picks the same entry
                // out of the device's pump array.
                Intent intent = new Intent(mContext, DosetronicPumpScheduleActivity.class);
                intent.putExtra("pumpId", mPumpId);
                mContext.startActivity(intent);
            }
        });

        //------------------------------------------------------------------------------------------
        // Handle touch event for calibrateRow
        //------------------------------------------------------------------------------------------
        calibrateRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same id as above, so calibration works on the pump this screen shows.
                Intent intent = new Intent(mContext, CalibrateDosetronicPumpActivity.class);
                intent.putExtra("pumpId", mPumpId);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        APIManager.addDebugLog("Activity", getLocalClassName() + " onResume");
        // Drawn first from the cached device so the screen is filled before the network reply
        // arrives; a missing device or an out-of-range pump shows dashes.
        this.updateView();

        // The schedule and calibration screens change the pump on the service: load it again.
        APIManager.getDosetronicDevice(MainActivity.sSelectedDosetronicDeviceId, new APIManager.GetDosetronicDeviceCallback() {
            @Override
            public void success(DosetronicDevice dosetronicDevice) {
                // Replacing the shared field also changes what every other screen that reads
                // MainActivity.sDosetronicDevice will see.
                MainActivity.sDosetronicDevice = dosetronicDevice;
                // View changes are posted to the UI thread because the callback may arrive on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateView();
                    }
                });
            }

            // On failure nothing changes, and the values drawn from the cached device stay on
            // screen.
            @Override
            public void fail() {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        APIManager.addDebugLog("Activity", getLocalClassName() + " onPause");
    }

    //----------------------------------------------------------------------------------------------
    // Methods
    //----------------------------------------------------------------------------------------------
    /**
     * Volumes are in hundredths of a millilitre, shown like the dashboard, e.g. 1234 as "12.3ml".
     * Without a loaded device or with a pump id outside 1 to 5 only the numbered name is shown.
     */
    private void updateView() {
        DosetronicPump pump = null;

        // mPumpId is 1-based, so pump 1 is index 0. The check uses the array length, so a device
        // with fewer pumps than the id shows placeholders instead of throwing.
        if (MainActivity.sDosetronicDevice != null && mPumpId >= 1 && mPumpId <= MainActivity.sDosetronicDevice.dosetronicPumps.length) {
            pump = MainActivity.sDosetronicDevice.dosetronicPumps[mPumpId - 1];
        }

        if (pump == null) {
            mTitleTextView.setText(StringHelper.getSimpleString(mContext, R.string.PUMP) + " " + mPumpId);
            mDailyTargetTextView.setText("--");
            mDosedTodayTextView.setText("--");
            mRemainingVolumeTextView.setText("--");
        } else {
            mTitleTextView.setText(pump.getPumpName(mContext));
            // %.1f follows the default locale, so the decimal separator can be a comma. It rounds
            // to one place, e.g. 99 becomes 0.99 and is shown as "1.0ml".
            mDailyTargetTextView.setText(String.format("%.1f", (pump.dailyVolume / 100.0)) + "ml");
            mDosedTodayTextView.setText(String.format("%.1f", (pump.last24HourTotalDoseVolume / 100.0)) + "ml");
            mRemainingVolumeTextView.setText(String.format("%.1f", (pump.remainingVolume / 100.0)) + "ml");
        }
    }
}
