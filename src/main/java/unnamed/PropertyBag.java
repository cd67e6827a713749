/*
 * Holds fixed-size arrays of string, int, long, byte and boolean values, sized by a
 * PropertyBagOwner, plus one int mask per type in which bit n marks index n as set. Setters write
 * the value and set its bit. copyFrom replaces all values and masks, while mergeFrom overlays only
 * the entries the other bag has marked. A reference count drives the owner: activate calls
 * loadData when the count reaches 1, and release calls unloadData when it reaches 0.
 */
package unnamed;

// Storage for typed properties, with a bit mask per type marking the values that were set.
public final class PropertyBag {
    // shared members:
    public int refCount;
    
    /**
     * Arrays are indexed by byte and masks are ints, so each type has distinct set bits only for
     * indices 0 to 31.
     */
    public String[] stringValues;
    public int[] intValues;
    public long[] longValues;
    public byte[] byteValues;
    public boolean[] flagValues;

    public int stringSet;
    public int intSet;
    public int longSet;
    public int byteSet;
    public int flagSet;

    // internal:
    private PropertyBagOwner owner;

    public PropertyBag(PropertyBagOwner owner) {
        this.stringValues = new String[owner.getStringFieldCount()];
        this.intValues = new int[owner.getIntFieldCount()];
        this.longValues = new long[owner.getLongFieldCount()];
        this.byteValues = new byte[owner.getByteFieldCount()];
        this.flagValues = new boolean[owner.getFlagFieldCount()];

        // clear runs before owner is assigned; it only touches the arrays and masks.
        clear();
        this.refCount = 0;
        this.owner = owner;
    }

    /**
     * Counts a reference without loading, unlike activate: retain then activate gives count 2, so
     * loadData is not called.
     */
    public final synchronized void retain() {
        this.refCount++;
    }

    public final synchronized void activate() {
        this.refCount++;
        if (this.refCount == 1) {
            this.owner.loadData();
        }
    }

    public final synchronized void release() {
        this.refCount--;
        // The count is floored at zero, so each extra release calls unloadData again.
        if (this.refCount < 0) {
            this.refCount = 0;
        }
        if (this.refCount == 0) {
            this.owner.unloadData();
        }
    }

    public final void clear() {
        // clear everything 
        // mark all primitive types as not-set
        for (byte n = 0; n < this.stringValues.length; n++) {
            this.stringValues[n] = null;
        }
        for (byte n = 0; n < this.intValues.length; n++) {
            this.intValues[n] = 0;
        }
        for (byte n = 0; n < this.longValues.length; n++) {
            this.longValues[n] = 0;
        }
        for (byte n = 0; n < this.byteValues.length; n++) {
            this.byteValues[n] = 0;
        }
        for (byte n = 0; n < this.flagValues.length; n++) {
            this.flagValues[n] = false;
        }
        this.stringSet =
        this.intSet =
        this.longSet =
        this.byteSet =
        this.flagSet = 0;
    }

    /**
     * Reads otherBag's arrays at this bag's lengths, so otherBag needs arrays at least as long, as
     * bags from the same owner counts have.
     */
    public final void copyFrom(PropertyBag otherBag) {
        // copy values.
        for (byte n = 0; n < this.stringValues.length; n++) {
            this.stringValues[n] = otherBag.stringValues[n];
        }
        for (byte n = 0; n < this.intValues.length; n++) {
            this.intValues[n] = otherBag.intValues[n];
        }
        for (byte n = 0; n < this.longValues.length; n++) {
            this.longValues[n] = otherBag.longValues[n];
        }
        for (byte n = 0; n < this.byteValues.length; n++) {
            this.byteValues[n] = otherBag.byteValues[n];
        }
        for (byte n = 0; n < this.flagValues.length; n++) {
            this.flagValues[n] = otherBag.flagValues[n];
        }

        this.stringSet = otherBag.stringSet;
        this.intSet = otherBag.intSet;
        this.longSet = otherBag.longSet;
        this.byteSet = otherBag.byteSet;
        this.flagSet = otherBag.flagSet;
    }

    /**
     * Example: this intSet 0b01 and other intSet 0b10 copy only intValues[1], and the mask becomes
     * 0b11.
     */
    public final void mergeFrom(PropertyBag otherBag) {
        // copy values, only where otherBag has them marked as set
        for (byte n = 0; n < this.stringValues.length; n++) {
            if ((otherBag.stringSet & (1 << n)) != 0) {
                this.stringValues[n] = otherBag.stringValues[n];
            }
        }
        for (byte n = 0; n < this.intValues.length; n++) {
            if ((otherBag.intSet & (1 << n)) != 0) {
                this.intValues[n] = otherBag.intValues[n];
            }
        }
        for (byte n = 0; n < this.longValues.length; n++) {
            if ((otherBag.longSet & (1 << n)) != 0) {
                this.longValues[n] = otherBag.longValues[n];
            }
        }
        for (byte n = 0; n < this.byteValues.length; n++) {
            if ((otherBag.byteSet & (1 << n)) != 0) {
                this.byteValues[n] = otherBag.byteValues[n];
            }
        }
        for (byte n = 0; n < this.flagValues.length; n++) {
            if ((otherBag.flagSet & (1 << n)) != 0) {
                this.flagValues[n] = otherBag.flagValues[n];
            }
        }

        this.stringSet |= otherBag.stringSet;
        this.intSet |= otherBag.intSet;
        this.longSet |= otherBag.longSet;
        this.byteSet |= otherBag.byteSet;
        this.flagSet |= otherBag.flagSet;
    }

    /**
     * After clear, unset slots hold null; the value passes through StringUtil.nullToEmpty. There
     * is no hasString, so test stringSet directly.
     */
    public final String getString(byte index) {
        return StringUtil.nullToEmpty(this.stringValues[index]);
    }

    public final void setString(byte index, String value) {
        this.stringValues[index] = StringUtil.nullToEmpty(value);
        this.stringSet |= 1 << index;
    }

    /**
     * Returns 0 for an unset slot; use hasInt to tell that apart from an explicit zero.
     */
    public final int getInt(byte index) {
        return this.intValues[index];
    }

    public final void setInt(byte index, int value) {
        this.intValues[index] = value;
        this.intSet |= 1 << index;
    }

    public final boolean hasInt(byte index) {
        return (this.intSet & (1 << index)) != 0;
    }

    /**
     * There is no hasLong; test longSet directly.
     */
    public final long getLong(byte index) {
        return this.longValues[index];
    }

    public final void setLong(byte index, long value) {
        this.longValues[index] = value;
        this.longSet |= 1 << index;
    }

    public final byte getByte(byte index) {
        return this.byteValues[index];
    }

    public final void setByte(byte index, byte value) {
        this.byteValues[index] = value;
        this.byteSet |= 1 << index;
    }

    public final boolean hasByte(byte index) {
        return (this.byteSet & (1 << index)) != 0;
    }

    public final boolean getFlag(byte index) {
        return this.flagValues[index];
    }

    public final void setFlag(byte index, boolean value) {
        this.flagValues[index] = value;
        this.flagSet |= 1 << index;
    }

    public final boolean hasFlag(byte index) {
        return (this.flagSet & (1 << index)) != 0;
    }
}
