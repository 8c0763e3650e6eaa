/*
 * Holds app-wide constants with no behavior beyond mapping. Three enums tie each constant to a
 * lowercase key string returned by toString, grouped by product-list, issue and error payloads,
 * and two more enumerate render styles and device modes. The rest are int codes for statuses,
 * dialog kinds, share targets, request and permission codes and sizes. There are also String
 * broadcast actions, file names, bundled asset page paths and remote endpoint templates.
 */
package it.gear.mobilereplica.utils;

import java.util.EnumSet;

public class MRConstants
{
    public enum RenderStyle {SINGLE_PAGE, DOUBLE_PAGE, PRESENTATION, WEBAPP, VIDEO, YOUTUBE, VIMEO, FACEBOOK_VIDEO, STREAMING_MODE}

    /**
     * toString gives the key, not the identifier, and the two can differ: IS_360 maps to
     * "last_issue_vr". Search by key string when tracing a field. Several keys also appear in
     * IssueApiKeys, such as "prod_code" and "last_issue_filename".
     */
    public enum ProductListApiKeys
    {
        SUBSCRIPTIONS("subscriptions"), SHARE_STATUS("share_status"), PRODUCT_CODE("prod_code"), CATEGORY("category"), LAST_ISSUE_TITLE("last_issue_title"), LAST_ISSUE_DESCR("last_issue_description"),
        LAST_ISSUE_TIMESTAMP("last_issue_timestamp"), PRODUCT_TITLE("prod_title"), STATUS("status"), LAST_ISSUE("last_issue"), LAST_ISSUE_DATE("last_issue_date"), COVER_URL("cover_url"), BACKGROUND_URL("background_url"),
        LAST_ISSUE_NUMBER("last_issue_number"), ISSUES_URL("issues_url"), LAST_ISSUE_HASH("last_issue_hash"), LAST_ISSUE_FILENAME("last_issue_filename"), LAST_ISSUE_YEAR("last_issue_year"),
        LAST_ISSUE_VERSION("last_issue_version"), LAST_ISSUE_URI("last_issue_uri"), IS_360("last_issue_vr"), LAST_ISSUE_RENDER_STYLE("last_issue_render_style"), LAST_ISSUE_COMMANDS("last_issue_commands"),
        LAST_ISSUE_COUNTRY("last_issue_country"), TYPE("type"), COVER_FILENAME("cover_filename"), ISSUES_COUNT("issues_count"), DOWNLOAD_SIZE("download_size"), CATEGORY_COLOR("category_color"),
        CATEGORY_CODE("category_code"), PRODUCT_CRC("prod_crc"), PRODUCT_HASH("prod_hash"), FOLDER_BACKGROUND_URL("folder_background_url"), FOLDER_BACKGROUND_COLOR("folder_background_color");

        /**
         * This field does not replace Enum.name(), which still returns the identifier. For
         * example, name() gives "PRODUCT_CODE" while toString gives "prod_code", so swapping one
         * call for the other changes the key used.
         */
        private final String name;

        ProductListApiKeys(String s)
        {
            name = s;
        }

        /**
         * Because toString is overridden, string concatenation and String.valueOf on a constant
         * also produce the key.
         */
        public String toString()
        {
            return name;
        }
    }

    /**
     * Issue keys mostly drop the "last_" prefix of their product-list counterparts, but check each
     * one before relying on that. ISSUE_RENDER_STYLE is "render_style", ORDER_INDEX is
     * "order_indx" and PUBLICATION_END_DATE is "pub_end". ISSUE_AREA_ID and CATEGORY_ID use mixed
     * case, which exact string matching keeps distinct.
     */
    public enum IssueApiKeys
    {
        PRODUCT_CODE("prod_code"), CATEGORY("category"), ISSUES("issues"), LAST_ISSUE("last_issue"), ISSUE_TITLE("issue_title"), DOWNLOAD_URL("download_url"), ISSUE_DESCR("issue_description"),
        ISSUE_TIMESTAMP("issue_timestamp"), PRODUCT_TITLE("prod_title"), DOWNLOAD_FILENAME("download_filename"), ISSUE_DATE("issue_date"), COVER_URL("cover_url"), BACKGROUND_URL("background_url"),
        ISSUE_NUMBER("issue_number"), ISSUES_URL("issues_url"), SAMPLE_PAGES("sample_pages"), ISSUE_HASH("issue_hash"), LAST_ISSUE_FILENAME("last_issue_filename"), ISSUE_YEAR("issue_year"),
        ISSUE_VERSION("issue_version"), ORDER_INDEX("order_indx"), ISSUE_URI("issue_uri"), IS_360("issue_vr"), ISSUE_RENDER_STYLE("render_style"), ISSUE_COMMANDS("issue_commands"), SKU("sku"),
        PUBLICATION_END_DATE("pub_end"), ISSUE_COUNTRY("issue_country"), TYPE("type"), COVER_FILENAME("cover_filename"), ISSUES_COUNT("issues_count"), DOWNLOAD_SIZE("download_size"), SHARE("share"),
        ISSUE_TITLE_SUFFIX("issue_title_suffix"), RESERVED("reserved"), SIGNATURE_END("signature_end"), HAS_ATTACHMENTS("has_attachments"), ISSUE_AREA("issue_area"), ISSUE_AREA_ID("issue_areaId"),
        CATEGORY_ID("categoryId"), CATEGORY_COLOR("category_color"), ISSUE_ORDER("issue_order"), CATEGORY_CODE("category_code");

