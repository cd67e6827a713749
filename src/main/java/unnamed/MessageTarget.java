package unnamed;

public interface MessageTarget extends NamedProvider {
    public void sendMessage(String number);
}
