/*
 * Forwards a caught throwable to the application-wide crash reporter for recording.
 */
package md.msoft.tips.helper;

import md.msoft.tips.MainApplication;

public class CrashLogHelper {
    public static void logException(Throwable e) {
        MainApplication.crashlytics.recordException(e);
    }
}
