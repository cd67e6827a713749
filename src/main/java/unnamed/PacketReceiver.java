/*
 * Reads packets from a Communicator on a background thread and routes each one to a registered
 * handler. run() loops: it sends a keep-alive ping once keepAliveInterval has passed, reads a
 * packet, dispatches it and sleeps 200 ms. Control packets go to kick handling. System-info
 * packets (type 18) go to handlers keyed by tag or action byte. All other packets go to a
 * MessageHandler chosen by type, after unwrapping types 16 and 17 to their inner type. An
 * IOException while reading or dispatching restarts the session and ends the thread.
 */
package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class PacketReceiver implements Runnable {
  private Communicator connection;
  private Hashtable processorsByType;
  /**
   * Holds two kinds of keys. String tag keys are one-shot and removed on first use; Byte action
   * keys stay registered. A second put with the same key replaces the first.
   */
  private Hashtable sysInfoHandlers;
  public volatile boolean running;

  public PacketReceiver(Communicator conn) {
    connection = conn;
    processorsByType = new Hashtable();
    sysInfoHandlers = new Hashtable();
    running = false;
  }

  public final void addNamedHandler(String name, SysInfoHandler h) {
    sysInfoHandlers.put(name, h);
  }

  public final void addActionHandler(byte action, SysInfoHandler h) {
    sysInfoHandlers.put(new Byte(action), h);
  }

  public final void addProcessor(int kind, MessageHandler p) {
    processorsByType.put(new Integer(kind), p);
  }

  /**
   * Removes only if p is still the registered handler, so a handler cannot remove one registered
   * later for the same kind.
   */
  public final void removeProcessor(int kind, MessageHandler p) {
    Integer k = new Integer(kind);
    if (processorsByType.get(k) == p) {
      processorsByType.remove(k);
    }
  }

  public final void stop() {
    running = false;
  }

  /**
   * run() sets running to true itself. stop() makes the loop exit after the current read and
   * dispatch.
   */
  public final void start() {
    running = false;
    new Thread(this).start();
  }

  private long lastPingTime;

  public final void run() {
    running = true;
    lastPingTime = System.currentTimeMillis();
    while (running) {
      MonetPacket p;
      try {
        long now;
        if ((now = System.currentTimeMillis()) - lastPingTime > MORANGE.instance.keepAliveInterval) {
          lastPingTime = now;
          connection.sendPingIfSocket();
        }
        p = connection.readPacket();
        dispatch(p);
      } catch (IOException e) {
        MORANGE.instance.log.logLine("Receiver: " + e);
        connection.restartSession();
        return;
      }
      try {
        Thread.sleep(200);
      } catch (Exception e) {
      }
    }
  }

  private void dispatchControl(MonetPacket packet) throws IOException {
    switch (packet.getControlCode()) {
      case 5:
        handleKick(packet);
    }
  }

  public final void dispatch(MonetPacket packet) throws IOException {
    if (packet == null) {
      return;
    }
    // Logs the packet type in hex, so type 18 is logged as "T=12".
    if (packet.getControlCode() != 1) {
      MORANGE.instance.log.logLine("T=" + Integer.toString(packet.getInt((byte) 0), 16));
    }
    if (packet.isControlPacket()) {
      dispatchControl(packet);
    } else {
      dispatchPacket(packet);
    }
    // Skips whatever the handler left unread of this packet.
    connection.skipUnread();
  }

  private void dispatchPacket(MonetPacket packet) throws IOException {
    int packetType = packet.getInt((byte) 0);
    Integer type = new Integer(packetType);
    InputStream input = packet.input;
    String tag = packet.getString((byte) 0);
    if (type.intValue() == 18) {
      try {
        dispatchSysInfo(tag, new SysInfoMessage(input));
      } catch (Exception e) {
        MORANGE.instance.log.logLine("dispatchSysInfo: " + e);
      }
      return;
    } else if (type.intValue() == 16) {
      Payload wrapper = new Payload(input);
      type = new Integer(wrapper.subtype);
      input = wrapper.getStream();
    } else if (type.intValue() == 17) {
      Envelope envelope = new Envelope(input);
      type = new Integer(envelope.getHandlerType());
      input = envelope.getStream();
      MORANGE.instance.log.logLine("PIM_T=" + Integer.toString(type.intValue()));
    }
    MessageHandler p = (MessageHandler) processorsByType.get(type);
    if (p == null) {
      MORANGE.instance.log.logLine("Dispatch: no processor for type " + Integer.toString(type.intValue(), 16) + ".");
      return;
    }
    parsePacket(packetType, tag, packet.getBoolean((byte) 0), input, p);
  }

  /**
   * A read failure does not drop the packet. An IOException becomes
   * ServiceMessage.transmissionFailed and any Error becomes ServiceMessage.outOfMemory, and each
   * is still delivered after skipping unread input. Only a null result from readMessage is
   * dropped. A guest on a visible canvas also gets a premium reminder when the packet's flag is
   * set.
   */
  private void parsePacket(int type, String tag, boolean shouldShowPremiumReminder, InputStream input, MessageHandler processor) throws IOException {
    ServiceMessage dto = null;
    try {
      dto = processor.readMessage(type, input);
    } catch (IOException e) {
      MORANGE.instance.log.logLine("Parse: " + e);
      dto = ServiceMessage.transmissionFailed;
      connection.skipUnread();
    } catch (Error e) {
      MORANGE.instance.log.logLine("Parse: " + e);
      dto = ServiceMessage.outOfMemory;
      connection.skipUnread();
    }
    if (dto == null) {
      MORANGE.instance.log.logLine("Dispatch: packet not parsed.");
      return;
    }
    processor.onMessage(tag, dto);
    if (shouldShowPremiumReminder && MORANGE.instance.isGuest() && BaseScreen.canvas.isShown()) {
      BaseScreen screen;
      if ((screen = BaseScreen.canvas.currentScreen) != null) {
        screen.showPremiumReminder(Lang.translate("use this feature."));
      }
    }
  }

  /**
   * Lookup order: a handler registered for the packet's tag (removed as it is used), then the
   * handler for the action byte, then processSysInfo's built-in actions.
   */
  private void dispatchSysInfo(String tag, SysInfoMessage info) {
    SysInfoHandler processor = null;
    byte action = info.action;
    if (!StringUtil.isEmpty(tag)) {
      processor = (SysInfoHandler) sysInfoHandlers.remove(tag);
    }
    if (processor == null) {
      processor = (SysInfoHandler) sysInfoHandlers.get(new Byte(action));
    }
    if (processor == null) {
      if (!processSysInfo(info)) {
        MORANGE.instance.log.logLine("DispatchSysInfo: no processor for action " + action + ".");
      }
      return;
    }
    processor.handle(info);
  }

  // Code 1: logged in elsewhere, code 2: server maintenance, anything else just drops the connection.
  private void handleKick(MonetPacket packet) throws IOException {
    // A null packet is treated as code 1.
    int code = packet == null ? 1 : IoUtil.readInt(packet.input);
    if (code == 1) {
      MORANGE.instance.log.logLine("Kicked off by another login.");
      MORANGE.instance.navigator.show();
      connection.stop();
      MORANGE.instance.navigator.addMenu(Lang.translate("Disconnected"), Lang.translate("Your account is logged in from another place."), 1);
    } else if (code == 2) {
      MORANGE.instance.log.logLine("Kicked off by server maintenance.");
      new MaintenanceRelogin(this).start();
    } else {
      connection.restartSession();
    }
  }

  private void launchSysInfoForm(final SysInfoMessage info) {
    new SysInfoFormThread(info).start();
  }

  private boolean processSysInfo(SysInfoMessage info) {
    try {
      byte action = info.action;
      switch (action) {
        case 5:
          launchSysInfoForm(info);
          return true;
      }
    } catch (Exception e) {
      MORANGE.instance.log.logLine("ProcessSysInfo: " + e);
    }
    return false;
  }

  // Counts down five minutes, then logs in again unless the dialog was closed meanwhile.
  private class MaintenanceRelogin extends Thread {
    private final PacketReceiver receiver;

    MaintenanceRelogin(PacketReceiver receiver) {
      this.receiver = receiver;
    }

    public final void run() {
      MORANGE.instance.navigator.show();
      PacketReceiver.getConnection(receiver).stop();
      String caption = Lang.translate("System is under maintenance. Will automatically login again soon.");
      CommandPopup alert = MORANGE.instance.navigator.addMenu(Lang.translate("Disconnected"), caption, 2);
      long start = System.currentTimeMillis();
      while (System.currentTimeMillis() - start < 300000L && MORANGE.instance.navigator.menu != null) {
        // For example, after 12.5 s elapsed, timeout is 287500 and the dialog shows 287 seconds
        // left.
        int timeout = (int) (300000L - (int) (System.currentTimeMillis() - start));
        int left = (int) (timeout / 1000L);
        alert.setMessage(Lang.translate("System is under maintenance. Will automatically login again soon.") + " (" + left + ")");
        try {
          Thread.sleep(1000L);
        } catch (Exception e) {
        }
      }
      if (MORANGE.instance.navigator.menu != null) {
        MORANGE.instance.navigator.dismissMenu();
        MORANGE.instance.loginSaved();
      }
    }
  }

  /**
   * Shows a form titled by args element 0 with args element 1 as its text, so args must start with
   * two Strings.
   */
  private static class SysInfoFormThread extends Thread {
    private final SysInfoMessage sysInfo;

    SysInfoFormThread(SysInfoMessage connectionRequest) {
      sysInfo = connectionRequest;
    }

    public final void run() {
      Vector args = sysInfo.args;
      SmartView form = new SmartView((String) args.elementAt(0), null, false);
      form.addItem(new PlainTextItem(form, (String) args.elementAt(1), 0, 0, -1));
      form.show();
    }
  }

  public static Communicator getConnection(PacketReceiver p) {
    return p.connection;
  }
}
