/*
 * Registers two icon images under shared key objects at class load, ignoring failures.
 */
package unnamed;

public final class MoTalkIcons extends Images {
  public static Object iconKey = new Object();
  public static Object callKey = new Object();

  static {
    try {
      register(iconKey, "/motalk/_icon.png");
      register(callKey, "/motalk/call.png");
    } catch (Exception e) {
    }
  }
}
