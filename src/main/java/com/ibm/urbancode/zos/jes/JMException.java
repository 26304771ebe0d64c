/*
 * Carries only the monitor's error text and never has a cause.
 */
package com.ibm.urbancode.zos.jes;

/**
 * A request that the JES job monitor refused, or a job it could not find.
 */
public class JMException extends Exception {
    private static final long serialVersionUID = 1L;

    public JMException(String message) {
        super(message);
    }
}
