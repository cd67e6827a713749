package unnamed;

/**
 * Base class for account objects.
 */

public class BaseAccount extends OptionItem implements PropertyBagOwner {
  public PropertyBag properties = new PropertyBag(this);

  public BaseAccount(SmartView owner) {
    super(owner);
  }
  
  public int getRank() {
    return 0;
  }
  
  public int compareRank(BaseAccount acc) {
    return getRank() - acc.getRank();
  }
  
  public boolean isSameAs(BaseAccount acc) {
    if (this == acc) {
      return true;
    }
    return false;
  }
  
  public final boolean matches(SearchQuery query, boolean includeTextSource) {
    if (getMaxLines() >= 1 && SearchQuery.containsWord(query, getTextAt(0), includeTextSource)) {
      return true;
    }
    if (getMaxLines() >= 2 && SearchQuery.containsWord(query, getTextAt(1), includeTextSource)) {
      return true;
    }
    return SearchQuery.containsWord(query, getTextSource(), includeTextSource);
  }
  
  public boolean matches(SearchQuery query) {
    return matches(query, false);
  }
  
  public byte getStringFieldCount() {
    return 0;
  }
  
  public byte getIntFieldCount() {
    return 0;
  }
  
  public byte getLongFieldCount() {
    return 0;
  }
  
  public byte getByteFieldCount() {
    return 0;
  }
  
  public byte getFlagFieldCount() {
    return 0;
  }
  
  public synchronized final void lock() {
    properties.activate();
  }

  public synchronized final void unlock() {
    properties.release();
  }

  public void loadData() {
  }

  public void unloadData() {
  }
  
  public final void reset() {
    properties.clear();
  }

  public void copyFrom(BaseAccount source) {
    properties.copyFrom(source.properties);
  }

  public final void mergeFrom(BaseAccount source) {
    properties.mergeFrom(source.properties);
  }

  public final String getString(byte key) {
    return properties.getString(key);
  }

  public final void setString(byte key, String value) {
    properties.setString(key, value);
  }

  public final void setStringIfNotEmpty(byte key, String value) {
    if (!StringUtil.isEmpty(value)) {
      setString(key, value);
    }
  }

  public final int getInt(byte key) {
    return properties.getInt(key);
  }

  public final void setInt(byte key, int value) {
    properties.setInt(key, value);
  }

  public final boolean getBoolean(byte key) {
    return properties.hasInt(key);
  }

  public final long getLong(byte key) {
    return properties.getLong(key);
  }

  public final void setLong(byte key, long value) {
    properties.setLong(key, value);
  }

  public final byte getByte(byte key) {
    return properties.getByte(key);
  }

  public final void setByte(byte key, byte value) {
    properties.setByte(key, value);
  }

  public final boolean isSet(byte key) {
    return properties.hasByte(key);
  }

  public final boolean isEmpty(byte key) {
    return properties.getFlag(key);
  }

  public final void setBoolean(byte key, boolean value) {
    properties.setFlag(key, value);
  }

  public final boolean isDirty(byte key) {
    return properties.hasFlag(key);
  }
}
