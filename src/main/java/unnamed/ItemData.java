package unnamed;

public interface ItemData {
    
    static final byte EMPTY_BYTES[] = new byte[1];
        
    //------------------------------
    //
    // Interface Methods //
    //
    
    public void setFlags2(int flags2);
    
    public int getCount();
    
    public int getStatus();
    
    public void setStatus(int status);
    
    public void setPayload(byte payload[]);
    
    public byte[] getPayload();
    
    public void setExtra(byte extra[]);
    
    public byte[] getExtra();

}//end ItemData
