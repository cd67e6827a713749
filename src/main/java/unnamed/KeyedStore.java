package unnamed;

public abstract class KeyedStore
        implements ItemState {
    public PropertyBag store = new PropertyBag(this);

    public final void markRead() {
    }

    public final void markUnread() {
    }

    public byte isRead() {
        return 0;
    }

    public byte isStarred() {
        return 0;
    }

    public final byte getLevel() {
        return 0;
    }

    public final byte getKind() {
        return 0;
    }

    public byte getFlags() {
        return 0;
    }

    public final String getString(byte key) {
        return this.store.getString(key);
    }

    public final void putString(byte key, String value) {
        this.store.setString(key, value);
    }

    public final int getInt(byte key) {
        return this.store.getInt(key);
    }

    public final void putInt(byte key, int value) {
        this.store.setInt(key, value);
    }

    public final boolean getBoolean(byte key) {
        return this.store.getFlag(key);
    }

    public final void putBoolean(byte key, boolean value) {
        this.store.setFlag(key, value);
    }
}
