/*
 * Checks that Logger prints debug lines only when the DEBUG system property is TRUE. It loads a
 * fresh copy of the class for each case so that the singleton reads the property as it is set at
 * that moment.
 */
package com.ibm.urbancode.zos.jes;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class LoggerTest {

    /**
     * Loads Logger afresh, so that its singleton reads the DEBUG property as it is now.
     */
    private static String debugOutput(String debug) throws Exception {
        System.setProperty("DEBUG", debug);
        PrintStream original = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        URL classes = Logger.class.getProtectionDomain().getCodeSource().getLocation();
        // A null parent keeps the system class loader from returning the Logger already loaded,
        // and try-with-resources closes the loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes}, null)) {
            Class<?> fresh = loader.loadClass(Logger.class.getName());
            Object logger = fresh.getMethod("getDefault").invoke(null);
            // System.out is swapped only after getDefault, so the buffer captures only the output
            // of writeDebug.
            System.setOut(new PrintStream(buffer, true));
            fresh.getMethod("writeDebug", String.class).invoke(logger, "a debug line");
        } finally {
            System.setOut(original);
            // Clearing the property keeps it from affecting later tests.
            System.clearProperty("DEBUG");
        }
        return buffer.toString().trim();
    }

    @Test
    public void debugLinesOnlyWhenDebugIsTrue() throws Exception {
        assertEquals("a debug line", debugOutput("TRUE"));
        assertEquals("", debugOutput("false"));
    }
}
