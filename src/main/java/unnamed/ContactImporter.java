/*
 * Declares a contact importer that is prepared with a PhoneContactListener sink and a lock object,
 * opens the phone book, starts and stops an import, and reports a byte state.
 */
package unnamed;

public interface ContactImporter {
    String[] STATUS_MESSAGES = {
    	Lang.translate("Status OK"), 
    	Lang.translate("In progress"), 
    	Lang.translate("Morange has no permission to access local phone book."), 
    	Lang.translate("Memory not enough."),
    	Lang.translate("Cancelled by user.")};
    
    void prepare(PhoneContactListener sink, Object lock);

    boolean openPhoneBook();

    void startImport();

    byte getState();

    void stopImport();
}
