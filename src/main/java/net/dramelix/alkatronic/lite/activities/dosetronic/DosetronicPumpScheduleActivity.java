/*
 * Lets the user view, add, edit, delete, generate and proportionally rescale the dosing schedule
 * of one pump, then send it to the server. onCreate wires every button and list gesture, then
 * fetchSchedules loads the stored entries into mSchedules, the one list that every dialog handler
 * edits and that the adapter displays. After each change the code calls reloadView, either
 * directly or through the UI thread. reloadView shows the generator form while the list is empty,
 * and the list with its bottom controls otherwise. Volumes are integers in hundredths of the
 * displayed millilitre value, and every entry gets the pump's fixed minute, so entries differ only
 * by hour. saveSchedule sends the whole list and closes the screen on success.
 */
package net.dramelix.alkatronic.lite.activities.dosetronic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.dramelix.alkatronic.lite.APIManager;
import net.dramelix.alkatronic.lite.AlertHelper;
import net.dramelix.alkatronic.lite.Helper;
import net.dramelix.alkatronic.lite.R;
import net.dramelix.alkatronic.lite.StringHelper;
import net.dramelix.alkatronic.lite.activities.MainActivity;
import net.dramelix.alkatronic.lite.activities.dosetronic.adapters.DosetronicPumpScheduleAdapter;
import net.dramelix.alkatronic.lite.models.DosetronicPumpSchedule;

