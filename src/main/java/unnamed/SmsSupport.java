package unnamed;

public final class SmsSupport
{
  /**
   * Set to -1 until the first check, then to 0 or 1, so the probe runs only once.
   */
  private static int supported = -1;

  public static boolean isSupported()
  {
    if (supported == -1)
    {
      supported = createSender() == null ? 
        0 : 
        1;
    }
    return supported == 1;
  }

  // the sender is only created when the wireless messaging classes are present
  public static TextMessageSender createSender() {
    // Any Throwable, such as a missing class, makes this return null.
    try { Class.forName("javax.wireless.messaging.MessageConnection");
      Class.forName("javax.wireless.messaging.TextMessage");
      return (TextMessageSender)Class.forName("unnamed.SmsSender").newInstance(); } catch (Throwable ex) {
    }
    return null;
  }
}
