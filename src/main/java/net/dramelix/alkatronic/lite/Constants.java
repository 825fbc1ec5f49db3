/*
 * Shared compile-time settings: two base URLs, the shared preferences file name, the allowed
 * ranges and defaults for measure and retest intervals, reference values and the K value, device
 * type codes, and hex colour strings.
 */
package net.dramelix.alkatronic.lite;

public class Constants {

    public static final String WEB_DOMAIN = "https://app.example";

    public static final String WEB_DOMAIN_FOR_PI = "http://203.0.113.10";

    /**
     * Name of the SharedPreferences file that Helper opens in private mode for its per-serial
     * settings.
     */
    public static final String SHARED_PREFERENCES_NAME = "AlkatronicLiteSettings";

    public static final String DEFAULT_MAC_ADDRESS = "00:00:00:00:00:00";

    public static final boolean IS_DEBUG_MODE = false;

    public static final int MAX_MEASURE_INTERVAL = 12;

    public static final int MIN_MEASURE_INTERVAL = 1;

    public static final int MAX_RETEST_INTERVAL = 3;

    public static final int MIN_RETEST_INTERVAL = 1;

    /**
     * Each reference value has its own from-to range, and the two ranges overlap: 550 to 990 is
     * valid for both the lower and the upper value. The defaults 600 and 800 fall inside their
     * ranges.
     */
    public static final int LOWER_REFERENCE_VALUE_RANGE_FROM = 500;

    public static final int LOWER_REFERENCE_VALUE_RANGE_TO = 990;

    public static final int UPPER_REFERENCE_VALUE_RANGE_FROM = 550;

    public static final int UPPER_REFERENCE_VALUE_RANGE_TO = 1300;

    public static final int SUPER_LOWER_REFERENCE_VALUE_RANGE_FROM = 100;

    public static final int DEFAULT_LOWER_REFERENCE_VALUE = 600;

    public static final int DEFAULT_UPPER_REFERENCE_VALUE = 800;

    public static final int DEFAULT_K_VALUE = 100;

    public static final int MIN_K_VALUE = 80;

    public static final int MAX_K_VALUE = 120;

    /**
     * 0 lies outside MIN_K_VALUE to MAX_K_VALUE (80 to 120), so it cannot be mistaken for a valid
     * K value.
     */
    public static final int DISABLE_K_VALUE = 0;

    /**
     * Codes 1 and 2 tell the two device kinds apart.
     */
    public static final int DEVICE_TYPE_ALKATRONIC = 1;

    public static final int DEVICE_TYPE_DOSETRONIC = 2;

    public static final String COLOR_AQUAMARINE = "#008DA3";

    public static final String COLOR_RED = "#D0021B";

    public static final String COLOR_ORANGE = "#F39200";

    public static final String COLOR_GREEN = "#228B22";

    public static final String COLOR_STANDARD_GRAY = "#575757";

}
