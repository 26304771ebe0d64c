/*
 * Speaks a line-based request and reply protocol with the job monitor over one socket. Every call
 * goes through request, which writes the command and any body lines, flushes, and blocks until one
 * reply line arrives. readLines then reads the number of further lines that an OK reply announces.
 * connect must run first, because it creates the socket and both streams. An ERROR reply becomes a
 * JMException, or null from getStatus; I/O failures and a refused logon become a
 * SystemMessageException.
 */
package com.ibm.urbancode.zos.jes;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One TCP connection to the JES job monitor. A request is a line of UTF-8 text, for SUBMIT
 * followed by the JCL lines; the reply is "OK ..." or "ERROR <text>", and for STATUS and OUTPUT
 * the "OK <n>" line is followed by n lines.
 */
public class JMConnection {
    Socket socket;
    BufferedReader in;
    BufferedWriter out;

    /**
     * Opens the socket and logs on; a refused logon or a failed connection throws.
     */
    public void connect (String host, String port, String userid, String password) throws SystemMessageException {
        try {
            // A port that is not a number throws NumberFormatException here. It is not wrapped,
            // and it is thrown before any socket is opened.
            socket = new Socket (host, Integer.parseInt(port));
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SystemMessageException("Failed to connect to " + host + ":" + port, e);
        }
        // The logon goes out as one space-separated line, and the text after ERROR becomes the
        // exception message, for example "LOGON refused".
        String reply = request ("LOGON " + userid + " " + password, null);
        if (isError(reply)) {
            throw new SystemMessageException(errorText(reply));
        }
    }

    /**
     * Returns the reply "OK <jobid>" as it is.
     */
    public String submit (String jcl) throws JMException, SystemMessageException {
        // Splits on LF or CRLF. String.split drops trailing empty strings, so "//A\n//B\n" is sent
        // as SUBMIT 2 followed by two lines.
        return submitLines(Arrays.asList(jcl.split("\\r?\\n")));
    }
    public String submit (File jclFile) throws IOException, JMException, SystemMessageException {
        return submitLines(Files.readAllLines(jclFile.toPath(), StandardCharsets.UTF_8));
    }
    private String submitLines (List<String> lines) throws JMException, SystemMessageException {
        // The count in the header is what tells the monitor where the JCL lines end, so it must
        // equal the number of lines sent.
        return checkOk(request("SUBMIT " + lines.size(), lines));
    }
    /**
     * The monitor reads the JCL from the data set, e.g. "USER.JCL(MYJOB)".
     */
    public String submitDs (String dsname) throws JMException, SystemMessageException {
        return checkOk(request("SUBMITDS " + dsname, null));
    }

    /**
     * Returns the job's status lines, or null when the monitor does not know the job.
     */
    public ArrayList<String> getStatus (String jobid) throws SystemMessageException {
        String reply = request("STATUS " + jobid, null);
        if (isError(reply)) {
            // Any ERROR reply counts as an unknown job here, whereas the other calls throw.
            return null;
        }
        return readLines(reply);
    }

    /**
     * Returns at most cutoff lines of one spool data set of the job.
     */
    public InputStream getOutputSDS (String jobid, String dsname, int cutoff) throws JMException, SystemMessageException {
        // The count in the OK reply, not cutoff, decides how many lines are read.
        ArrayList<String> lines = readLines(checkOk(request("OUTPUT " + jobid + " " + dsname + " " + cutoff, null)));
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append('\n');
        }
        // The lines are joined with '\n' and encoded in the platform default charset. An "OK 0"
        // reply gives an empty stream.
        return new ByteArrayInputStream(text.toString().getBytes());
    }

    public void disconnect () throws IOException {
        try {
            // LOGOFF is sent without waiting for a reply, and the finally block closes the socket
            // even when the write fails.
            out.write("LOGOFF\n");
            out.flush();
        } finally {
            socket.close();
        }
    }

    private String request (String command, List<String> lines) throws SystemMessageException {
        try {
            out.write(command + "\n");
            if (lines != null) {
                for (String line : lines) {
                    out.write(line + "\n");
                }
            }
            out.flush();
            return readLine();
        } catch (IOException e) {
            // Only the first word of the command goes into the message, so the password sent with
            // LOGON never appears in it.
            throw new SystemMessageException("Request " + command.split(" ")[0] + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Reads the n lines that follow the reply "OK <n>".
     */
    private ArrayList<String> readLines (String reply) throws SystemMessageException {
        // Reads the second space-separated word, so "OK 3" reads three lines. A reply with no
        // count throws ArrayIndexOutOfBoundsException, and one whose count is not a number throws
        // NumberFormatException.
        int count = Integer.parseInt(reply.split(" ")[1]);
        ArrayList<String> lines = new ArrayList<String>();
        try {
            for (int i = 0; i < count; i++) {
                lines.add(readLine());
            }
        } catch (IOException e) {
            throw new SystemMessageException("Failed to read the reply: " + e.getMessage(), e);
        }
        return lines;
    }

    private String readLine () throws IOException {
        String line = in.readLine();
        // End of stream becomes an IOException, so callers never receive a null reply; request and
        // readLines wrap it.
        if (line == null) {
            throw new IOException("connection closed by the job monitor");
        }
        return line;
    }

    private static boolean isError (String reply) {
        // Only the prefix is checked, so any other reply counts as success.
        return reply.startsWith("ERROR");
    }
    private static String errorText (String reply) {
        // "ERROR job not found" gives "job not found".
        return reply.substring("ERROR".length()).trim();
    }
    private static String checkOk (String reply) throws JMException {
        if (isError(reply)) {
            throw new JMException(errorText(reply));
        }
        return reply;
    }
}
