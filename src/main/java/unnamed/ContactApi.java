/*
 * Contact provider contract: it sends chat text or pictures to a contact item, shows friend and
 * contact lists, adds contacts, lets the user pick one through a ContactSelectionListener, and
 * resolves phone numbers to names.
 */
package unnamed;

public interface ContactApi extends NamedProvider {
    
    public void sendChatText(Object item, String text);
    
    public void sendChatPicture(Object item, byte data[]);
    
    public void showFriends();
    
    public void showContacts();
    
    public void showFriendDetails(Object item);
    
    public void refreshFriend(Object item);
    
    public void clearChatSession(Object item);
    
    public boolean hasContactWithMobile(String mobile);

    public void addContact(String name, String email, String homePhone, String officePhone, String mobile, boolean edit);

    public boolean pickContact(ContactSelectionListener result);
    
    public String getOwnMobileNumber();
    
    public String resolveName(String number);
    
}//end ContactApi
