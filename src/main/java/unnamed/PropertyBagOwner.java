/*
 * Owner of a property bag: field counts by kind, plus load and unload hooks.
 */
package unnamed;

public interface PropertyBagOwner {

    public byte getStringFieldCount();
    
    public byte getIntFieldCount();
    
    public byte getLongFieldCount();
    
    public byte getByteFieldCount();
    
    public byte getFlagFieldCount();
    
    public void loadData();
    
    public void unloadData();
    
}//end PropertyBagOwner
