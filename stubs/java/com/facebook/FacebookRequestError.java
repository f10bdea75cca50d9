/*
 * Stand-in for com.facebook.FacebookRequestError of the Facebook Android SDK (not served as a
 * usable jar). Written from its callers in this app: the category and the user-facing title and
 * message of a failed request.
 */
package com.facebook;

public final class FacebookRequestError {

    public enum Category {
        LOGIN_RECOVERABLE,
        OTHER,
        TRANSIENT
    }

    private final Category category;
    private final String errorUserTitle;
    private final String errorUserMessage;

    public FacebookRequestError(Category category, String errorUserTitle, String errorUserMessage) {
        this.category = category;
        this.errorUserTitle = errorUserTitle;
        this.errorUserMessage = errorUserMessage;
    }

    public Category getCategory() {
        return category;
    }

    public String getErrorUserTitle() {
        return errorUserTitle;
    }

    public String getErrorUserMessage() {
        return errorUserMessage;
    }

    @Override
    public String toString() {
        return "FacebookRequestError[" + category + ": " + errorUserTitle + ": " + errorUserMessage + "]";
    }
}
