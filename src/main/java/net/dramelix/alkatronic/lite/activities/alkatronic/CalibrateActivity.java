/*
 * Menu screen that routes to the calibration screens: the pump rows A, C and D open
 * CalibratePumpActivity with a "pump" extra naming the pump, and the pH electrode and BNC rows
 * open CalibratePHBNCActivity with a "type" extra of "ph" or "bnc". Whether the BNC row is offered
 * depends on the selected device. onStart fetches that device through APIManager and stores it in
 * mDevice, and reloadView then shows the row only when the device reports isAllowKBNCSettings.
 * Until a fetch succeeds, the row stays hidden.
 */
package net.dramelix.alkatronic.lite.activities.alkatronic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.activities.MainActivity;
import net.dramelix.alkatronic.lite.models.Device;

public class CalibrateActivity extends Activity {

    RelativeLayout mBNCRow;
    private Context mContext;
    /**
     * Last device fetched for MainActivity.sSelectedDeviceId, and null until the first successful
     * fetch. It is kept across stop and start, so a later start shows the previous device's BNC
     * setting until the new fetch returns.
     */
    private Device mDevice = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibrate);

        // View
        mContext = this;
        View pumpARow = findViewById(R.id.pumpARow);
        View pumpCRow = findViewById(R.id.pumpCRow);
        View pumpDRow = findViewById(R.id.pumpDRow);
        View pHElectrodeRow = findViewById(R.id.phElectrodeRow);
        mBNCRow = (RelativeLayout) findViewById(R.id.bncRow);

        // Text
        String pumpText = StringHelper.getSimpleString(mContext, R.string.PUMP);
        final TextView pumpATextView = (TextView) findViewById(R.id.pumpATextView);
        final TextView pumpCTextView = (TextView) findViewById(R.id.pumpCTextView);
        final TextView pumpDTextView = (TextView) findViewById(R.id.pumpDTextView);

        pumpATextView.setText(pumpText + " A");
        pumpCTextView.setText(pumpText + " C");
        pumpDTextView.setText(pumpText + " D");

        // Button
        pumpARow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CalibratePumpActivity.class);
                // The letter must be one that CalibratePumpActivity switches on ("A", "C" or "D")
                // for that pump's value range to apply.
                intent.putExtra("pump", "A");
                mContext.startActivity(intent);
            }
        });

        pumpCRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CalibratePumpActivity.class);
                intent.putExtra("pump", "C");
                mContext.startActivity(intent);
            }
        });

        pumpDRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CalibratePumpActivity.class);
                intent.putExtra("pump", "D");
                mContext.startActivity(intent);
            }
        });

        pHElectrodeRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CalibratePHBNCActivity.class);
                // "ph" and "bnc" are the two values CalibratePHBNCActivity checks for, comparing
                // them without regard to case.
                intent.putExtra("type", "ph");
                mContext.startActivity(intent);
            }
        });

        mBNCRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, CalibratePHBNCActivity.class);
                intent.putExtra("type", "bnc");
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Applied before the fetch so that, while the request is in flight, the row matches the
        // device already held, or is hidden when there is none.
        reloadView();

        // Load Device
        APIManager.getDevice(MainActivity.sSelectedDeviceId, new APIManager.GetDeviceCallback() {
            @Override
            public void success(Device device) {

                mDevice = device;

                // The visibility change is posted with runOnUiThread so it runs on the main
                // thread, whichever thread delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reloadView();
                    }
                });

            }

            @Override
            public void fail() {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        APIManager.addDebugLog("Activity", getLocalClassName() + " onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();

        APIManager.addDebugLog("Activity", getLocalClassName() + " onPause");
    }

    /**
     * Method to reload view
     */
    private void reloadView() {

        // A null device means nothing is loaded yet, so the BNC option is hidden rather than
        // offered without knowing whether the device supports it.
        if (mDevice != null) {
            mBNCRow.setVisibility(mDevice.isAllowKBNCSettings ? View.VISIBLE : View.GONE);
        } else {
            mBNCRow.setVisibility(View.GONE);
        }
    }
}
