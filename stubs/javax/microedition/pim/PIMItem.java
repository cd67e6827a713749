/*
 * Stands in for the JSR-75 PIM API (javax.microedition.pim.PIMItem), which no registry serves.
 * Only the members the MIDlet calls are declared.
 */
package javax.microedition.pim;

public interface PIMItem {
    public int countValues(int field);

    public String getString(int field, int index);

    public String[] getStringArray(int field, int index);

    public int getAttributes(int field, int index);
}
