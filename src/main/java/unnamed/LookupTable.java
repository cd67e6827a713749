package unnamed;

public class LookupTable {

    public int mode;

    public int step;

    public int row;

    public static byte[][] curveTable; //stores color lookup tables

    static {
        // Each of the 13 rows offsets j by accum minus 128, clamped to 0..255. Here accum starts
        // at 30 and grows by 10, so row 0 maps j to j-98 and row 12 maps j to j+22.
        curveTable = new byte[13][256];
        int adjust = 10;
        int accum = 0;
        for (int i = 0; i < 13; ++i) {
            if ((accum += adjust) > 158) {
                adjust = -10;
                accum = 158;
            }
            else if (accum < 30) {
                adjust = 10;
                accum = 30;
            }
            for (int j = 0; j < 256; ++j)
                curveTable[i][j] = (byte) Math.max(0, Math.min(255, j - 128 + accum));
        }
    }

}
