/*
 * Declares the accessors for an item split into a header part and a data part, each with an
 * integer record id and a byte array, read and written through paired getters and setters.
 */
package unnamed;

public interface ItemData {
    
    static final byte EMPTY_BYTES[] = new byte[1];
        
    //------------------------------
    //
    // Interface Methods //
    //
    
    public void setHeaderRecordId(int flags2);
    
    public int getHeaderRecordId();
    
    public int getDataRecordId();
    
    public void setDataRecordId(int status);
    
    public void setHeaderBytes(byte payload[]);
    
    public byte[] getHeaderBytes();
    
    public void setDataBytes(byte extra[]);
    
    public byte[] getDataBytes();

}//end ItemData
