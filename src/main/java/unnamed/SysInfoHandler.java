package unnamed;

public interface SysInfoHandler {
  public void handle(ConnectionRequest connectionRequest);
}
