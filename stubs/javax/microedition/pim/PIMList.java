/*
 * Stands in for the JSR-75 PIM API (javax.microedition.pim.PIMList), which no registry serves.
 * Only the members the MIDlet calls are declared.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    public Enumeration items() throws PIMException;

    public boolean isSupportedField(int field);

    public void close() throws PIMException;
}
