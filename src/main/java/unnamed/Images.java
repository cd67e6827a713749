/*
 * Maps key objects to image resource paths and loads each image on first request. It caches that
 * image and, on request, a greyed copy. An unknown key or a failed load yields a shared 1x1 fully
 * transparent image rather than null. It also holds the app's two fonts, pixel metrics derived
 * from them, and the MIDlet name, version and description. The static block registers every key's
 * path, so get and getGray work once the class has initialised. Tinted and greyed copies come from
 * one pixel loop over ARGB data.
 */
package unnamed;

import Main.MORANGE;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

// Icon registry (keys registered to resource paths, loaded lazily), global fonts, layout metrics and app strings.
public class Images {
    /**
     * Maps each key to its resource path; an entry stays until the key is registered again with
     * another path.
     */
    private static Hashtable paths = new Hashtable();
    /**
     * Maps each key to its loaded image, including emptyImage for unknown keys or failed loads, so
     * a failed path is not retried until the key is registered again.
     */
    private static Hashtable cache = new Hashtable();
    /**
     * Maps each key to the greyed copy made by getGray; the entry is dropped whenever that key is
     * registered again.
     */
    private static Hashtable grayCache = new Hashtable();

    /**
     * Declared before the loaded icons below because static fields initialise in text order and
     * loadResource returns this value on failure; placed lower, a failed load there would yield
     * null.
     */
    public static final Image emptyImage = Image.createRGBImage(new int[1], 1, 1, true);

    /**
     * Identity-only keys: each is a distinct Object, so the hashtables match it by reference, and
     * each gets its path in the static block.
     */
    public static final Object helpIcon = new Object();
    public static final Object CHECKED_ICON = new Object();
    public static final Object UNCHECKED_ICON = new Object();
    public static final Object logo = new Object();
    public static final Object contactIcon = new Object();
    public static final Object chatIcon = new Object();
    public static final Object smileysIcon = new Object();
    public static final Object onlineIcon = new Object();
    public static final Object upIcon = new Object();
    public static final Object folderIcon = new Object();
    public static final Object fileIcon = new Object();
    public static final Object searchIcon = new Object();
    public static final Object contactsIcon = new Object();
    public static final Object friendsIcon = new Object();
    public static final Object categoryIcon = new Object();
    public static final Object settingsIcon = new Object();
    public static final Object inviteIcon = new Object();
    public static final Object LOCATION_ICON = new Object();
    public static final Object NEW_FRIEND_ICON = new Object();
    public static final Object badgeIcon = new Object();
    public static final Object primaryIcon = new Object();
    public static final Object secondaryIcon = new Object();
    public static final Object ICON_NORMAL = new Object();
    public static final Object ICON_SELECTED = new Object();
    public static final Object progressTile = new Object();
    public static final Object anyGenderIcon = new Object();

    /**
     * Loaded eagerly at class initialisation rather than through the registry; a resource that
     * cannot be loaded leaves emptyImage in the field.
     */
    public static final Image defaultIcon = loadResource("/default.png");
    public static final Image imageIcon = loadResource("/image.png");
    public static final Image placeholder = loadResource("/placeholder.png");
    public static final Image readItemIcon = loadResource("/rss/item_read.png");
    public static final Image callIcon = loadResource("/motalk/call.png");
    public static final Image emailIcon = loadResource("/email/_icon.png");
    public static final Image offlineIcon = loadResource("/offline.png");

    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

    public static final int iconHeight = 16;
    /**
     * Worked example with 14-pixel plain and bold fonts: lineHeight 16, baselineOffset 1,
     * labelHeight 18, labelBaseline 2, barHeight max(18, 18) = 18, textY 2 and defaultItemHeight
     * max(14, 16) + 4 = 20.
     */
    public static final int fontHeight = font.getHeight();
    public static final int lineHeight = fontHeight + 2;
    public static final int baselineOffset = (lineHeight - fontHeight) / 2;
    public static final int labelHeight = fontHeight + 4;
    public static final int labelBaseline = (labelHeight - fontHeight) / 2;
    public static final int barHeight = Math.max(boldFont.getHeight() + 4, iconHeight + 2);
    public static final int textY = (barHeight - boldFont.getHeight()) / 2;
    public static final int defaultItemHeight = Math.max(fontHeight, iconHeight) + 4;
    public static final int bottomPadding = lineHeight;

    /**
     * Read from the MIDlet properties through MORANGE.instance, which must already exist when this
     * class initialises; appDescription passes appName as its fallback, so appName has to be
     * declared above it.
     */
    public static final String appName = MORANGE.instance.getPropertyOr("MIDlet-Name", "MORANGE");
    public static final String appVersion = MORANGE.instance.getPropertyOr("MIDlet-Version", "");
    public static final String appDescription = MORANGE.instance.getPropertyOr("MIDlet-Description", appName);

