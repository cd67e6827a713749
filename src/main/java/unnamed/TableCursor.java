/*
 * Steps through the rows of the inherited curveTable, mapping each of the three low bytes of
 * baseColor through the current row to give one color per call. Mode 0 bounces between the first
 * and last row without end; mode 1 runs from the last row down and mode 2 from the first row up,
 * each then returning baseColor.
 */
package unnamed;

public final class TableCursor extends LookupTable {
    public int baseColor;
    public int color;

    private void reset() {
        this.row = 0;
        this.step = 1;
        this.baseColor = -1;
        this.color = this.baseColor;
    }

    private void init(int baseColor, int mode) {
        reset();
        this.baseColor = baseColor;
        this.mode = mode;
        switch (mode) {
            case 0:
            case 2:
                this.row = 0;
                this.step = 1;
                this.color = this.baseColor;
                break;
            case 1:
                // Mode 1 starts at the last row and moves toward row 0.
                this.row = (curveTable.length - 1);
                this.step = -1;
                this.color = -1;
        }
    }

    public TableCursor(int baseColor, int mode) {
        init(baseColor, mode);
    }

    public TableCursor() {
        this(0, 0);
    }

    public final int next() {
        // Once mode 1 reaches row 0, or mode 2 the last row, the row stops changing and baseColor
        // is returned as is.
        if (((this.mode == 1) && (this.row == 0)) ||
                ((this.mode == 2) && (this.row == (curveTable.length - 1))))
            return this.baseColor;
        // The top byte is kept, the three lower bytes are mapped through the current table row
        int b0 = (this.baseColor & 0xFF000000) >> 24;
        int b1 = (this.baseColor & 0xFF0000) >> 16;
        int b2 = (this.baseColor & 0xFF00) >> 8;
        int b3 = this.baseColor & 0xFF;
        this.color =
                (b0 << 24) + (curveTable[this.row][b1] << 16) +
                        (curveTable[this.row][b2] << 8) +
                        curveTable[this.row][b3];
        this.row += this.step;
        // Reverse direction at either end of the table
        if (this.row >= curveTable.length) {
            // Each end row is used twice when turning; with three rows mode 0 visits 0, 1, 2, 2,
            // 1, 0, 0, 1.
            this.step = -1;
            this.row = (curveTable.length - 1);
        } else if (this.row < 0) {
            this.step = 1;
            this.row = 0;
        }
        return this.color;
    }
}
