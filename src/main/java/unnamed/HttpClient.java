package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

/**
 * Utility to support HTTP protocol.
 */
public final class HttpClient {

    /**
     * Assigns standard headers to the specified connection.
     * @param con the connection to configurate.
     * @throws IOException on error.
     */
    private static void setHeaders(HttpConnection con) throws IOException {
        con.setRequestProperty("Accept", "*/*");
        if (HttpConnection.POST.equals(con.getRequestMethod()))
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        con.setRequestProperty("Connection", "Close"); //disable persistent connection
    }

    public static byte[] requestBytes(String proxy, String url, String method, Hashtable props, byte[] senddata, Hashtable responseHeaders) throws IOException {
        if (!url.startsWith("http://")) return null;
        int pos = url.indexOf('/', "http://".length());
        if (pos < 0) { // no path: ask for the root
            pos = url.indexOf('?') < 0 ? url.length() : url.indexOf('?');
            url = url.substring(0, pos) + "/" + url.substring(pos);
        }
        String remoteHost = url.substring("http://".length(), pos);
        String uri = url.substring(pos);
        return requestWithRetry(proxy, remoteHost, uri, method, props, senddata, responseHeaders);
    }

    /**
     * HTTP request. Retries the request once if the response contains a WML page.
     * @param proxy WAP proxy host[:port], or empty to reach the host directly.
     * @param remoteHost the HTTP host that runs the targeted Web application.
     * @param uri URL of the target.
     * @param method HTTP method - POST/GET.
     * @param props <code>Hashtable</code> of customized HTTP headers.
     * @param req request data.
     * @param responseHeaders pass <code>null</code> to ignore response headers - otherwise set an empty hashtable
     * here to retrieve response headers.
     * @return the response data.
     * @throws IOException on error.
     */
    public static byte[] requestWithRetry(String proxy, String remoteHost, String uri, String method, Hashtable props,
                                          byte[] req, Hashtable responseHeaders) throws IOException {
        byte[] resp = doRequest(proxy, remoteHost, uri, method, props, req, responseHeaders); //first attempt
        // Null responses and responses under 10 bytes are returned without the WML check.
        if (resp == null || resp.length < 10) return resp;
        // Only the first 4096 bytes are searched, case-insensitively, for "<wml>". On a match the
        // request is repeated once after 1 s, and the second result is returned as it is.
        if (StringUtil.indexOfIgnoreCase(StringUtil.decode(resp, 0, Math.min(4096, resp.length)), "<wml>", 0) >= 0) {
            try {
                Thread.sleep(1000); //wait for 1 sec
            }
            catch (Exception ignored) {
            }
            return doRequest(proxy, remoteHost, uri, method, props, req, responseHeaders); //second attempt
        }
        return resp;
    }

    /**
     * The real HTTP request frontend.
     * @param proxy WAP proxy host[:port], or empty to reach the host directly.
     * @param remoteHost the HTTP host that runs the targeted Web application.
     * @param uri the physical address of the target.
     * @param method POST/GET etc,
     * @param props additional properties.
     * @param req request data.
     * @param responseHeaders trap for response headers.
     * @return the response data.
     * @throws IOException on error.
     */
    private static byte[] doRequest(String proxy, String remoteHost, String uri, String method,
                                    Hashtable props, byte[] req, Hashtable responseHeaders) throws IOException {
        // With a proxy, the connection goes to the proxy and the real host is sent in
        // X-Online-Host.
        String url = "http://" + (!StringUtil.isEmpty(proxy) ? proxy : remoteHost) + uri;
        long startTime = System.currentTimeMillis();
        MORANGE.instance.log.logLine("request: " + url);
        HttpConnection con = (HttpConnection) Connector.open(url);
        OutputStream os = null;
        DataInputStream dis = null;
        byte[] resp;
        try {
            con.setRequestMethod(method);
            setHeaders(con);
            if (!StringUtil.isEmpty(proxy)) con.setRequestProperty("X-Online-Host", remoteHost);
            // Custom headers are set after the standard ones, so a matching key replaces the
            // standard value.
            if (props != null) {
                Enumeration en = props.keys();
                while (en.hasMoreElements()) {
                    String key = (String) en.nextElement();
                    con.setRequestProperty(key, (String) props.get(key));
                }
            }
            int reqLen = (req == null) ? 0 : req.length;
            // Content-Length is sent only for POST, and is 0 when there is no body.
            if (method.equals(HttpConnection.POST)) {
                con.setRequestProperty("Content-Length", String.valueOf(reqLen));
                MORANGE.instance.log.log("ReqLen: " + reqLen, true);
            }
            if (req != null) {
                os = con.openOutputStream();
                os.write(req);
            }
            // Asking for the response code sends the request. The header loop below stops at the
            // first null field.
            con.getResponseCode();
            if (responseHeaders != null) { //store response headers
                String value = null;
                for (int i = 0; (value = con.getHeaderField(i)) != null; ++i)
                    responseHeaders.put(con.getHeaderFieldKey(i), value);
            }
            // A length of -1 means unknown, so the body is read in 1024-byte chunks until end of
            // stream.
            int respLen = (int) con.getLength(); //may be -1
            dis = con.openDataInputStream();
            if (respLen >= 0) {
                resp = new byte[respLen];
                dis.readFully(resp);
            }
            else { // length unknown: read until end of stream
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int n;
                while ((n = dis.read(buf)) != -1) bos.write(buf, 0, n);
                resp = bos.toByteArray();
            }
        } finally {
            // Streams and the connection are closed even when the request fails.
            if (os != null) os.close();
            if (dis != null) dis.close();
            con.close();
        }
        int lst = (int) (System.currentTimeMillis() - startTime);
        // Bodies over 1000 bytes are logged only as a byte count.
        MORANGE.instance.log.log("resp[" + lst + " ms]: " + (resp.length > 1000 ? (resp.length + " bytes") : StringUtil.decode(resp)), true);
        return resp;
    }

}