    static {
        // Runs after the hashtable fields above are set, since static initialisers run in text
        // order; register only stores the path, so no image is loaded yet.
        register(helpIcon, "/help.png");
        register(CHECKED_ICON, "/checked.png");
        register(UNCHECKED_ICON, "/unchecked.png");
        register(logo, "/logo.png");
        register(contactIcon, "/person.png");
        register(onlineIcon, "/online.png");
        register(upIcon, "/up.png");
        register(folderIcon, "/folder.png");
        register(fileIcon, "/file.png");
        register(searchIcon, "/search.png");
        register(contactsIcon, "/contacts.png");
        register(friendsIcon, "/friends.png");
        register(categoryIcon, "/category.png");
        register(settingsIcon, "/settings.png");
        register(inviteIcon, "/invite.png");
        register(LOCATION_ICON, "/location.png");
        register(NEW_FRIEND_ICON, "/newfriend.png");
        register(badgeIcon, "/badge.png");
        register(primaryIcon, "/primary.png");
        register(secondaryIcon, "/secondary.png");
        register(ICON_NORMAL, "/menu.png");
        register(ICON_SELECTED, "/menu_sel.png");
        register(progressTile, "/progress.png");
        register(anyGenderIcon, "/anygender.png");
    }

    /**
     * Any exception from createImage, such as a missing resource, gives emptyImage instead of
     * propagating.
     */
    private static Image loadResource(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return emptyImage;
        }
    }

    /**
     * Replacing the path drops both cached forms, so the next get loads the new file and getGray
     * rebuilds its copy.
     */
    public static void register(Object key, String path) {
        paths.put(key, path);
        cache.remove(key);
        grayCache.remove(key);
    }

    /**
     * Injects a ready image: get returns it without consulting any path, and only the grey copy is
     * dropped so that it is rebuilt from the new image.
     */
    public static void register(Object key, Image img) {
        cache.put(key, img);
        grayCache.remove(key);
    }

    /**
     * Takes either a registry key or an Image, which is returned unchanged. For a key, the first
     * call loads and caches the image. An unregistered key caches emptyImage, so later calls for
     * it skip the path lookup.
     */
    public static Image get(Object key) {
        if (key instanceof Image) {
            return (Image) key;
        }
        if (key == null) {
            return emptyImage;
        }
        Image img = (Image) cache.get(key);
        if (img == null) {
            String path = (String) paths.get(key);
            img = path == null ? emptyImage : loadResource(path);
            cache.put(key, img);
        }
        return img;
    }

    /**
     * The grey copy is cached per key. When the source is emptyImage, that image is returned and
     * nothing is cached. A null key skips the cache lookup and ends at emptyImage through get.
     */
    public static Image getGray(Object key) {
        Image gray = key == null ? null : (Image) grayCache.get(key);
        if (gray == null) {
            Image src = get(key);
            if (src == emptyImage) {
                return emptyImage;
            }
            gray = recolor(src, 0, 0, 0, true);
            grayCache.put(key, gray);
        }
        return gray;
    }

    /**
     * Builds a fresh image on every call; tints are not cached.
     */
    public static Image tintImage(Image src, int dr, int dg, int db) {
        if (src == null || src == emptyImage) {
            return emptyImage;
        }
        return recolor(src, dr, dg, db, false);
    }

    // each pixel's colour shifted by (dr, dg, db), or made a light grey of its luminance; alpha kept
    private static Image recolor(Image src, int dr, int dg, int db, boolean gray) {
        int w = src.getWidth();
        int h = src.getHeight();
        int[] rgb = new int[w * h];
        src.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            // Channels are unpacked from ARGB and shifted. The results can leave 0..255 and are
            // clamped when packed: red 250 with dr 20 gives 270, stored as 255.
            int r = ((p >> 16) & 0xff) + dr;
            int g = ((p >> 8) & 0xff) + dg;
            int b = (p & 0xff) + db;
            if (gray) {
                // Luminance uses weights 30/59/11, which sum to 100, and is then averaged with
                // 255, so the grey lands in 127..255: black gives (0 + 255) / 2 = 127 and white
                // gives (255 + 255) / 2 = 255.
                r = g = b = ((r * 30 + g * 59 + b * 11) / 100 + 0xff) / 2;
            }
            // The original alpha byte is kept as is; clamping holds each channel within its own 8
            // bits so an overflow cannot spill into the next channel.
            rgb[i] = (p & 0xff000000) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }
}
