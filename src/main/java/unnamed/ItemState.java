package unnamed;

public interface ItemState {

    public byte isRead();
    
    public byte isStarred();
    
    public byte getLevel();
    
    public byte getKind();
    
    public byte getFlags();
    
    public void markRead();
    
    public void markUnread();
    
}//end ItemState
