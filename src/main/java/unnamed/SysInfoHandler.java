/*
 * Callback for system-info messages, registered by tag or action.
 */
package unnamed;

public interface SysInfoHandler {
  public void handle(SysInfoMessage connectionRequest);
}
