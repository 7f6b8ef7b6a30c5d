// Replacement for Fast Android Networking's error (not served): HTTP status, reply body and a short detail.
package com.androidnetworking.error;

public class ANError extends Exception {

    private int errorCode;
    private String errorBody;
    private String errorDetail;

    public ANError(String message) {
        super(message);
    }

    public ANError(int errorCode, String errorBody, String errorDetail, Throwable cause) {
        super(errorDetail, cause);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
