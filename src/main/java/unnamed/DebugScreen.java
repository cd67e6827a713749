package unnamed;

import Main.MORANGE;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.rms.RecordStore;

/**
 * The log view shows free memory and bytes read and written in its title. The second view,
 * debugLog, receives only entries logged with bug set.
 */
public final class DebugScreen extends SmartView {
	private Timer timer;
	private StringBuffer titleBuffer;
	private Command gcCommand;
	private Command infoCommand;
	private Command clearCommand;
	private Command exitCommand;
	public SmartView debugLog;

	public DebugScreen() {
		super(null, null, true);
		this.titleBuffer = new StringBuffer();
		this.debugLog = new SmartView("Debug", null, true);
		this.gcCommand = new Command("GC", Command.SCREEN, 0);
		this.infoCommand = new Command("Info", Command.SCREEN, 1);
		this.clearCommand = new Command("Clear", Command.SCREEN, 2);
		this.exitCommand = new Command("Exit", Command.SCREEN, 3);
		this.timer = new Timer();
		// shows free memory and traffic counters in the title while visible
		TimerTask task = new TimerTask() {

			public void run() {
				// The title is rebuilt only while this screen is shown, for example
				// "[123456/i2048/o512]".
				if (DebugScreen.this.isCurrent()) {
					DebugScreen.getTitleBuffer(DebugScreen.this).delete(0,
							DebugScreen.getTitleBuffer(DebugScreen.this).length());
					DebugScreen.getTitleBuffer(DebugScreen.this).append("[")
							.append(Runtime.getRuntime().freeMemory())
							.append("/");
					DebugScreen.getTitleBuffer(DebugScreen.this).append("i")
							.append(MORANGE.instance.networkManager
									.getReadBytes()).append(
							"/");
					DebugScreen.getTitleBuffer(DebugScreen.this).append("o")
							.append(MORANGE.instance.networkManager
									.getWrittenBytes()).append(
							"]");
					DebugScreen.this.setTitle(DebugScreen.getTitleBuffer(
							DebugScreen.this).toString());
					DebugScreen.this.requestRepaint();
				}
			}
		};
		// Runs immediately, then every 500 ms.
		this.timer.schedule(task, 0L, 500L);
	}

	public final void logException(Exception e) {
		this.logLine(e.toString());
	}

	public final void logLine(String text) {
		this.log(text, false);
	}

	public final void log(String text, boolean bug) {
		System.out.println(text);
		// keep at most 80 entries
		for (; this.widgets.size() > 80; this.widgets.removeElementAt(0))
			;
		// Trimming happens before this add, so the list can hold 81 entries afterwards.
		this.addSimpleEntry(text);
		if (bug && this.debugLog != null) {
			for (; this.debugLog.widgets.size() > 80; this.debugLog.widgets
					.removeElementAt(0))
				;
			this.debugLog.addSimpleEntry(text);
		}

	}

	/**
	 * 0 shows this log and 1 shows debugLog. Any other value does nothing.
	 */
	public final void showLog(int i) {
		SmartView screen;
		switch (i) {
		case 0:
			screen = this;
			break;

		case 1:
			screen = this.debugLog;
			break;

		default:
			return;
		}

		screen.show();
	}

	public final void populateCommands(Vector cmds) {
		BaseScreen.addCommandSorted(cmds, this.gcCommand);
		BaseScreen.addCommandSorted(cmds, this.infoCommand);
		BaseScreen.addCommandSorted(cmds, this.clearCommand);
		BaseScreen.addCommandSorted(cmds, this.exitCommand);
	}

	/**
	 * Returns true when the command was consumed. False lets the caller handle other commands.
	 */
	public final boolean handleCommand(Command cmd) {
		if (cmd == this.gcCommand)
			Runtime.getRuntime().gc();
		else if (cmd == this.clearCommand)
			this.clearItems();
		else if (cmd == this.infoCommand) {
			SmartView s = new SmartView();
			s.clearItems();
			s.addSimpleEntry("Platform: "
					+ System.getProperty("microedition.platform"));
			s.addSimpleEntry("Configuration: "
					+ System.getProperty("microedition.configuration"));
			s.addSimpleEntry("Profiles: "
					+ System.getProperty("microedition.profiles"));
			s.addSimpleEntry("Encoding: "
					+ System.getProperty("microedition.encoding"));
			s.addSimpleEntry("Locale: "
					+ System.getProperty("microedition.locale"));
			s.addSimpleEntry("Battery: "
					+ System.getProperty("batterylevel"));
			s.addSimpleEntry("MSISDN: "
					+ System.getProperty("MSISDN"));
			s.addSimpleEntry("CellID: "
					+ System.getProperty("CellID"));
			s.addSimpleEntry("IMEI: "
					+ System.getProperty("IMEI"));
			s.addSimpleEntry("Alpha: "
					+ MORANGE.instance.display.numAlphaLevels());
			s.addSimpleEntry("FontBaseY: "
					+ Images.baselineOffset);
			s.addSimpleEntry("TotalMemory: "
					+ Runtime.getRuntime().totalMemory());
			s.addSimpleEntry("SnapshotEncodings: "
					+ System.getProperty("video.snapshot.encodings"));
			String[] stores = RecordStore.listRecordStores();
			// A null result from listRecordStores is counted as zero stores.
			s.addSimpleEntry("Stores: " + (stores == null ? 0 : stores.length));
			s.addHeaderItem();
			s.show();
		} else {
			if (cmd == this.exitCommand)
				MORANGE.instance.destroyApp(true);
			else
				return false;
		}
		return true;
	}

	public final void goBack() {
		this.deactivateBase();
	}

	/**
	 * Static accessor used by the title timer task.
	 */
	public static StringBuffer getTitleBuffer(DebugScreen screen) {
		return screen.titleBuffer;
	}
}
