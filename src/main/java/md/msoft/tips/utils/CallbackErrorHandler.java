package md.msoft.tips.utils;

import android.util.Log;

import md.msoft.tips.api.ApiError;
import md.msoft.tips.data.event.ErrorEvent;

import org.greenrobot.eventbus.EventBus;

public class CallbackErrorHandler {

    /**
     * Matches on exact simple class name, so subclasses are not caught by a parent's branch.
     * IOException and SocketException count as cancellation and post nothing. Null or anything
     * unmatched falls through to the service error.
     */
    public static void ErrorHandler(Throwable t) {
        if (t != null)
            Log.d("Tips.Md", "onFailure: " + t.getClass().getSimpleName() + ", " + t.getMessage());

        if (t != null && ("IOException".equals(t.getClass().getSimpleName()) || "SocketException".equals(t.getClass().getSimpleName()))) {
            Log.e("Tips.Md", "API call checkClient is canceled");
        } else {
            if (t != null && "SocketTimeoutException".equals(t.getClass().getSimpleName())) {
                Log.e("Tips.Md", "onFailure.createNoResponse");
                EventBus.getDefault().post(new ErrorEvent(ApiError.createNoResponse().errorMessage));
            } else {
                if (t != null && "UnknownHostException".equals(t.getClass().getSimpleName())) {
                    Log.e("Tips.Md", "onFailure.createNoInternetConnectionError");
                    EventBus.getDefault().post(new ErrorEvent(ApiError.createNoInternetConnectionError().errorMessage));
                } else {
                    Log.e("Tips.Md", "onFailure.createServiceError");
                    EventBus.getDefault().post(new ErrorEvent(ApiError.createServiceError().errorMessage));
                }
            }
        }
    }

}
