package unnamed;

import Main.MORANGE;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class PacketReceiver implements Runnable {
  private Communicator connection;
  private Hashtable processorsByType;
  private Hashtable processorsByName;
  public volatile boolean running;

  public PacketReceiver(Communicator conn) {
    connection = conn;
    processorsByType = new Hashtable();
    processorsByName = new Hashtable();
    new Hashtable();
    running = false;
  }

  public final void addNamedHandler(String name, SysInfoHandler h) {
    processorsByName.put(name, h);
  }

  public final void addActionHandler(byte action, SysInfoHandler h) {
    processorsByName.put(new Byte(action), h);
  }

  public final void addProcessor(int kind, MessageHandler p) {
    processorsByType.put(new Integer(kind), p);
  }

  public final void removeProcessor(int kind, MessageHandler p) {
    Integer k = new Integer(kind);
    if (processorsByType.get(k) == p) {
      processorsByType.remove(k);
    }
  }

  public final void stop() {
    running = false;
  }

  public final void start2() {
    running = false;
    new Thread(this).start();
  }

  private long lastTime;

  public final void run() {
    running = true;
    lastTime = System.currentTimeMillis();
    while (running) {
      MonetPacket p;
      try {
        long now;
        if ((now = System.currentTimeMillis()) - lastTime > MORANGE.instance.keepAliveInterval) {
          lastTime = now;
          connection.sendPingIfSocket();
        }
        p = connection.readPacket();
        dispatch(p);
      } catch (IOException e) {
        MORANGE.instance.log.logLine("Receiver: " + e);
        connection.stopWaiting();
        return;
      }
      try {
        Thread.currentThread();
        Thread.sleep(200);
      } catch (Exception e) {
      }
    }
  }

  private void dispatchControl(MonetPacket packet) throws IOException {
    switch (packet.getValue()) {
      case 5:
        handleKick(packet);
    }
  }

  public final void dispatch(MonetPacket packet) throws IOException {
    if (packet == null) {
      return;
    }
    if (packet.getValue() != 1) {
      MORANGE.instance.log.logLine("T=" + Integer.toString(packet.getInt((byte) 0), 16));
    }
    if (packet.isOk()) {
      dispatchControl(packet);
    } else {
      dispatchPacket(packet);
    }
    connection.skipUnread();
  }

  private void dispatchPacket(MonetPacket packet) throws IOException {
    int value = packet.getInt((byte) 0);
    Integer type = new Integer(value);
    InputStream input = packet.input;
    String tag = packet.getString((byte) 0);
    if (type.intValue() == 18) {
      try {
        dispatchSysInfo(tag, new ConnectionRequest(input));
      } catch (Exception e) {
        MORANGE.instance.log.logLine("dispatchSysInfo: " + e);
      }
      return;
    } else if (type.intValue() == 16) {
      Payload pl = new Payload(input);
      type = new Integer(pl.length);
      input = pl.getStream();
    } else if (type.intValue() == 17) {
      Envelope bp = new Envelope(input);
      type = new Integer(bp.getKind());
      input = bp.getStream();
      MORANGE.instance.log.logLine("PIM_T=" + Integer.toString(type.intValue()));
    }
    MessageHandler p = (MessageHandler) processorsByType.get(type);
    if (p == null) {
      MORANGE.instance.log.logLine("Dispatch: no processor for type " + Integer.toString(type.intValue(), 16) + ".");
      return;
    }
    parsePacket(value, tag, packet.getBoolean((byte) 0), input, p);
  }

  private void parsePacket(int type, String id, boolean shouldShowPremiumReminder, InputStream input, MessageHandler processor) throws IOException {
    FieldTypes dto = null;
    MessageHandler p = processor;
    try {
      dto = p.readMessage(type, input);
    } catch (IOException e) {
      MORANGE.instance.log.logLine("Parse: " + e);
      dto = FieldTypes.transmissionFailed;
      connection.skipUnread();
    } catch (Error e) {
      MORANGE.instance.log.logLine("Parse: " + e);
      dto = FieldTypes.outOfMemory;
      connection.skipUnread();
    }
    if (dto == null) {
      MORANGE.instance.log.logLine("Dispatch: packet not parsed.");
      return;
    }
    p.onMessage(id, dto);
    if (shouldShowPremiumReminder && MORANGE.instance.isGuest() && BaseScreen.canvas.isShown()) {
      BaseScreen screen;
      if ((screen = BaseScreen.canvas.currentScreen) != null) {
        screen.showPremiumReminder(Lang.translate("use this feature."));
      }
    }
  }

  private void dispatchSysInfo(String actionId, ConnectionRequest info) {
    SysInfoHandler processor = null;
    byte action = info.type;
    if (!StringUtil.isEmpty(actionId)) {
      Hashtable store;
      processor = (SysInfoHandler) (store = processorsByName).remove(actionId);
    }
    if (processor == null) {
      processor = (SysInfoHandler) processorsByName.get(new Byte(action));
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
    int code = packet == null ? 1 : IoUtil.readInt(packet.input);
    if (code == 1) {
      MORANGE.instance.log.logLine("Kicked off by another login.");
      ((BaseScreen) MORANGE.instance.navigator).show();
      connection.stop();
      ((BaseScreen) MORANGE.instance.navigator).addMenu(Lang.translate("Disconnected"), Lang.translate("Your account is logged in from another place."), 1);
    } else if (code == 2) {
      MORANGE.instance.log.logLine("Kicked off by server maintenance.");
      Thread thread = new MaintenanceRelogin(this);
      thread.start();
    } else {
      connection.stopWaiting();
    }
  }

  private void launchSysInfoForm(final ConnectionRequest info) {
    Thread thread = new SysInfoFormThread(info);
    thread.start();
  }

  private boolean processSysInfo(ConnectionRequest info) {
    try {
      byte action = info.type;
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
      ((BaseScreen) MORANGE.instance.navigator).show();
      PacketReceiver.getConnection(receiver).stop();
      String caption = Lang.translate("System is under maintenance. Will automatically login again soon.");
      CommandPopup alert = ((BaseScreen) MORANGE.instance.navigator).addMenu(Lang.translate("Disconnected"), caption, 2);
      long start = System.currentTimeMillis();
      while (System.currentTimeMillis() - start < 300000L && ((BaseScreen) MORANGE.instance.navigator).menu != null) {
        int timeout = (int) (300000L - (int) (System.currentTimeMillis() - start));
        int left = (int) (timeout / 1000L);
        alert.setMessage(Lang.translate("System is under maintenance. Will automatically login again soon.") + " (" + left + ")");
        try {
          Thread.sleep(1000L);
        } catch (Exception e) {
        }
      }
      if (((BaseScreen) MORANGE.instance.navigator).menu != null) {
        ((BaseScreen) MORANGE.instance.navigator).dismissMenu();
        MORANGE.instance.loginSaved();
      }
    }
  }

  private static class SysInfoFormThread extends Thread {
    private final ConnectionRequest sysInfo;

    SysInfoFormThread(ConnectionRequest connectionRequest) {
      sysInfo = connectionRequest;
    }

    public final void run() {
      Vector args = sysInfo.args;
      SmartView form = new SmartView((String) args.elementAt(0), null, false);
      TextItem2 text = new TextItem2(form, (String) args.elementAt(1), 0, 0, -1);
      form.addItem(text);
      form.show();
    }
  }

  public static Communicator getConnection(PacketReceiver p) {
    return p.connection;
  }
}
