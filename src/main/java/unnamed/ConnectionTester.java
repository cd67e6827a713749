/*
 * Runs as a thread that checks whether a URL can be reached by opening it and writing
 * Communicator.pingBytes, then records the outcome in success and logs the elapsed time. The
 * caller shares a lock object and is notified once when the thread starts and again when the
 * attempt ends; finished is set after the second notification. HTTP connections are sent as a POST
 * with fixed headers.
 */
package unnamed;

import Main.MORANGE;

import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

public final class ConnectionTester extends Thread {
    public boolean success = false;
    public String url;
    public String host;
    public Object lock;
    public volatile boolean finished = false;

    public ConnectionTester(String url, String host, Object lock) {
        this.url = url;
        this.host = host;
        this.lock = lock;
    }

    public final void run() {
        finished = false;
        // Wakes a caller waiting on lock so that it knows the test has begun.
        synchronized (lock) {
            lock.notifyAll();
        }
        long startTime = System.currentTimeMillis();
        MORANGE.instance.log.logLine("TestConn: " + url);
        StreamConnection conn = null;
        OutputStream out = null;
        try {
            conn = (StreamConnection)Connector.open(url);
            if (conn instanceof HttpConnection) {
                HttpConnection httpConn = (HttpConnection)conn;
                httpConn.setRequestMethod(HttpConnection.POST);
                httpConn.setRequestProperty("Accept", "*/*");
                httpConn.setRequestProperty("Content-Type", "application/octet-stream");
                httpConn.setRequestProperty("Cache-Control", "no-cache");
                httpConn.setRequestProperty("Connection", "Close");
                // The target host is sent in X-Online-Host only when a WAP proxy is configured;
                // otherwise the header is left out.
                if (!StringUtil.isEmpty(Communicator.wapProxy)) {
                    httpConn.setRequestProperty("X-Online-Host", host);
                }
            }
            out = conn.openOutputStream();
            IoUtil.writeBlock(out, Communicator.pingBytes);
            // Success means the connection opened and the block was written and closed; no
            // response is read.
            out.close();
            conn.close();
            MORANGE.instance.log.logLine("TestConn succeeded(" + (System.currentTimeMillis() - startTime) + " ms)");
            success = true;
        } catch (Exception e) {
            MORANGE.instance.log.log("TestConn failed(" + (System.currentTimeMillis() - startTime) + " ms): " + e, true);
            success = false;
            // On failure, whatever was opened is closed, and errors from closing are ignored.
            try {
                if (out != null) out.close();
                if (conn != null) conn.close();
            } catch (Exception ignored) {
            }
        }
        synchronized (lock) {
            lock.notifyAll();
        }
        finished = true;
    }
}
