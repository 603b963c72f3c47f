/*
 * Describes a failed request as a category plus a message for the user, with factory methods that
 * read localized text through the application context. The string constants are exception simple
 * class names, which callers compare with a Throwable's getSimpleName to pick a category.
 */
package md.msoft.tips.api;

import md.msoft.tips.MainApplication;
import md.msoft.tips.R;

public class ApiError {
    public static final String IOEXCEPTION_EXCEPTION = "IOException";
    public static final String SOCKET_TIMEOUT_EXCEPTION = "SocketTimeoutException";
    public static final String UNKNOWN_HOST_EXCEPTION = "UnknownHostException";
    public static final String SOCKET_EXCEPTION = "SocketException";
    public static final String CANCELED = "Canceled";

    public enum Type {
        API,
        NO_CONNECTION,
        NO_RESPONSE,
        BAD_TOKEN,
    }

    public Type type;
    public String errorMessage;

    public ApiError(Type type, String errorMessage) {
        this.type = type;
        this.errorMessage = errorMessage;
    }

    /**
     * Every factory reads a string resource through MainApplication.context, so that context must
     * be set before any error is created.
     */
    public static ApiError createNoInternetConnectionError() {
        return new ApiError(Type.NO_CONNECTION, MainApplication.context.getString(R.string.error_no_internet_connection));
    }

    public static ApiError createNoResponse() {
        return new ApiError(Type.NO_RESPONSE, MainApplication.context.getString(R.string.error_no_response));
    }

    public static ApiError createServiceError() {
        return new ApiError(Type.API, MainApplication.context.getString(R.string.error_service_error));
    }

    public static ApiError createBadTokenError() {
        return new ApiError(Type.BAD_TOKEN, MainApplication.context.getString(R.string.error_bad_token_error));
    }
}
