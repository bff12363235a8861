/*
 * Checked exception whose only content is another exception as its cause.
 */
package com.d4d.anelbee.controllers.backend;

public class NewRequestException extends Exception {
    private static final long serialVersionUID = 1L;
    public NewRequestException(Exception e) {
        super(e);
    }
}
