/*
 * Writes log lines to standard output and errors to standard error through one shared instance;
 * debug lines appear only when the DEBUG environment variable or system property equals true,
 * ignoring case.
 */
package com.ibm.urbancode.zos.jes;

public class Logger {
    boolean debug = false;
    
    private static Logger logger = null; 
    
    // Singleton Logger
    public static Logger getDefault() {  
        if (logger == null) {
            logger = new Logger();
        }
        return logger;
    }
    
    private Logger () {
        if (System.getenv("DEBUG") != null && System.getenv("DEBUG").equalsIgnoreCase("true") ) {
            debug = true;    
        }
        
        // Both settings are read once, when getDefault first creates the instance.
        if (!debug && System.getProperty("DEBUG") != null && System.getProperty("DEBUG").equalsIgnoreCase("true") ) {
            debug = true;
        }
    }
    public void writeDebug (String info) {
        if (debug) {
            System.out.println (info);
        }
    }
    public void writeLog (String info) {
        System.out.println (info);
    }
    public void writeError (String info) {
        System.err.println (info);
    }
    public void writeError (String str, Throwable t) {
        System.err.println (str);
        t.printStackTrace();
    }
}
