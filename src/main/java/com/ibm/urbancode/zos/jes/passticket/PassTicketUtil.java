/*
 * Generates a RACF PassTicket for a user and application id, for use in place of a password, and
 * logs a hint when generation fails.
 */
package com.ibm.urbancode.zos.jes.passticket;

import com.ibm.eserver.zos.racf.IRRPassTicket;
import com.ibm.eserver.zos.racf.IRRPassTicketGenerationException;
import com.ibm.urbancode.zos.jes.Logger;

public class PassTicketUtil {
    
    public static String generatePassTicket (String userid, String applid, String libpath) throws Exception {
    
        try {
            // The user id is upper-cased first, so both the ticket request and the error message
            // use that form.
            userid = userid.toUpperCase();
            Logger.getDefault().writeLog("Generating passticket. ");
            
            if (libpath != null && libpath.length() > 0) {
                // A non-empty libpath is put in front of java.library.path, joined with a colon.
                System.setProperty("java.library.path", libpath + ":" + System.getProperty("java.library.path"));
            }
            
            IRRPassTicket pt = new IRRPassTicket();
            String password = pt.generate(userid,applid);
            return password;
        } catch (IRRPassTicketGenerationException e) {
            Logger.getDefault().writeError("Failed to generate passticket for user(" + userid + ") applid(" + applid + ")");
            // The exception text must match this string exactly, ignoring case; any other failure
            // gets the general pointer, and the exception is rethrown in both cases.
            if ("SafRc=8, racfRc=8 racfRsn=16".equalsIgnoreCase(e.toString())) { // SafRc:8  racfRc:8 RSN:16
                Logger.getDefault().writeError ("Not authorized to use passticket.");
            } else {
                Logger.getDefault().writeError("See the 'Return and reason codes' section of the R_gensec chapter in z/OS Security Server RACF Callable Services book");
            }
            throw e;
        } 
        
    }
}
