/*
 * Stands in for the JSR-75 PIM API (javax.microedition.pim.PIMException), which no registry serves.
 */
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException() {
        super();
    }

    public PIMException(String detailMessage) {
        super(detailMessage);
    }
}
