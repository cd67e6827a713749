package unnamed;

public interface TaskCallback {
    String[] STATUS_MESSAGES = {
    	Lang.translate("Status OK"), 
    	Lang.translate("In progress"), 
    	Lang.translate("Morange has no permission to access local phone book."), 
    	Lang.translate("Memory not enough."),
    	Lang.translate("Cancelled by user.")};
    
    void onResult(PhoneContactListener result, Object data);

    boolean isCancelled();

    void onStart();

    byte getState();

    void onFinish();
}
