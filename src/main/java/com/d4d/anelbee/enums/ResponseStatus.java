/*
 * Outcome kinds, each with a display label, plus an optional message attached through withMessage.
 */
package com.d4d.anelbee.enums;

public enum ResponseStatus
{
    ERROR("Error"),
    USER_ERROR("User Error"),
    SUCCESS("Success"),
    CACNELED("Canceled");

    private String message;
    private final String value;

    ResponseStatus(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public ResponseStatus withMessage(String message)
    {
        // The message is stored on the shared enum constant, so every later use of that constant
        // sees it until it is replaced.
        this.message = message;
        return this;
    }

    public boolean hasMessage()
    {
        return message != null;
    }

    public String getMessage()
    {
        return this.message;
    }
}
