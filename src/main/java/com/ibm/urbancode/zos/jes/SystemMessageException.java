/*
 * Wraps the IOException as its cause where there is one. A refused logon carries only the
 * monitor's text.
 */
package com.ibm.urbancode.zos.jes;

/**
 * A failed logon to the JES job monitor, or a broken connection to it.
 */
public class SystemMessageException extends Exception {
    private static final long serialVersionUID = 1L;

    public SystemMessageException(String message) {
        super(message);
    }
    public SystemMessageException(String message, Throwable cause) {
        super(message, cause);
    }
}
