/*
 * Sends one anonymous-keyed usage record per report to a statistics server by issuing HTTP GET
 * requests whose query string carries the tool name, mode, version, a user hash and the user name.
 * The public entry points return at once and leave the work to a daemon thread, which hashes the
 * user name, picks the live or dev route and lets any failure vanish. On the live route a failing
 * front server causes the whole list to be sent again to a second server; the dev route has one
 * server and no retry.
 */
package com.ericsson.usage;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;

/**
 * The tool can upload usage statistics to a usage server.
 *
 */
public class Usage {

    private static final String SERVER_ADDRESS = "http://usage-frontend.example/usage/storage?name=";
    private static final String BACKEND_SERVER_ADDRESS = "http://usage-backend.example/usage/storage?name=";
    private static final String DEV_BACKEND_SERVER_ADDRESS = "http://usage-backend-dev.example/usage/storage?name=";
    /**
     * Used for both the connect and the read limit of each request.
     */
    private static final int HTTP_TIMEOUT = 10000; // ms

    private Usage() {
    }

    /**
     * Upload the usage statistics in a background thread to the live server.
     *
     * @param tool        the tool
     * @param reports     the reports to upload
     */
    public static void report(final Tool tool, final List<Report> reports) {
        report(tool, reports, false);
    }

    /**
     * Upload the usage statistics in a background thread.
     *
     * @param tool        the tool
     * @param reports     the reports to upload
     * @param useDev      sends data to the dev server if true, otherwise to live server
     */
    public static void report(final Tool tool, final List<Report> reports, final boolean useDev) {
        final Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                upload(tool, reports, useDev);
            }

        }, "Core-Usage");
        // Being a daemon, the thread does not keep the JVM alive, so uploads still running at exit
        // are dropped.
        thread.setDaemon(true);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    // executed in the background
    private static void upload(final Tool tool, final List<Report> reports, final boolean useDev) {
        try {
            final String uname = System.getProperty("user.name");
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            // The user name is encoded with the platform default charset before hashing, so the
            // same name may hash differently on hosts with different charsets.
            final byte[] md5 = digest.digest(uname.getBytes());
            // Signum 1 keeps the hash positive; for example digest bytes 0x00 0x1F give 31, which
            // buildUrl renders as "1F", so leading zero bytes disappear from the ID.
            final BigInteger userId = new BigInteger(1, md5);
            if (useDev)
                sendReportToDev(tool, reports, userId, uname);
            else
                sendReportToLive(tool, reports, userId, uname);
        } catch (Exception e) {
            // ignore
        }
    }

    private static void sendReportToLive(Tool tool, List<Report> reports, BigInteger userId, String uname) throws IOException {
        try {
            sendReports(SERVER_ADDRESS, tool, reports, userId, uname);
        } catch (IOException ioe) {
            // The retry resends every report from the first one, including any the front server
            // already accepted; a failure here propagates to upload, where it is ignored.
            sendReports(BACKEND_SERVER_ADDRESS, tool, reports, userId, uname);
        }
    }

    private static void sendReportToDev(Tool tool, List<Report> reports, BigInteger userId, String uname) {
        try {
            sendReports(DEV_BACKEND_SERVER_ADDRESS, tool, reports, userId, uname);
        } catch (IOException e) {
            // no failover on dev server
        }
    }

    private static void sendReports(String serverAddress, Tool tool, List<Report> reports, BigInteger userId, String uname) throws IOException {
        for (Report record : reports) {
            final URL url = new URL(buildUrl(serverAddress, tool, record, userId, uname));
            final URLConnection con = url.openConnection();
            con.setConnectTimeout(HTTP_TIMEOUT);
            con.setReadTimeout(HTTP_TIMEOUT);
            // Opening the input stream is what actually sends the request; the body is discarded,
            // and for HTTP an error status surfaces here as an IOException that stops the loop.
            con.getInputStream().close();
        }
    }

    private static String buildUrl(String serverAddress, Tool tool, Report record, BigInteger userId, String uname) {
        final StringBuilder sb = new StringBuilder(serverAddress);
        // The tool name goes in unencoded, unlike the other values.
        sb.append(tool.getName());
        sb.append("&mode=");
        try {
            sb.append(URLEncoder.encode(record.getMode(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            sb.append(record.getMode());
        }
        sb.append("&version=");
        try {
            sb.append(URLEncoder.encode(record.getVersion(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            sb.append(record.getVersion());
        }
        sb.append("&uuid=");
        // The hash appears in uppercase hex.
        sb.append(userId.toString(16).toUpperCase());
        sb.append("&uname="); 
        try { 
            // The name is lowercased before encoding, so "A B" becomes "a+b"; if UTF-8 were
            // unsupported the raw text would be appended instead.
            sb.append(URLEncoder.encode(uname.toLowerCase(), "UTF-8")); 
        } catch (UnsupportedEncodingException e) { 
            sb.append(uname.toLowerCase());            
        }
        return sb.toString();
    }
}
