/*
 * Stands in for the JSR-75 PIM API (javax.microedition.pim.ContactList), which no registry serves.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
