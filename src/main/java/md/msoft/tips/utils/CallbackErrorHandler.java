/*
 * Turns a failed API call's Throwable into a user-facing ErrorEvent on the EventBus, choosing by
 * the exception's simple class name compared with the names held in ApiError. A socket timeout
 * maps to a no-response message and an unknown host to a no-connection message. IOException and
 * SocketException are only logged, with no event, and anything else, including null, becomes a
 * generic service error.
 */
package md.msoft.tips.utils;

import android.util.Log;

import md.msoft.tips.MainApplication;
import md.msoft.tips.api.ApiError;
import md.msoft.tips.data.event.ErrorEvent;

import org.greenrobot.eventbus.EventBus;

public class CallbackErrorHandler {

    public static void ErrorHandler(Throwable t) {
        if (t != null)
            Log.d(MainApplication.TAG, "onFailure: " + t.getClass().getSimpleName() + ", " + t.getMessage());

        // The comparison is by simple name, so a subclass with a different name does not match and
        // falls through to the service error.
        if (t != null && (ApiError.IOEXCEPTION_EXCEPTION.equals(t.getClass().getSimpleName()) || ApiError.SOCKET_EXCEPTION.equals(t.getClass().getSimpleName()))) {
            Log.e(MainApplication.TAG, "API call checkClient is canceled");
        } else {
            if (t != null && ApiError.SOCKET_TIMEOUT_EXCEPTION.equals(t.getClass().getSimpleName())) {
                Log.e(MainApplication.TAG, "onFailure.createNoResponse");
                EventBus.getDefault().post(new ErrorEvent(ApiError.createNoResponse().errorMessage));
            } else {
                if (t != null && ApiError.UNKNOWN_HOST_EXCEPTION.equals(t.getClass().getSimpleName())) {
                    Log.e(MainApplication.TAG, "onFailure.createNoInternetConnectionError");
                    EventBus.getDefault().post(new ErrorEvent(ApiError.createNoInternetConnectionError().errorMessage));
                } else {
                    Log.e(MainApplication.TAG, "onFailure.createServiceError");
                    EventBus.getDefault().post(new ErrorEvent(ApiError.createServiceError().errorMessage));
                }
            }
        }
    }

}
