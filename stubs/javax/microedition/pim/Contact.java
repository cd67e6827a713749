/*
 * Stands in for the JSR-75 PIM API (javax.microedition.pim.Contact), which no registry serves.
 * Only the members the MIDlet uses are declared, with the values of the specification.
 */
package javax.microedition.pim;

public interface Contact extends PIMItem {
    public static final int EMAIL = 103;
    public static final int FORMATTED_NAME = 105;
    public static final int NAME = 106;
    public static final int TEL = 115;

    public static final int ATTR_HOME = 8;
    public static final int ATTR_MOBILE = 16;
    public static final int ATTR_WORK = 512;

    public static final int NAME_FAMILY = 0;
    public static final int NAME_GIVEN = 1;
}
