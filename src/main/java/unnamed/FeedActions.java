package unnamed;

public interface FeedActions extends NamedProvider {
    
    public void setItemTitle(Object item, String title);
    
    public void setItemData(Object item, byte data[]);
    
    public void refresh4();
    
    public void clearAll();
    
    public void openItem(Object item);
    
    public void deleteItem(Object item);
    
    public void shareItem(Object item);
    
    public boolean isValidUrl(String url);

    public void sendEmail(String toAddress, String toName, String subject, String message, String attachmentName, boolean confirm);

    public boolean handleResult(ContactSelectionListener result);
    
    public String getTitle();
    
    public String resolveName(String data);
    
}//end FeedActions
