/*
 * Shared compile-time strings and ints: file and directory names, date patterns, cache and
 * preference keys, NFC result codes, server paths, language codes, intent extra keys and analytics
 * event names. The API paths are relative to URL_BASE. Several are String.format templates with %s
 * slots, and some end in a query parameter that still needs its value. Some constants are built
 * from others, so changing a base value also changes the values derived from it.
 */
package com.d4d.anelbee.misc;

public class Constants {

    public static final String APP_NAME = "ANEL";

    /**
     * Plain file names with no directory part; callers join them to a directory, as
     * MyLogger.getLogFile does with LOG_FILE_NAME.
     */
    public static final String LOG_FILE_NAME = "anel.log.txt";
    public static final String INIT_ZIP_FILE_NAME = "anel.zip";
    public static final String AUTODIALOG_INSPECTIONS_LOG = "autodialog_inspections.log.txt";
    public static final String INSPECTIONS_LOG = "inspections.log.txt";
    public static final String SIMPLE_INSPECTIONS_LOG = "simple_inspections.log.txt";
    public static final String E2E_DIALOGS = "dialogs.json";
    public static final String E2E_CONFIGS = "configs.json";
    public static final String E2E_DIR = "e2e";
    public static final String E2E_DATASET = "audio.zip";
    /**
     * Day-first pattern with a 24-hour clock; SYNC_DATE_FORMAT reuses it, so changing it also
     * changes how sync dates are written.
     */
    public static final String LOG_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
    public static final String SHOWABLE_INSP_DATE_FORMAT = "dd/MM/yyyy HH:mm:ss";
    /**
     * Year-first pattern; TAGS_DATE_FORMAT is the same string, so both parse and print dates
     * identically.
     */
    public static final String INSPECTION_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String TAGS_DATE_FORMAT = INSPECTION_DATE_FORMAT;
    /**
     * Has no spaces, slashes or colons, with an underscore between the date and time parts, so
     * text made with it can sit inside a file name.
     */
    public static final String INSPECTION_TAG_FORMAT = "yyyyMMdd_HHmmss";
    public static final String SYNC_DATE_FORMAT = LOG_DATE_FORMAT;
    /**
     * Date only, with no time part.
     */
    public static final String ALERT_DATE_FORMAT = "dd/MM/yyyy";

    /**
     * Ends in a slash, as ZIP_DIR_NAME does, so a file name can be appended with no separator.
     */
    public static final String CACHE_DIR_NAME = "cache/";
    public static final String CACHED_APIARIES = "CACHED_APIARIES";
    public static final String CACHED_ALL_TAGS = "CACHED_ALL_TAGS";
    public static final String CACHED_TAGS = "CACHED_TAG";
    public static final String CACHED_HIVE = "CACHED_HIVE";
    /**
     * The stored key is this string, which differs from the constant's own name.
     */
    public static final String CACHED_HIVE_IDS_FOR_DEL = "CACHED_TO_BE_DELETED_HIVES";
    public static final String CACHED_ALERTS = "CACHED_ALERTS";
    public static final String SPHINX_DIR_NAME = "sphinx";
    public static final String ZIP_DIR_NAME = "zips/";
    public static final String ZIP_HAS_UNZIPED = "ZIP_HAS_UNZIPPED";

    /**
     * Five distinct ints, 0 through 4, naming the outcomes of handling an NFC tag.
     */
    public static final int NFC_DO_NOTHING = 0;
    public static final int NFC_EXISTING_HIVE = 1;
    public static final int NFC_IMPORT_NEW = 2;
    public static final int NFC_IMPORT_UNKNOWN_TAG = 3;
    public static final int NFC_ALREADY_RESERVED = 4;

    public static final String CONTACT_MAIL = "support@beekeeping-portal.example";
    public static final String REGISTER_URL ="https://app.beekeeping-portal.example/";
    /**
     * Appends a hash-fragment path to REGISTER_URL; WEB_BASE_URL below appends "#/" to the same
     * base.
     */
    public static final String PRIVACY_POLICY_URL = REGISTER_URL + "#/privacy-policy/mobile";

    public static final String EXTRA_RESUME_RECORDING = "resume_recording";

    public static final String DATA_LOADED_IN_SPLASH = "DATA_LOADED_IN_SPLASH";
    public static final String RESOURCE_VERSION = "RESOURCE_VERSION";
    /**
     * An ISO 8601 timestamp with a Z (UTC) suffix, which is a different shape from the
     * pattern-based formats above.
     */
    public static final String BASE_DATE = "2000-01-01T09:00:00Z";
    public static final String LAST_SYNC_DATE = "lastSyncDate";
    public static final String LOCAL_DATA_CORRUPTED = "LOCAL_DATA_CORRUPTED";
    public static final String TUTORIAL_WAS_SHOWN = "TUTORIAL_WAS_SHOWN";

