/*
 * Stores user profile fields and the device identifier in the app's default SharedPreferences.
 * Every read and update goes through getPreferences, which yields null while the application
 * context is unset; getters then return an empty string or 0, and updates do nothing. Updates
 * write with apply and pass any exception to CrashLogHelper instead of throwing. Only the device
 * identifier is also cached in a field. That field is read once when the lazily created singleton
 * is built and is replaced by updateDeviceId.
 */
package md.msoft.tips.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Locale;

import md.msoft.tips.MainApplication;
import md.msoft.tips.helper.CrashLogHelper;

public class PreferenceRepository {
    private static final String KEY_DEVICE_ID = "DEVICE_ID";
    private static final String KEY_LOCALE_CODE = "LOCALE_CODE";
    private static final String KEY_USER_NAME = "USER_NAME";
    private static final String KEY_USER_FIRST_NAME = "USER_FIRST_NAME";
    private static final String KEY_USER_LAST_NAME = "USER_LAST_NAME";
    private static final String KEY_USER_COMPANY = "USER_COMPANY";
    private static final String KEY_USER_EMAIL = "USER_EMAIL";
    private static final String KEY_USER_EXTERNAL_ID = "USER_EXTERNAL_ID";
    private static final String KEY_USER_CODE = "USER_CODE";
    private static final String KEY_USER_CITY = "USER_CITY";
    private static final String KEY_PHONE = "PHONE";

    private static PreferenceRepository instance;

    private String deviceId;

    /**
     * Built on first use, and that first call loads the device identifier. If the context is still
     * unset at that moment, deviceId stays null until updateDeviceId sets it.
     */
    public static PreferenceRepository current() {
        if (instance == null) {
            instance = new PreferenceRepository();
        }
        return instance;
    }

    /**
     * Returns null before MainApplication.context is assigned, and every caller here checks for
     * that before using the result.
     */
    public static SharedPreferences getPreferences() {
        Context context = MainApplication.context;
        if (context == null)
            return null;
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private PreferenceRepository() {
        loadDataFromPreferences();
    }

    private void loadDataFromPreferences() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return;

        // A missing key yields an empty string, which isDeviceIdSet treats as not set.
        deviceId = preferences.getString(KEY_DEVICE_ID, "");
    }

    /**
     * Reads the device's current default language at call time rather than any stored value.
     */
    public String getLocaleCode() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Each update calls getPreferences twice, once to check for null and once to edit. apply
     * updates the in-memory values at once and writes to disk in the background, so a getter
     * called right after already sees the new value.
     */
    public void updateUserName(String name) {
        try {
            if (getPreferences() != null)
                getPreferences().edit().putString(KEY_USER_NAME, name).apply();
        } catch (Exception error) {
            CrashLogHelper.logException(error);
        }
    }

    public void updateUserFirstName(String name) {
        try {
            if (getPreferences() != null)
                getPreferences().edit().putString(KEY_USER_FIRST_NAME, name).apply();
        } catch (Exception error) {
            CrashLogHelper.logException(error);
        }
    }

    public void updateUserLastName(String lastName) {
        try {
            if (getPreferences() != null)
                getPreferences().edit().putString(KEY_USER_LAST_NAME, lastName).apply();
        } catch (Exception error) {
            CrashLogHelper.logException(error);
        }
    }

    /**
     * Stored as a long. getUserCode returns 0 both when nothing was stored and when preferences
     * are unavailable, so 0 cannot tell these cases apart.
     */
    public void updateUserCode(long id) {
        try {
            if (getPreferences() != null)
                getPreferences().edit().putLong(KEY_USER_CODE, id).apply();
        } catch (Exception error) {
            CrashLogHelper.logException(error);
        }
    }

    public void updateUserCity(String value) {
        try {
            if (getPreferences() != null)
                getPreferences().edit().putString(KEY_USER_CITY, value).apply();
        } catch (Exception error) {
            CrashLogHelper.logException(error);
        }
    }

    public void updateUserCompany(String company) {
        try {
            if (getPreferences() != null)
                getPreferences().edit().putString(KEY_USER_COMPANY, company).apply();
        } catch (Exception error) {
            CrashLogHelper.logException(error);
        }
    }

    public void updateUserEmail(String email) {
        try {
            if (getPreferences() != null)
                getPreferences().edit().putString(KEY_USER_EMAIL, email).apply();
        } catch (Exception error) {
            CrashLogHelper.logException(error);
        }
    }

    public void updateUserExternalId(String id) {
        try {
            if (getPreferences() != null)
                getPreferences().edit().putString(KEY_USER_EXTERNAL_ID, id).apply();
        } catch (Exception error) {
            CrashLogHelper.logException(error);
        }
    }

    public void updatePhone(String phone) {
        try {
            if (getPreferences() != null)
                getPreferences().edit().putString(KEY_PHONE, phone).apply();
        } catch (Exception error) {
            CrashLogHelper.logException(error);
        }
    }

    /**
     * Checks the cached field, not storage, so it reflects the value loaded at construction or the
     * one passed to the latest updateDeviceId.
     */
    public boolean isDeviceIdSet() {
        return !TextUtils.isEmpty(deviceId);
    }

    /**
     * Each getter fetches the preferences afresh, so it reads the latest stored value even after
     * an update made through this class.
     */
    public String getUserName() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return "";

        return preferences.getString(KEY_USER_NAME, "");
    }

    public long getUserCode() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return 0;

        return preferences.getLong(KEY_USER_CODE, 0);
    }

    public String getUserFirstName() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return "";

        return preferences.getString(KEY_USER_FIRST_NAME, "");
    }

    public String getUserLastName() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return "";

        return preferences.getString(KEY_USER_LAST_NAME, "");
    }

    public String getUserCompany() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return "";

        return preferences.getString(KEY_USER_COMPANY, "");
    }

    public String getUserCity() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return "";

        return preferences.getString(KEY_USER_CITY, "");
    }

    public String getUserEmail() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return "";

        return preferences.getString(KEY_USER_EMAIL, "");
    }

    public String getUserExternalId() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return "";

        try {
            return preferences.getString(KEY_USER_EXTERNAL_ID, "");
        } catch(Exception ex) {
            return preferences.getString(KEY_USER_EXTERNAL_ID, "");
        }
    }

    public String getPhone() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null)
            return "";

        return preferences.getString(KEY_PHONE, "");
    }

    /**
     * Returns the cached field, which can be null if preferences were unavailable at construction
     * and nothing has been set since.
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * The field is assigned before any check, so an empty identifier is still cached and saved.
     * The empty case is only reported to the crash log as an exception and is not rejected.
     */
    public void updateDeviceId(String deviceId) {
        this.deviceId = deviceId;
        try {
            if (TextUtils.isEmpty(deviceId)) {
                CrashLogHelper.logException(new Exception("Empty Device ID"));
            }
            if (getPreferences() != null)
                getPreferences().edit().putString(KEY_DEVICE_ID, deviceId).apply();
        } catch (Exception error) {
            CrashLogHelper.logException(error);
        }
    }
}
