/*
 * Root menu of the contact component: a lazily created singleton SmartView with contacts, friends,
 * search and profile entries. It serves as an AppComponent by forwarding almost everything to
 * ContactsScreen and FriendsScreen. Connection events, store loading, per-user store opening,
 * dashboard rows and status queries all reach those two screens through the methods here.
 * Construction also ensures ContactInterface exists. release destroys ContactInterface, disposes
 * both child screens and clears the singleton, so the next getInstance builds a fresh tree.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.contact.I;

public final class ContactRootScreen
  extends SmartView
  implements AppComponent
{
  public static ContactRootScreen instance;
  private MenuEntry contactsEntry;
  private MenuEntry friendsEntry;
  private MenuEntry profileEntry;
  private MenuEntry searchEntry;
  /**
   * Bare objects that serve only as identities for the profile and search menu entries, since
   * those entries have no screen of their own here.
   */
  public static Object profileKey = new Object();
  public static Object searchKey = new Object();
  private ContactsScreen contactsScreen;
  private FriendsScreen friendsScreen;
  private Command openCommand;

  private ContactRootScreen()
  {
    super(Lang.translate("CContact"), null, false);
    instance = this;
    this.openCommand = new Command(Lang.translate("Open"), Command.ITEM, 0);
    ContactInterface.ensureInstance();
    this.contactsScreen = ContactsScreen.getInstance();
    this.friendsScreen = FriendsScreen.getInstance();
    this.contactsEntry = new MenuEntry(this.contactsScreen);
    this.friendsEntry = new MenuEntry(this.friendsScreen);
    this.searchEntry = new MenuEntry(searchKey);
    this.profileEntry = new MenuEntry(profileKey);
    // The order of these calls sets the order of the menu rows.
    super.addItem(this.contactsEntry);
    super.addItem(this.friendsEntry);
    super.addItem(this.searchEntry);
    super.addItem(this.profileEntry);
  }

  /**
   * Returns the instance just released, or null when none exists, so the caller can still reach
   * the old component.
   */
  public static AppComponent release()
  {
    if (instance == null) {
      return null;
    }
    ContactInterface.destroy();
    instance.contactsScreen.dispose();
    instance.friendsScreen.dispose();
    instance.contactsScreen = null;
    instance.friendsScreen = null;
    ContactRootScreen released = instance;
    instance = null;
    return released;
  }

  public final boolean isDialog()
  {
    return false;
  }

  public static synchronized ContactRootScreen getInstance()
  {
    if (instance == null) {
      new ContactRootScreen();
    }
    return instance;
  }

  public final boolean isPagedSelection()
  {
    return true;
  }

  public final Vector getCommands()
  {
    Vector commands = super.getCommands();
    BaseScreen.addCommandSorted(commands, this.openCommand);
    return commands;
  }

  public final boolean handleCommand(Command cmd)
  {
    if (cmd == this.openCommand) {
      // Assumes an entry is selected; Open simply triggers that entry's own selection behaviour.
      super.getSelectedItem().onSelect();
      return true;
    }
    return false;
  }

  public final void onConnected()
  {
    this.friendsScreen.requestFriendList();
  }

  public final void loadFromStore()
  {
    // Goes through getInstance rather than the fields, so both child screens exist even if this
    // root has been released.
    ContactsScreen.getInstance().loadFromStore();
    FriendsScreen.getInstance().loadFromStore();
  }

  public final void onDisconnected()
  {
    // Friends are marked offline before the rows are rebuilt, so the refreshed dashboard shows the
    // offline state.
    this.friendsScreen.markAllOffline();
    this.refreshRows();
  }

  public final String getHelpText()
  {
    return I.getTitle();
  }

  public final boolean isSelectable()
  {
    return true;
  }

  public final Image getAppIcon()
  {
    return Images.get(ContactIcons.appIcon);
  }

  public final String getBaseTitle()
  {
    return Lang.translate("CContact");
  }

  /**
   * The dashboard rows belong to the friends screen; refreshRows rebuilds them there with
   * refreshMenu.
   */
  public final void setRows(Vector rows)
  {
    this.friendsScreen.dashboardRows = rows;
  }

  public final void refreshRows()
  {
    this.friendsScreen.refreshMenu();
  }

  public final boolean hasContent()
  {
    // True if either saved contacts exist or at least one friend is online.
    return (this.contactsScreen.hasContacts()) || (this.friendsScreen.hasOnlineFriends());
  }

  public final boolean needsAttention()
  {
    // Asks the child screens through their isLoading methods, whereas isLoading below reads their
    // loading fields directly.
    return (this.contactsScreen.isLoading()) || (this.friendsScreen.isLoading());
  }

  public final void openUserStores(String userName)
  {
    this.contactsScreen.openStore(userName);
    this.friendsScreen.openStore(userName);
  }

  public final boolean isLoading()
  {
    return (this.contactsScreen.loading) || (this.friendsScreen.loading);
  }

  public final void show()
  {
    super.show();
  }

  public final void goBack()
  {
    super.deactivateBase();
  }

  public final void onItemAction(TextRow item)
  {
    // This screen is recorded as the navigator's selected item before the row is handled. A row
    // with no tag opens the friends screen, and a tagged row is passed to the friends screen to
    // act on.
    MORANGE.instance.navigator.selectedItem = this;
    if (item.tag == null) {
      this.friendsScreen.show();
      return;
    }
    this.friendsScreen.onMenuAction(item);
  }
}
