/*
 * Base for objects whose data lives in a PropertyBag built with the holder as its owner; the typed
 * getters and setters forward to that bag by byte key. loadData and unloadData do nothing. Every
 * field count defaults to 0: the long and byte counts are fixed there, while the string, int and
 * flag counts can be overridden.
 */
package unnamed;

public abstract class PropertyHolder
        implements PropertyBagOwner {
    public PropertyBag properties = new PropertyBag(this);

    public final void loadData() {
    }

    public final void unloadData() {
    }

    public byte getStringFieldCount() {
        return 0;
    }

    public byte getIntFieldCount() {
        return 0;
    }

    public final byte getLongFieldCount() {
        return 0;
    }

    public final byte getByteFieldCount() {
        return 0;
    }

    public byte getFlagFieldCount() {
        return 0;
    }

    public final String getString(byte key) {
        return this.properties.getString(key);
    }

    public final void putString(byte key, String value) {
        this.properties.setString(key, value);
    }

    public final int getInt(byte key) {
        return this.properties.getInt(key);
    }

    public final void putInt(byte key, int value) {
        this.properties.setInt(key, value);
    }

    public final boolean getBoolean(byte key) {
        return this.properties.getFlag(key);
    }

    public final void putBoolean(byte key, boolean value) {
        this.properties.setFlag(key, value);
    }
}