        private final String name;

        IssueApiKeys(String s)
        {
            name = s;
        }

        public String toString()
        {
            return name;
        }
    }

    /**
     * Same key mapping as the enums above, for the two error fields.
     */
    public enum JsonErrorKeys
    {
        ERROR_CODE("err_code"), ERROR_DESCRIPTION("err_descr");

        private final String name;

        JsonErrorKeys(String s)
        {
            name = s;
        }

        public String toString()
        {
            return name;
        }
    }

    public enum DeviceMode
    {
        TV_MODE, PHONE_MODE, TABLET_MODE
    }

    /**
     * Int codes are only unique within their own group. The value 2 means NOT_AUTHORIZED,
     * DIALOG_WITH_ONE_BUTTON or SHARE_VIA_TWITTER depending on context, and 4 is both DO_NOTHING
     * and ORDER_BY_CATEGORY. A value must therefore be read against the group the caller expects.
     */
    public static final int NOT_AUTHORIZED = 2;
    public static final int NO_CONNECTION = 3;
    public static final int CONNECTED_SUCCESSFULLY = 1;
    public static final int DIALOG_STANDARD = 1;
    public static final int DIALOG_WITH_ONE_BUTTON = 2;
    public static final int DIALOG_WITH_TWO_BUTTON = 3;
    public static final int SHARE_VIA_TWITTER = 2;
    public static final int SHARE_VIA_FACEBOOK = 1;
    public static final int SHARE_VIA_LINKEDIN = 3;
    /**
     * These codes, the permission codes and the activity request codes below never share a value,
     * so a returned code identifies its origin; keep new ones distinct.
     */
    public static final int MSAD_RETURN_BOOKMARK_FRAGMENT = 2967;
    public static final int MSAD_RETURN_EDICOLA_FRAGMENT = 5725;
    public static final int MSAD_RETURN_SHELF_FRAGMENT = 7523;
    public static final int MODIFY_FINISH_MENU_ITEM = 210584;
    public static final int BYTE_LIMIT = 5242880;
    /**
     * As an ARGB int, -1 is 0xFFFFFFFF, opaque white, the same value as Color.WHITE.
     */
    public static final int BITMAP_ERASE_COLOR = -1;
    public static final int EMBEDDED_MEDIA = 1;
    public static final int ATTACHED_MEDIA = 2;
    public static final int EXTRACTED_MEDIA = 3;
    public static final int CONNECTION_TIME_OUT = 10000;
    public static final int EMAIL_PERMISSIONS_REQUEST_WRITE_SDCARD = 12563;
    public static final int PRINT_PERMISSIONS_REQUEST_WRITE_SDCARD = 34493;
    public static final int SHARE_PERMISSIONS_REQUEST_WRITE_SDCARD = 18433;
    public static final int CAMERA_PERMISSIONS_REQUEST_WRITE_SDCARD = 23457;
    /**
     * Exactly ten times BYTE_LIMIT (5242880 × 10 = 52428800). It is declared long, while the
     * smaller limits stay int.
     */
    public static final long BIG_DOCUMENT_SIZE = 52428800L;
    public static final int BACK_BUTTON_PRESS_INTERVAL = 4000;
    public static final int EMAIL_ATTACHMENT_SIZE_CHECK_LIMIT = 512000;
    /**
     * This field and the other non-final statics here are not compile-time constants. These
     * include several request codes, the asset paths, BASE_LOGIN_VERIFY and STREAM_MODE. Any code
     * can reassign them, and they cannot serve as switch case labels.
     */
    public static int NOTE_EDIT_TEXT_MIN_LINES = 3;
    public static final int SUBSCRIPTION_REQUEST_CODE = 11111;
    public static final int PURCHASE_PRODUCT_REQUEST_CODE = 12575;
    public static int MEDIA_RECORDER_ACTIVITY_REQUEST_CODE = 23425;
    public static int WEB_LOGIN_ACTIVITY_REQUEST_CODE = 31845;
    public static int NOTE_ACTIVITY_REQUEST_CODE = 2105;
    public static int TOC_ACTIVITY_REQUEST_CODE = 15986;
    public static final String TAG = "MobileReplica";
    public static final int TABLET_FONT_SIZE = 18;
    public static final int TABLET_LARGE_FONT_SIZE = 24;
    /**
     * A broadcast sender and its receiver match only on the exact action string.
     * NETWORK_STATUS_CHANGED_ACTION is the platform's connectivity-change action, while the others
     * are defined by the app.
     */
    public static final String DOWNLOAD_FINISHED_RECEIVER_ACTION = "it.gear.mobilereplica.DOWNLOAD_FINISHED";
    public static final String CLOSE_SCREEN_ACTION = "CLOSE_ACTIVITY";
    /**
     * DOWNLOAD_LEVEL_2 (3) sits with DOWNLOAD_BOOK (1), DOWNLOAD_PREVIEW (2) and DO_NOTHING (4)
     * without colliding, so the four can share one switch.
     */
    public static final int DOWNLOAD_LEVEL_2 = 3;
    /**
     * The in-app product types add an "inapp_" prefix to the base type strings "subscription" and
     * "non_consumable".
     */
    public static final String TYPE_NON_CONSUMABLE = "non_consumable";
    public static final String TYPE_SUBS = "subscription";
    public static final String TYPE_INAPP_SUBS = "inapp_subscription";
    public static final String TYPE_INAPP_NON_CONSUMABLE = "inapp_non_consumable";
    public static final int DOWNLOAD_BOOK = 1;
    public static final int DOWNLOAD_PREVIEW = 2;
    public static final int DO_NOTHING = 4;
    public static final int ORDER_BY_CATEGORY = 4;
    public static final int ORDER_BY_DATE = 5;
    public static final int ORDER_BY_TITLE = 6;
    public static final int PDF_FULLSCREEN_POPUP = 12425;
    public static final int KEY_FAST_FORWARD = 90;
    public static final int KEY_REWIND = 89;
    public static final int SPLASH_SCREEN_TIME_OUT = 2000;
    public static final String STATUS_ACTIVE = "active";
    public static final String ERROR_DIALOG_DISMISSED_ACTION = "ERROR_DIALOG_DISMISSED_EVENT";
    public static final String LOGIN_STATE_ACTION = "LOGIN_STATE_CHANGED_EVENT";
    public static final String NETWORK_STATUS_CHANGED_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final String POWER_STATUS_CHANGED_ACTION = "POWER_STATUS_CHANGED_ACTION";
    public static final String DOWNLOADED_LOADER_IMAGE = "loaderImage.webp";
    public static final String DOWNLOADED_CATEGORY_RES = "downloadedCategoryRes";
    public static final String COMMAND_FILE = "commands_webApp.txt";
    public static String PDF_EN = "file:///android_asset/notices/pdf_en.html";
    public static String PDF_IT = "file:///android_asset/notices/pdf_it.html";
    public static String FAQ_EN = "file:///android_asset/faq/faq_en.html";
    public static String FAQ_IT = "file:///android_asset/faq/faq_it.html";
    public static String LICENSE_IT = "file:///android_asset/license/license_it.html";
    public static String LICENSE_EN = "file:///android_asset/license/license_en.html";
    public static String PRIVACY_IT = "file:///android_asset/privacy/mr_privacy_it.html";
    public static String PRIVACY_EN = "file:///android_asset/privacy/mr_privacy_en.html";
    public static String CONTACT_US_IT = "file:///android_asset/about/contact_it.html";
    public static String CONTACT_US_EN = "file:///android_asset/about/contact_en.html";
    public static String ABOUT_US_IT = "file:///android_asset/about/about_it.html";
    public static String ABOUT_US_EN = "file:///android_asset/about/about_en.html";
    public static String LICENSE_IT_TV = "file:///android_asset/license/license_it_tv.html";
    public static String LICENSE_EN_TV = "file:///android_asset/license/license_en_tv.html";
    public static String ABOUT_US_IT_TV = "file:///android_asset/about/about_it_tv.html";
    public static String ABOUT_US_EN_TV = "file:///android_asset/about/about_en_tv.html";
    public static String PRIVACY_ES = "file:///android_asset/privacy/mr_privacy_es.html";
    public static String PRIVACY_PL = "file:///android_asset/privacy/mr_privacy_pl.html";
    // "£" and "§" are placeholders for user and password
    public static String BASE_LOGIN_VERIFY = "https://dev.publisher.example/login/login.php?user=£&pwd=§&baseurl=";
    /**
     * Both this and the login template end with an empty parameter ("appname=", "baseurl="), so
     * that value is appended after the string.
     */
    public static final String ACTIVATION_URL = "https://activation.publisher.example/attivazioniApp/?key=§&appname=";
    public static final String REMOTE_LOGGER_URL = "https://trace.publisher.example/trace/index.php";
    /**
     * A mutable EnumSet held in a non-final field. contains(RenderStyle.VIDEO) is false, so plain
     * video is not counted as streaming by a membership test.
     */
    public static EnumSet<RenderStyle> STREAM_MODE = EnumSet.of(RenderStyle.YOUTUBE, RenderStyle.VIMEO, RenderStyle.FACEBOOK_VIDEO, RenderStyle.STREAMING_MODE);
    public static final String JSON_POPUP = "mr_popup.json";
}
