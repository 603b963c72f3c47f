/*
 * Holds shared network settings: a page-size value, the REST base URL that RestClient reads in
 * init, and page links. All fields are mutable statics, so BASE_URL must be set before
 * RestClient.init runs.
 */
package md.msoft.tips.api;

public class ApiConstants {
    public static int END_OFFSET = 20;
    public static String BASE_URL = "https://api.example/";
    /**
     * Copied from BASE_URL when the class loads, so later changes to BASE_URL do not reach this
     * field or the ones that follow.
     */
    public static String OFERTA_URL = BASE_URL;
    public static String PRIVACY_URL = BASE_URL;
    public static String CONTACTS_URL = BASE_URL;

    public static String VIDEO_VB_IBAN_URL = "https://tinyurl.com/27mq3wvy";
    public static String VIDEO_MICB_IBAN_URL = "https://tinyurl.com/29mbv99v";
    public static String PAY_URL = BASE_URL;
}