public class DosetronicPumpScheduleActivity extends Activity {
	private Context mContext;
	/**
	 * Pump number from the launching intent. It labels the title, selects the server records and
	 * picks the fixed minute through Helper.getMinuteForPump.
	 */
	private int mPumpId = 0;
	/**
	 * Working list passed to the adapter; changes made here appear on screen once reloadView calls
	 * notifyDataSetChanged.
	 */
	private ArrayList<DosetronicPumpSchedule> mSchedules = new ArrayList<DosetronicPumpSchedule>();
	private LinearLayout mGenerateScheduleView;
	private ListView mListView;
	private LinearLayout mBottomButtonView, mBottomTextView;
	/**
	 * Generator inputs: the daily volume in hundredths (10000 shows as 100.00 ml), the doses per
	 * day (limited to divisors of 24), and the hour of the first dose (0-23).
	 */
	private int mDailyDoseVolume = 10000, mNumberOfDose = 4, mScheduleStartHour = 2;
	TextView mDailyDoseVolumeTextView, mNumberOfDoseTextView, mStartHourTextView;
	/**
	 * Epoch seconds of the last deletion that did not trigger the delete-all offer; 0 means no
	 * deletion is pending.
	 */
	private long mLastDeleteRecordTimestamp = 0;
	/**
	 * Set when the user answers No to the delete-all offer and never reset, so the offer is not
	 * shown again for this activity instance.
	 */
	private boolean mIsDisabledDeleteAllAlert = false;
	private DosetronicPumpScheduleAdapter mScheduleAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dosetronic_pump_schedule);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mContext = this;

		Bundle extras = getIntent().getExtras();
		// Falls back to pump 0 when no pumpId extra is given.
		mPumpId = extras.getInt("pumpId", 0);

		TextView titleTextView = (TextView) findViewById(R.id.titleTextView);
		titleTextView.setText(StringHelper.getSimpleString(mContext, R.string.PUMP) + " " + mPumpId);

		TextView addButton = (TextView) findViewById(R.id.addButton);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An index of -1 makes showScheduleAlert add a new entry instead of editing one.
				showScheduleAlert(-1);
			}
		});

		mGenerateScheduleView = (LinearLayout) findViewById(R.id.generateScheduleView);
		RelativeLayout dailyDoseVolumeRow = (RelativeLayout) findViewById(R.id.dailyDoseVolumeRow);
		mDailyDoseVolumeTextView = (TextView) findViewById(R.id.dailyDoseVolumeTextView);
		RelativeLayout numberOfDoseRow = (RelativeLayout) findViewById(R.id.numberOfDoseRow);
		mNumberOfDoseTextView = (TextView) findViewById(R.id.numberOfDoseTextView);
		RelativeLayout startHourRow = (RelativeLayout) findViewById(R.id.startHourRow);
		mStartHourTextView = (TextView) findViewById(R.id.startHourTextView);
		Button generateScheduleButton = (Button) findViewById(R.id.generateScheduleButton);
		Button saveWithoutScheduleButton = (Button) findViewById(R.id.saveWithoutScheduleButton);

		dailyDoseVolumeRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDailyDoseVolumeAlert();
			}
		});
		numberOfDoseRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showNumberOfDoseAlert();
			}
		});
		startHourRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showScheduleStartHourAlert();
			}
		});

		generateScheduleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				generateSchedule();
			}
		});
		saveWithoutScheduleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends whatever the list holds, so while the generator form is showing the saved
				// schedule is empty.
				saveSchedule();
			}
		});

		mListView = (ListView) findViewById(R.id.listView);
		mBottomButtonView = (LinearLayout) findViewById(R.id.bottomButtonView);
		mBottomTextView = (LinearLayout) findViewById(R.id.bottomTextView);
		Button manualOverallAdjustmentButton = (Button) findViewById(R.id.manualOverallAdjustmentButton);
		Button saveButton = (Button) findViewById(R.id.saveButton);

		mScheduleAdapter = new DosetronicPumpScheduleAdapter(this, mSchedules);
		mListView.setAdapter(mScheduleAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				// The tapped position is used directly as the index into mSchedules.
				showScheduleAlert(index);
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
				showDeleteScheduleAlert(index);
				// Returning true consumes the long press, so no ordinary item click follows it.
				return true;
			}
		});
		manualOverallAdjustmentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showManualOverallAdjustmentAlert();
			}
		});
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSchedule();
			}
		});

		// Entries arrive asynchronously and are appended; until then the list is empty.
		fetchSchedules();
	}

	@Override
	protected void onStart() {
		super.onStart();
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
	 * Opens a two-field dialog for hour and volume; an index of -1 adds an entry, and any index of
	 * 0 or more edits that entry. The volume is typed with up to two decimals and stored times
	 * 100, so "12,5" becomes "12.5" and then 1250. Each add or edit sets adjustedVolume equal to
	 * the new volume, which discards any earlier overall adjustment.
	 */
	private void showScheduleAlert(final int index) {
		final boolean isEdit = index >= 0;

		String title = StringHelper.getSimpleString(mContext, isEdit ? R.string.EDIT_RECORD : R.string.ADD_RECORD);
		String message = StringHelper.getSimpleString(mContext, R.string.ERR__DOSE_VOLUME_UP_TO_2_DECIMAL_PLACES);

		final AlertHelper.Field[] fields = new AlertHelper.Field[]{
				new AlertHelper.Field(InputType.TYPE_CLASS_NUMBER, false, StringHelper.getSimpleString(mContext, R.string.HOUR), (isEdit ? String.valueOf(mSchedules.get(index).hour) : null)), // 0
				new AlertHelper.Field(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, false, StringHelper.getSimpleString(mContext, R.string.DOSE_VOLUME), (isEdit ? String.format("%.2f", (double) mSchedules.get(index).volume / 100) : null), isEdit, isEdit) // 1
		};
		AlertHelper.showMultipleFieldsAlert(mContext, title, message, null, fields, new AlertHelper.MultipleFieldsAlertListener() {
			@Override
			public void handler(String[] input) {
				try {
					// Input is processed only when the dialog returns exactly one value per field.
					if (input.length == fields.length) {
						int hour = Helper.getMultipliedInteger(input[0], 1);
						String volumeText = input[1].replaceAll(",", ".");
						if (hour >= 0 && hour <= 23) {

							// Rejects a third decimal, such as 1.234, because storage keeps only
							// hundredths.
							if (Helper.getDecimalPlaces(volumeText) > 2) {
								showErrorAlertOnUiThread(R.string.ERR__DOSE_VOLUME_UP_TO_2_DECIMAL_PLACES);
								return;
							}

							int volume = Helper.getMultipliedInteger(volumeText, 100);

							if (isEdit) {
								// When the hour is unchanged only the volume changes, so no clash
								// check or re-sort is needed; the entry would otherwise find
								// itself in timeIsExist.
								if (hour == mSchedules.get(index).hour) {
									mSchedules.get(index).volume = volume;
									mSchedules.get(index).adjustedVolume = volume; // (re.) set adjustedVolume to volume.
									reloadViewInUiThread();
								} else if (timeIsExist(hour, getMinuteForThisPump())) {
									showErrorAlertOnUiThread(R.string.ERR__RECORD_EXIST_ALREADY);
								} else {
									mSchedules.get(index).hour = hour;
									mSchedules.get(index).volume = volume;
									mSchedules.get(index).adjustedVolume = volume; // (re.) set adjustedVolume to volume.
									// sortSchedules also posts the view reload.
									sortSchedules();
								}
							} else {
								if (timeIsExist(hour, getMinuteForThisPump())) {
									showErrorAlertOnUiThread(R.string.ERR__RECORD_EXIST_ALREADY);
								} else {
									DosetronicPumpSchedule schedule = new DosetronicPumpSchedule();
									schedule.hour = hour;
									schedule.minute = getMinuteForThisPump();
									schedule.volume = volume;
									schedule.adjustedVolume = volume; // just set adjustedVolume to volume.
									mSchedules.add(schedule);
									sortSchedules();
								}
							}
						} else {
							showErrorAlertOnUiThread(R.string.ERR__HOUR_MUST_BE_0_TO_23);
						}
					}
				} catch (NumberFormatException e) {
					showErrorAlertOnUiThread(R.string.ERR__ENTER_A_VALID_VALUE);
				}
			}
		});
	}

	/**
	 * Removes the entry at index after confirmation. Removing the last remaining entry clears the
	 * pending timestamp. Otherwise, a second deletion within 10 seconds of the stored one offers
	 * to clear everything. Example: a deletion at t=100 stores 100, and a deletion at t=105 gives
	 * 5 < 10 and shows the offer. The stored 100 is kept, so a further deletion by t=109 shows the
	 * offer again.
	 */
	private void showDeleteScheduleAlert(final int index) {
		AlertHelper.showDoubleButtonAlert(mContext, -1, R.string.ALERT__DELETE_RECORD, R.string.ACTION__OK, -1, new AlertHelper.DoubleButtonAlertListener() {
			@Override
			public void positiveHandler() {
				if (mSchedules.size() == 1) {
					mSchedules.remove(index);
					reloadViewInUiThread();
					mLastDeleteRecordTimestamp = 0;
				} else {
					mSchedules.remove(index);
					reloadViewInUiThread();

					// two deletions within 10 seconds offer to delete all schedules
					long currentTimestamp = System.currentTimeMillis() / 1000;
					if (!mIsDisabledDeleteAllAlert && mLastDeleteRecordTimestamp > 0 && currentTimestamp - mLastDeleteRecordTimestamp < 10) {
						showDeleteAllAlertOnUiThread();
					} else {
						mLastDeleteRecordTimestamp = currentTimestamp;
					}
				}
			}

			@Override
			public void negativeHandler() {

			}
		});
	}

	/**
	 * Edits the generator's daily volume. Commas become dots, at most two decimals are accepted,
	 * and the value is stored times 100, so 75.5 becomes 7550. The field is pre-filled with the
	 * current value, such as 100.00.
	 */
	private void showDailyDoseVolumeAlert() {
		String title = StringHelper.getSimpleString(mContext, R.string.ALERT__DAILY_DOSE_VOLUME);
		String message = String.format("%s (%s)",
				StringHelper.getSimpleString(mContext, R.string.ALERT__HOW_MUCH_DO_YOU_WANT_TO_DOSE_PER_DAY),
				StringHelper.getSimpleString(mContext, R.string.ALERT__UP_TO_2_DECIMAL_PLACES));
		String hint = StringHelper.getSimpleString(mContext, R.string.VOLUME);

		AlertHelper.showSingleFieldAlert(mContext, title, message, null, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, false, hint, String.format("%.2f", (double) mDailyDoseVolume / 100), new AlertHelper.SingleFieldAlertListener() {
			@Override
			public void handler(String text) {
				try {
					text = text.replaceAll(",", ".");
					if (Helper.getDecimalPlaces(text) > 2) {
						showErrorAlertOnUiThread(R.string.ERR__ENTER_A_VALID_VALUE);
					} else {
						int volume = Helper.getMultipliedInteger(text, 100);
						mDailyDoseVolume = volume;
						reloadViewInUiThread();
					}
				} catch (NumberFormatException e) {
					showErrorAlertOnUiThread(R.string.ERR__ENTER_A_VALID_VALUE);
				}
			}
		});
	}

	/**
	 * Edits how many doses the generator creates per day; the current count is pre-filled.
	 */
	private void showNumberOfDoseAlert() {
		String title = StringHelper.getSimpleString(mContext, R.string.ALERT__NUMBER_OF_DOSE);
		String message = StringHelper.getSimpleString(mContext, R.string.ALERT__HOW_MANY_TIME_DO_YOU_WANT_TO_DOSE_PER_DAY) + " (1,2,3,4,6,8,12,24)";

		AlertHelper.showSingleFieldAlert(mContext, title, message, null, InputType.TYPE_CLASS_NUMBER, false, null, String.valueOf(mNumberOfDose), new AlertHelper.SingleFieldAlertListener() {
			@Override
			public void handler(String text) {
				try {
					// Empty or non-numeric input is refused as invalid. The 1-24 check gives a
					// range message, and the inner check keeps only divisors of 24, which
					// generateSchedule relies on.
					int number = Integer.parseInt(text);

					if (number >= 1 && number <= 24) {
						// With a divisor of 24, the gap of 24 / n hours in generateSchedule is
						// exact, and n doses span the day without repeating an hour.
						if (number == 1 || number == 2 || number == 3 || number == 4 || number == 6 || number == 8 || number == 12 || number == 24) {
							mNumberOfDose = number;
							reloadViewInUiThread();
						} else {
							showErrorAlertOnUiThread(R.string.ERR__ENTER_A_VALID_VALUE);
						}
					} else {
						showErrorAlertOnUiThread(StringHelper.getString(mContext, R.string.ERR__NUMBER_OF_DOSE_MUST_BE_X_TO_X, new String[]{"1", "24"}));
					}
				} catch (NumberFormatException e) {
					showErrorAlertOnUiThread(R.string.ERR__ENTER_A_VALID_VALUE);
				}
			}
		});
	}

	/**
	 * Asks whether to delete all entries. Yes empties the list, so reloadView brings back the
	 * generator form, and clears the timestamp. No switches the offer off for this activity.
	 */
	private void showDeleteAllAlertOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertHelper.showDoubleButtonAlert(mContext,
						R.string.ALERT__DELETE_SCHEDULE,
						R.string.ALERT__CONFIRM_DELETE_ALL_SCHEDULES,
						R.string.ACTION__YES,
						R.string.ACTION__NO,
						new AlertHelper.DoubleButtonAlertListener() {
							@Override
							public void positiveHandler() {
								mSchedules.clear();
								reloadViewInUiThread();
								mLastDeleteRecordTimestamp = 0;
							}

							@Override
							public void negativeHandler() {
								mIsDisabledDeleteAllAlert = true;
							}
						});
			}
		});
	}

	/**
	 * Edits the hour of the first generated dose; values outside 0-23 are refused with their own
	 * message.
	 */
	private void showScheduleStartHourAlert() {
		String title = StringHelper.getSimpleString(mContext, R.string.START_HOUR);
		String message = StringHelper.getSimpleString(mContext, R.string.PLEASE_ENTER_START_HOUR) + " (0 - 23):";
		String hint = StringHelper.getSimpleString(mContext, R.string.HOUR);

		AlertHelper.showSingleFieldAlert(mContext, title, message, null, InputType.TYPE_CLASS_NUMBER, false, hint, String.valueOf(mScheduleStartHour), new AlertHelper.SingleFieldAlertListener() {
			@Override
			public void handler(String text) {
				try {
					int hour = Helper.getMultipliedInteger(text, 1);
					if (hour >= 0 && hour <= 23) {
						mScheduleStartHour = hour;
						reloadViewInUiThread();
					} else {
						showErrorAlertOnUiThread(R.string.START_HOUR_MUST_BE_0_TO_23);
					}
				} catch (NumberFormatException e) {
					showErrorAlertOnUiThread(R.string.ERR__ENTER_A_VALID_VALUE);
				}
			}
		});
	}

	/**
	 * Rescales every entry by a signed percentage, applied to adjustedVolume. The result is
	 * written to both volume and adjustedVolume, so repeated adjustments compound.
	 */
	private void showManualOverallAdjustmentAlert() {
		String title = StringHelper.getSimpleString(mContext, R.string.MANUAL_OVERALL_ADJUSTMENT);
		String message = String.format(
				"%s (%s)",
				StringHelper.getSimpleString(mContext, R.string.ALERT__HOW_WOULD_YOU_LIKE_TO_CHANGE_THE_OVERALL_DOSE_VOLUME),
				StringHelper.getSimpleString(mContext, R.string.ALERT__10_MEANS_ADD_10_TO_DOSE_VOLUME)
		);

		AlertHelper.showSingleFieldAlert(mContext, title, message, InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, null, new AlertHelper.SingleFieldAlertListener() {
			@Override
			public void handler(String text) {
				try {
					// Empty or non-numeric text is refused as invalid. The
					// lower bound of -100 keeps the multiplier at 0 or above, and there is no upper
					// bound.
					int percentage = Integer.parseInt(text);
					if (percentage == 0) {
						showErrorAlertOnUiThread(R.string.ERR__PERCENTAGE_MUST_NOT_BE_0);
					} else if (percentage < -100) {
						showErrorAlertOnUiThread(R.string.ERR__ENTER_A_VALID_VALUE);
					} else {
						for (int i = 0; i < mSchedules.size(); i++) {
							int adjustedVolume = mSchedules.get(i).adjustedVolume;
							// An entry whose adjustedVolume is 0 or negative is scaled from its
							// volume instead.
							if (adjustedVolume <= 0) {
								adjustedVolume = mSchedules.get(i).volume;
							}

							// scale by the percentage and round down to a multiple of 10
							int volume = (int) (adjustedVolume * ((double) percentage / 100 + 1) / 10) * 10;
							mSchedules.get(i).volume = volume;
							mSchedules.get(i).adjustedVolume = volume;
						}
						reloadViewInUiThread();
					}
				} catch (NumberFormatException e) {
					showErrorAlertOnUiThread(R.string.ERR__ENTER_A_VALID_VALUE);
				}
			}
		});
	}

	/**
	 * Requests this pump's entries for the device selected in
	 * MainActivity.sSelectedDosetronicDeviceId. Entries are appended to mSchedules without
	 * clearing it first. A failure only shows the server error alert.
	 */
	private void fetchSchedules() {
		APIManager.getDosetronicPumpSchedules(MainActivity.sSelectedDosetronicDeviceId, mPumpId, new APIManager.GetDosetronicPumpSchedulesCallback() {
			@Override
			public void success(final DosetronicPumpSchedule[] schedules) {
				// Server callbacks may run off the UI thread, so the list the adapter shows changes,
				// and the view is reloaded, in one step on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for (int i = 0; i < schedules.length; i++) {
							schedules[i].minute = Helper.getMinuteForPump(mPumpId); // the minute is fixed per pump
							mSchedules.add(schedules[i]);
						}
						reloadView();
					}
				});
			}

			@Override
			public void fail() {
				showServerErrorAlertOnUiThread();
			}
		});
	}

	/**
	 * Copies the list into an array in its current order and sends it as the pump's full schedule.
	 * On success the activity finishes. On failure an error is shown and the edits stay on screen,
	 * so the user can retry.
	 */
	private void saveSchedule() {
		DosetronicPumpSchedule[] schedules = new DosetronicPumpSchedule[mSchedules.size()];
		for (int i = 0; i < mSchedules.size(); i++) {
			schedules[i] = mSchedules.get(i);
		}

		APIManager.setDosetronicPumpSchedules(MainActivity.sSelectedDosetronicDeviceId, mPumpId, schedules, new APIManager.SetDosetronicPumpSchedulesCallback() {
			@Override
			public void success() {
				finish();
			}

			@Override
			public void fail() {
				showServerErrorAlertOnUiThread();
			}
		});
	}

	/**
	 * Lets code that may run off the UI thread, such as dialog and server callbacks, refresh the
	 * views safely.
	 */
	private void reloadViewInUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				reloadView();
			}
		});
	}

	/**
	 * Chooses between the generator form and the list from the list size alone, and refreshes the
	 * generator labels only while the list is empty. The adapter is notified in both cases.
	 */
	private void reloadView() {
		if (mSchedules.size() == 0) {
			mGenerateScheduleView.setVisibility(View.VISIBLE);
			mListView.setVisibility(View.GONE);
			mBottomButtonView.setVisibility(View.GONE);
			mBottomTextView.setVisibility(View.GONE);
			// 10000 hundredths shows as "100.00 ml".
			mDailyDoseVolumeTextView.setText(String.format("%.2f", (double) mDailyDoseVolume / 100) + " ml");
			mNumberOfDoseTextView.setText(mNumberOfDose + " " + StringHelper.getSimpleString(mContext, R.string.TIME));
			mStartHourTextView.setText("" + mScheduleStartHour);
		} else {
			mGenerateScheduleView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			mBottomButtonView.setVisibility(View.VISIBLE);
			mBottomTextView.setVisibility(View.VISIBLE);
		}

		mScheduleAdapter.notifyDataSetChanged();
	}

	/**
	 * Appends mNumberOfDose evenly spaced entries starting at mScheduleStartHour, each with an
	 * equal share of the daily volume.
	 */
	private void generateSchedule() {
		// The daily volume is first cut to tenths and then split, so each dose is a multiple of 10
		// hundredths and the remainder is dropped. Example: 10000 with 3 doses gives 1000 / 3 =
		// 333, so each dose is 3330, for a total of 9990. With the defaults of 10000 and 4 doses,
		// each dose is 2500.
		int dailyDoseVolume = (int) Math.floor((double) mDailyDoseVolume / 10);
		int volume = (int) Math.floor((double) dailyDoseVolume / mNumberOfDose);
		int hourGap = 24 / mNumberOfDose;

		for (int i = 0; i < mNumberOfDose; i++) {
			DosetronicPumpSchedule schedule = new DosetronicPumpSchedule();
			// Wraps past midnight. Example: start hour 22 with 4 doses gives 22, 4, 10 and 16,
			// which sortSchedules then orders as 4, 10, 16 and 22.
			schedule.hour = (mScheduleStartHour + hourGap * i) % 24;
			schedule.minute = getMinuteForThisPump();
			schedule.volume = schedule.adjustedVolume = volume * 10;
			mSchedules.add(schedule);
		}
		// sortSchedules posts a reload, and the direct reloadView call below updates the views
		// immediately, because this method runs from a click.
		sortSchedules();
		reloadView();
	}

	/**
	 * Linear scan for an entry with the same hour and minute. All entries share the pump's minute,
	 * so in effect this checks the hour.
	 */
	private boolean timeIsExist(int hour, int minute) {
		for (int i = 0; i < mSchedules.size(); i++) {
			if (mSchedules.get(i).hour == hour && mSchedules.get(i).minute == minute) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Orders entries by hour only. Collections.sort is stable, so entries with equal hours keep
	 * their relative order. The method then posts a view reload, which every caller relies on.
	 */
	private void sortSchedules() {
		Collections.sort(mSchedules, new Comparator<DosetronicPumpSchedule>() {
			@Override
			public int compare(DosetronicPumpSchedule o1, DosetronicPumpSchedule o2) {
				return Integer.compare(o1.hour, o2.hour);
			}
		});
		reloadViewInUiThread();
	}

	private int getMinuteForThisPump() {
		return Helper.getMinuteForPump(mPumpId);
	}

	/**
	 * Resolves the string resource here and passes the text to the overload below.
	 */
	private void showErrorAlertOnUiThread(int resourceId) {
		showErrorAlertOnUiThread(StringHelper.getSimpleString(mContext, resourceId));
	}

	/**
	 * Posts the alert to the UI thread so callers on any thread can use it.
	 */
	private void showErrorAlertOnUiThread(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertHelper.showErrorAlert(mContext, message);
			}
		});
	}

	/**
	 * Used by the server callbacks, which may run off the UI thread.
	 */
	private void showServerErrorAlertOnUiThread() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertHelper.showServerErrorAlert(mContext);
			}
		});
	}
}
