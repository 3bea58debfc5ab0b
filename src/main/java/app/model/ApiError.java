/*
 * Holds an error reply as an application code, an HTTP status and a message; the nested enum lists
 * the fixed error kinds and from copies one of them into an instance.
 */
package app.model;

public class ApiError {

    public final int httpCode;
    public final String message;
    public final int code;

    /**
     * Argument order is code, httpCode, message, unlike the field order, so swapping the two ints
     * still compiles.
     */
    public ApiError(int code, int httpCode, String message) {
        this.code = code;
        this.message = message;
        this.httpCode = httpCode;
    }

    public enum ApiErrorCode {
        TOO_MANY_REQUESTS(101, 429, "Too many requests because IP address uses endpoint intensively"),
        USER_IS_NOT_FOUND(102, 403, "User is not found"),
        USER_DISABLED(103, 403, "User is disabled"),
        LOW_USER_RATING(104, 403, "Not allowed because user has low rating"),
        LOW_DEVICE_RATING(105, 403, "Skip request because deviceId has low rating"),
        MISSED_COUNTRY_CODE(106, 403, "Skip request because countryCode is not present in request"),
        BAD_SECURITY_KEY(110, 403, "Bad security key"),
        BAD_REQUEST(120, 400, "Bad request. Something went wrong");

        public final int code;
        public final int httpCode;
        public final String message;

        ApiErrorCode(int code, int httpCode, String message) {
            this.code = code;
            this.httpCode = httpCode;
            this.message = message;
        }
    }

    /**
     * For example, from(BAD_REQUEST) gives code 120, httpCode 400 and that constant's message.
     */
    public static ApiError from(ApiErrorCode errorCode) {
        return new ApiError(errorCode.code, errorCode.httpCode, errorCode.message);
    }
}
