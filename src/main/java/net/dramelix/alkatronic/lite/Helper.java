/*
 * Static utilities that keep no state of their own. They parse decimal strings that may use a
 * comma as separator, check MAC address format, and convert between litres and gallons. They also
 * store per-serial alert settings in the SharedPreferences file named by
 * Constants.SHARED_PREFERENCES_NAME. The export methods build tables made of a header row followed
 * by string rows. The rest check runtime permissions and map pump numbers to minutes.
 */
package net.dramelix.alkatronic.lite;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dramelix.alkatronic.lite.models.DosetronicPumpLog;
import net.dramelix.alkatronic.lite.models.Record;

public class Helper {

    /**
     * Treats commas as decimal points and scales to an integer. For example, "7,55" with
     * multiplier 100 gives about 755.0, rounded to 755. A null number yields 0. Non-numeric text
     * makes parseDouble throw NumberFormatException.
     */
    public static int getMultipliedInteger(String number, int multiplier) {
        if (number == null) {
            return 0;
        }

        return (int) Math.round(Double.parseDouble(number.replaceAll(",", ".")) * multiplier);
    }

    /**
     * Counts the digits after the first separator: "7,55" gives 2 and "8" gives 0. "7." also gives
     * 0, because split drops the trailing empty part. A null number throws here, unlike
     * getMultipliedInteger.
     */
    public static int getDecimalPlaces(String number) {
        number = number.replaceAll(",", ".");

        String[] parts = number.split("\\.");
        return  parts.length > 1 ? parts[1].length() : 0;
    }

    /**
     * Dashes are first turned into colons, so six dash-separated pairs are returned in colon form.
     * The pattern accepts only upper-case hex digits, and anything that does not match returns
     * null.
     */
    public static String getValidMACAddress(String macAddress) {
        macAddress = macAddress.replaceAll("-", ":");
        Pattern pattern = Pattern.compile("^([0-9A-F]{2}[:]){5}([0-9A-F]{2})$");
        Matcher matcher = pattern.matcher(macAddress);
        if (matcher.find()) {
            return macAddress;
        } else {
            return null;
        }
    }

    /**
     * Stores the day count under serial_<serialNumber>_refillReagentAlert when the alert is on,
     * and 0 when it is off, so 0 also means disabled. apply() writes asynchronously.
     */
    private static void saveAcidAlertSettings(String serialNumber, boolean isNeedAlert, int days, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = sharedPreferences.edit();

        String key_prefix = "serial_" + serialNumber + "_";

        settingsEditor.putInt(key_prefix + "refillReagentAlert",  isNeedAlert ? days : 0);
        settingsEditor.apply();
    }

    /**
     * Uses the same scheme as the reagent setting, with the key suffix refillBufferAlert.
     */
    private static void saveBufferAlertSettings(String serialNumber, boolean isNeedAlert, int days, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(Constants.SHARED_PREFERENCES_NAME, Activity.MODE_PRIVATE);
        SharedPreferences.Editor settingsEditor = sharedPreferences.edit();

        String key_prefix = "serial_" + serialNumber + "_";

        settingsEditor.putInt(key_prefix + "refillBufferAlert", isNeedAlert ? days : 0);
        settingsEditor.apply();
    }

    /**
     * Rounds to the nearest whole gallon: 100 litres / 3.785411784 ≈ 26.42, giving 26. Converting
     * back gives 98, so a round trip through both methods can drift.
     */
    public static int getGallonFromLiter(int liter) {
        double gallon = liter / 3.785411784;
        return (int) Math.round(gallon);
    }

    public static int getLiterFromGallon(int gallon) {
        double liter = gallon * 3.785411784;
        return (int) Math.round(liter);
    }

    /**
     * Keeps, in their original order, the entries whose first comma-separated field (a millisecond
     * timestamp) is no more than 864000000 ms before now. A non-numeric first field throws
     * NumberFormatException.
     */
    private static ArrayList<String> filterRecords(ArrayList<String> records) {
        long nowTime = new Date().getTime();
        ArrayList<String> arrayList = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            String[] parts = records.get(i).split(",");
            if (parts.length > 0) {
                long time = Long.parseLong(parts[0]);
                if (nowTime - time <= 864000000) { // 10 days in ms
                    arrayList.add(records.get(i));
                }
            }

        }
        return arrayList;
    }

    /**
     * Builds a header of seven column names, then one row per record with hundredths-scaled values
     * shown to two decimals. For example, khValue 825 becomes "8.25", with the decimal mark
     * following the default locale. Collections.reverse reorders the caller's list in place, so
     * the caller sees it reversed afterwards.
     */
    public static ArrayList<String[]> getAlkatronicExportData(ArrayList<Record> records) {
        ArrayList<String[]> all = new ArrayList<>();

        String[] columns = new String[7];
        columns[0] = "Time";
        columns[1] = "dKH";
        columns[2] = "pH";
        columns[3] = "Solution Added";
        columns[4] = "Acid Used";
        columns[5] = "Power Plug On";
        columns[6] = "Indicator Value";

        all.add(columns);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        Collections.reverse(records);

        for (int i = 0; i < records.size(); i++) {
            Record record = records.get(i);

            String[] fields = new String[7];
            fields[0] = dateFormat.format(record.time);
            fields[1] = String.format("%.2f", record.khValue / 100.0d);
            fields[2] = String.format("%.2f", record.phValue / 100.0d);
            fields[3] = String.format("%.2f", record.solutionAdded / 100.0d);
            fields[4] = String.format("%.2f", record.acidUsed / 100.0d);
            fields[5] = record.isPowerPlugOn ? "Yes" : "No";
            fields[6] = record.indicatorValue + "";

            all.add(fields);
        }

        return all;
    }

    /**
     * Builds a five-name header, then one row per log. recordTime is taken as seconds and
     * multiplied by 1000L, and the long literal keeps the product from overflowing int.
     */
    public static ArrayList<String[]> getDosetronicExportData(DosetronicPumpLog[] pumpLogsArray) {
        ArrayList<String[]> all = new ArrayList<>();

        String[] columns = new String[5];
        columns[0] = "Pump";
        columns[1] = "Dose Volume";
        columns[2] = "Remaining Volume";
        columns[3] = "Dose Mode";
        columns[4] = "Time";

        all.add(columns);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (int i = 0; i < pumpLogsArray.length; i++) {
            String[] fields = new String[5];
            fields[0] = String.valueOf(pumpLogsArray[i].pumpId);
            fields[1] = String.format("%.2f", pumpLogsArray[i].doseVolume / 100.0d);
            fields[2] = String.format("%.2f", pumpLogsArray[i].remainingVolume / 100.0d);
            fields[3] = String.valueOf(pumpLogsArray[i].doseMode);
            Date dateTime = new Date(pumpLogsArray[i].recordTime * 1000L);
            fields[4] = dateFormat.format(dateTime);
            all.add(fields);
        }

        return all;
    }

    /**
     * Returns false at the first permission that is not granted. Below Android M, or with a null
     * context or permission list, it returns true without checking, since permissions there are
     * granted at install time. An empty list also returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /*
    * Calculate the minute for starting pump based on pump number
    * */
    public static int getMinuteForPump(int pump) {
        // Pumps 1 to 5 map to 5, 10, 15, 20 and 25 (five times the pump number); any other value
        // gives 0.
        switch (pump) {
            case 1:
                return 5;
            case 2:
                return 10;
            case 3:
                return 15;
            case 4:
                return 20;
            case 5:
                return 25;
        }
        return 0;
    }

}
