package unnamed;

public final class TableCursor extends LookupTable {
    public int start;
    public int current;

    private void reset() {
        this.slotA = 0;
        this.slotB = 1;
        this.start = -1;
        this.current = this.start;
    }

    private void init(int seed, int mode) {
        reset();
        this.start = seed;
        this.slotC = mode;
        switch (mode) {
            case 0:
            case 2:
                this.slotA = 0;
                this.slotB = 1;
                this.current = this.start;
                break;
            case 1:
                this.slotA = (curveTable.length - 1);
                this.slotB = -1;
                this.current = -1;
        }
    }

    public TableCursor(int seed, int mode) {
        init(seed, mode);
    }

    public TableCursor() {
        this(0, 0);
    }

    public final int next() {
        if (((this.slotC == 1) && (this.slotA == 0)) ||
                ((this.slotC == 2) && (this.slotA == (curveTable.length - 1))))
            return this.start;
        // The top byte is kept, the three lower bytes are mapped through the current table row
        int b0 = (this.start & 0xFF000000) >> 24;
        int b1 = (this.start & 0xFF0000) >> 16;
        int b2 = (this.start & 0xFF00) >> 8;
        int b3 = this.start & 0xFF;
        this.current =
                (b0 << 24) + (curveTable[this.slotA][b1] << 16) +
                        (curveTable[this.slotA][b2] << 8) +
                        curveTable[this.slotA][b3];
        this.slotA += this.slotB;
        // Reverse direction at either end of the table
        if (this.slotA >= curveTable.length) {
            this.slotB = -1;
            this.slotA = (curveTable.length - 1);
        } else if (this.slotA < 0) {
            this.slotB = 1;
            this.slotA = 0;
        }
        return this.current;
    }
}