    /**
     * Preference keys for the stored session token and for the signed-in user's name and id.
     */
    public static final String AUTH_TOKEN = "authToken";
    public static final String CRED_USERNAME = "CredUsername";
    public static final String CRED_USER_ID = "CredUserID";

    // Server addresses and urls
    public static final String URL_SERVER = "https://app.beekeeping-portal.example:3000";
    /**
     * Every relative API path below is appended to this value, which already ends in a slash, so
     * paths must not start with one.
     */
    public static final String URL_BASE = URL_SERVER + "/";
    public static final String WEB_BASE_URL = REGISTER_URL + "#/";

    public static final String URL_USERS = "users";
    public static final String URL_API_LOGIN = "sessions";
    public static final String URL_API_ACCOUNT = "sessions/me";
    public static final String URL_API_APIARIES = "apiaries";
    /**
     * A String.format template: with the id "5" it becomes "apiaries/5/beehives".
     * URL_API_USER_TAGS and URL_API_POST_AUDIOFILE take one value each the same way.
     * URL_API_E2E_STATS takes three values, filled in order.
     */
    public static final String URL_API_APIARY_HIVES = "apiaries/%s/beehives";
    public static final String URL_API_USER_TAGS = "users/%s/tags";
    public static final String URL_API_HIVES = "beehives";
    public static final String URL_API_SYNC = "synchronisations";
    public static final String URL_API_TAG_INFO = "get-nfc";
    public static final String URL_API_SET_TAG = "set-tag-user";
    public static final String URL_API_POST_INSPECTION = "beehive_inspections";
    public static final String URL_API_POST_AUDIOFILE = "beehive_inspections/%s/audio";
    /**
     * Ends in "date=", so the date text is concatenated directly after it; URL_API_ALERTS works
     * the same way with an alert type.
     */
    public static final String URL_API_ALL_TAGS = "get_all_tags?date=";
    public static final String URL_API_TAGS = "tags";
    public static final String URL_API_E2E_STATS = "endtoend_tests/get_test_data?mobile_device_id=%s&app_version=%s&language=%s";
    public static final String URL_API_POST_E2E_STATS = "test_stats";
    public static final String URL_API_POST_AUTODIALOG_LOG_FILE = "test_logs";
    public static final String URL_API_POST_LOG_FILE = "user_logs";

    public static final String URL_API_ALERTS = "alerts?alert_type=";
    /**
     * The five strings match AlertType's integer values 1 to 5, one per alert kind, in the same
     * order.
     */
    public static final String[] ALERT_TYPES = new String[]{"1", "2", "3", "4", "5"};

    public static final String URL_APK = "mobile_apk";

    // others
    public static final String HIVE_SUB_WEB_URL = "apiaries/%s/beehives/%s";

    public static final String URL_RESOURCES = "resources";

    // Preference names
    public static final String IS_USER_LOGGED_IN = "isUserLogin";
    /**
     * Preference keys; IS_USER_LOGGED_IN above names the stored login flag.
     */
    public static final String SERVICE_STATE_CODE = "SERVICE_STATE_CODE";
    public static final String SERVICE_INTENT = "SERVICE_INTENT";

    public static final String SAVED_LANGUAGE_CODE = "SAVED_LANGUAGE_CODE";

    // greek/english/spanish codes
    public static final String GREEK_CODE = "el";
    /**
     * Two-letter ISO 639-1 codes; together with GREEK_CODE above, they cover Greek, English and
     * Spanish.
     */
    public static final String ENGLISH_CODE = "en";
    public static final String SPANISH_CODE = "es";


    public static final int RECORD_AUDIO_CODE = 123;

    /**
     * Keys for intent extras carrying a hive, an apiary or parameters.
     */
    public static final String EXTRA_HIVE = "hive";

    public static final String EXTRA_APIARY = "apiary";

    public static final String EXTRA_PARAMS = "params";

    // Shared Preferences names
    public static final String SP_LOGIN_NAME = "user_login";

    public static final String GUIDED_QUESTIONS = "GUIDED_QUESTIONS";

    // Analytics event names
    public static final String EVENT_LOGIN = "login_mob";
    /**
     * Analytics event names, grouped with EVENT_LOGIN above; Recording.stopRecording logs
     * EVENT_MAKE_RECORDING with a hive_status parameter.
     */
    public static final String EVENT_LOGOUT = "logout_mob";
    public static final String EVENT_CHANGE_LANG = "change_language_mob";
    public static final String EVENT_SCAN_TAG = "scan_tag";
    public static final String EVENT_SYNC = "sync";
    public static final String EVENT_CREATE_APIARY = "create_apiary_mob";
    public static final String EVENT_CREATE_HIVE = "create_hive_mob";
    public static final String EVENT_DELETE_HIVE = "delete_hive_mob";
    public static final String EVENT_SELECT_HIVE = "select_hive_mob";
    public static final String EVENT_MAKE_RECORDING = "make_recording";
    public static final String EVENT_DELETE_RECORDING = "delete_recording_mob";
}
