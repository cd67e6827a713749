/*
 * Reads the video.snapshot.encodings system property once at class load and picks "encoding=jpeg",
 * or else "encoding=png", as the snapshot encoding. It works out once, then caches, whether camera
 * snapshots are possible. createCapture loads the camera class by reflection, and only when the
 * media API classes exist.
 */
package unnamed;

import Main.MORANGE;

public final class SnapshotSupport {

    public static String snapshotEncoding;
    private static int supportCache;

    public static String snapshotFormat() {
        // Example: a null encoding or "encoding=jpeg" gives "jpg"; "encoding=png" gives "png".
        return (snapshotEncoding == null || snapshotEncoding.equals("encoding=jpeg")) ? "jpg" : "png";
    }

    public static boolean isSnapshotSupported() {
        if(!MORANGE.instance.supportCamera) {
            return false;
        }
        // -1 means not yet known; the first call stores 1 (supported) or 0 (not). The camera flag
        // is still checked before the cache on every call.
        if(supportCache == -1) {
            supportCache = (StringUtil.isEmpty(System.getProperty("video.snapshot.encodings")) || createCapture() == null) ? 0 : 1;
        }
        return (supportCache == 1);
    }

    public static CameraCapture createCapture() {
        if(!MORANGE.instance.supportCamera) {
            return null;
        }
        try {
            // Loading these classes first makes a device without the Mobile Media API return null
            // through the catch, instead of failing.
            Class.forName("javax.microedition.media.Manager");
            Class.forName("javax.microedition.media.control.VideoControl");
            return (CameraCapture) Class.forName("unnamed.bf").newInstance();
        } catch(Throwable e) {
        }
        return null;
    }

    static {
        SnapshotSupport.snapshotEncoding = null;
        String enc = System.getProperty("video.snapshot.encodings");
        if(StringUtil.indexOfIgnoreCase(enc, "encoding=jpeg", 0) >= 0) {
            SnapshotSupport.snapshotEncoding = "encoding=jpeg";
        } else if(StringUtil.indexOfIgnoreCase(enc, "encoding=png", 0) >= 0) {
            SnapshotSupport.snapshotEncoding = "encoding=png";
        }
        SnapshotSupport.supportCache = -1;
    }
}
