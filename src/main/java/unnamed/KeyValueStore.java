package unnamed;

public interface KeyValueStore {
    
    void remove(String key);
    
    void put(String key, String value);
    
    boolean isReady();
    
    String[] getValues(String prefix);
}
