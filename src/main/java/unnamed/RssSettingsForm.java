/*
 * Edits three RSS settings kept as static fields on RssChannelList: push, delete after read, and
 * the maximum items per channel. Each item starts from the current value, and Save writes all
 * three to both the static fields and ConfigStore before going back. Switching push on reloads
 * from the server, and switching it off clears pending subscriptions.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import morange.component.rss.I;

public final class RssSettingsForm extends SmartView {
	/**
	 * Field initializers run before this body, so the items added here already exist even though
	 * they are declared below.
	 */
	public RssSettingsForm() {
		super(Lang.translate("RSS Settings"), null, false);

		addItem(pushField);
		addItem(deleteAfterReadField);
		addItem(maxItemsField);

		startPreparing();
	}

	private TextItem maxItemsField = new TextItem(this, Lang
			.translate("Max items per channel")
			+ " (" + Lang.translate("0=unlimited") + ")", null,
			String.valueOf(RssChannelList.maxItemsPerChannel),
			3, TextField.NUMERIC, false, 0);

	private CheckBoxItem deleteAfterReadField = new CheckBoxItem(this, Lang
			.translate("Delete items after read"),
			RssChannelList.deleteAfterRead);

	private CheckBoxItem pushField = new CheckBoxItem(this, Lang
			.translate("Enable push RSS"), RssChannelList.allowPush);

	private void saveSettings() {
		RssChannelList.deleteAfterRead = deleteAfterReadField.checked;
		ConfigStore.saveConfig(RssChannelList.DELETE_AFTER_READ_KEY,
				(RssChannelList.deleteAfterRead ? "1" : "0"));

		// The previous push value is kept so that only an actual change triggers a reload or a
		// clear.
		final boolean old = RssChannelList.allowPush;

		RssChannelList.allowPush = pushField.checked;
		ConfigStore.saveConfig(RssChannelList.ALLOW_PUSH_KEY,
				(RssChannelList.allowPush ? "1" : "0"));

		if (RssChannelList.allowPush && !old) {
			RssChannelList.getInstance().reloadFromServer();
		}

		if (!RssChannelList.allowPush && old) {
			RssChannelList.getInstance().clearPendingSubscriptions();
		}

		// If parsing fails, the old maximum stays in effect and nothing is saved for it. The input
		// is numeric and limited to 3 characters.
		try {
			RssChannelList.maxItemsPerChannel = Integer
					.parseInt(maxItemsField.value);

			ConfigStore.saveConfig(
					RssChannelList.MAX_ITEMS_PER_CHANNEL_KEY,
					maxItemsField.value);
		} catch (Exception e) {
		}
	}

	public final String getHelpText() {
		return I.getTitle();
	}

	public final void populateCommands(final Vector commands) {
		addCommandSorted(commands, SmartView.saveCommand);
	}

	public final boolean handleCommand(final Command c) {
		if (c == SmartView.saveCommand) {
			saveSettings();
			goBack();

			return true;
		}

		return false;
	}
}
