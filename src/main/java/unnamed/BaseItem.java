/*
 * Holds an item's values in a PropertyBag keyed by byte and exposes typed get, set and has
 * accessors that forward to it, so subclasses only choose keys. Subclasses override the
 * field-count methods, getRank, compareRank and isSameAs to describe and order themselves; the
 * defaults report no fields, rank 0 and identity equality. Text search runs through the final
 * matches method, which reads up to two display lines and then the text source. lock and unlock
 * are synchronized on the item and forward to the bag's activate and release.
 */
package unnamed;

/**
 * Base class for account objects.
 */

public class BaseItem extends OptionItem implements PropertyBagOwner {
  public PropertyBag properties = new PropertyBag(this);

  public BaseItem(SmartView owner) {
    super(owner);
  }
  
  public int getRank() {
    return 0;
  }
  
  /**
   * Positive when this item ranks above the other: ranks 5 and 2 give 3. With the default getRank
   * both sides are 0, so every pair compares equal.
   */
  public int compareRank(BaseItem other) {
    return getRank() - other.getRank();
  }
  
  public boolean isSameAs(BaseItem other) {
    if (this == other) {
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

  public void copyFrom(BaseItem source) {
    properties.copyFrom(source.properties);
  }

  public final void mergeFrom(BaseItem source) {
    properties.mergeFrom(source.properties);
  }

  public final String getString(byte key) {
    return properties.getString(key);
  }

  public final void setString(byte key, String value) {
    properties.setString(key, value);
  }

  /**
   * An empty value leaves whatever the key already held.
   */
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

  public final boolean hasInt(byte key) {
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

  public final boolean hasByte(byte key) {
    return properties.hasByte(key);
  }

  public final boolean getBoolean(byte key) {
    return properties.getFlag(key);
  }

  public final void setBoolean(byte key, boolean value) {
    properties.setFlag(key, value);
  }

  public final boolean hasBoolean(byte key) {
    return properties.hasFlag(key);
  }
}
