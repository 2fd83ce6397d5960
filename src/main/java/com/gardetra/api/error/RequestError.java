package com.gardetra.api.error;

/**
 * An error answer from the API, handed to every handleFailure(RequestError). Plain fields, so it
 * survives the Gson round trip of the critical-error broadcast.
 */
public class RequestError {
    private String title;
    private String message;
    /**
     * The HTTP status code of the failed request.
     */
    private int errorCode;

    /**
     * The no-argument constructor lets Gson build this object from JSON.
     */
    public RequestError() {
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * The code stays 0 until it is set.
     */
    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        // An unset title or message prints as null inside the quotes.
        return "RequestError{" +
                "errorCode=" + errorCode +
                ", title='" + title + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
