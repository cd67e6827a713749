package unnamed;

public interface TextInputListener extends NamedProvider {

    public void onTextEntered(String input);
    
}//end TextInputListener
