package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.contact.I;

public final class ContactScreen2
  extends SmartView
  implements AppComponent
{
  public static ContactScreen2 instance;
  private MenuEntry sectionA;
  private MenuEntry sectionB;
  private MenuEntry sectionC;
  private MenuEntry sectionD;
  public static Object simLock = new Object();
  public static Object phoneLock = new Object();
  private ContactsScreen simStore;
  private FriendsScreen phoneStore;
  private Command openCommand;

  private ContactScreen2()
  {
    super(Lang.translate("CContact"), null, false);
    instance = this;
    this.openCommand = new Command(Lang.translate("Open"), 8, 0);
    ContactInterface.ensureInstance();
    this.simStore = ContactsScreen.getInstance();
    this.phoneStore = FriendsScreen.getInstance();
    this.sectionA = new MenuEntry(this.simStore);
    this.sectionB = new MenuEntry(this.phoneStore);
    this.sectionD = new MenuEntry(phoneLock);
    this.sectionC = new MenuEntry(simLock);
    super.addItem(this.sectionA);
    super.addItem(this.sectionB);
    super.addItem(this.sectionD);
    super.addItem(this.sectionC);
  }

  public static AppComponent release()
  {
    if (instance == null) {
      return null;
    }
    ContactInterface.destroy();
    instance.simStore.computeTotalHeight();
    instance.phoneStore.computeTotalHeight();
    instance.simStore = null;
    instance.phoneStore = null;
    ContactScreen2 local = instance;
    instance = null;
    return local;
  }

  public final boolean isDialog()
  {
    return false;
  }

  public static synchronized ContactScreen2 getInstance()
  {
    if (instance == null) {
      new ContactScreen2();
    }
    return instance;
  }

  public final boolean isPagedSelection()
  {
    return true;
  }

  public final Vector getCommands()
  {
    Vector local = super.getCommands();
    BaseScreen.addCommandSorted(local, this.openCommand);
    return local;
  }

  public final boolean handleCommand(Command cmd)
  {
    if (cmd == this.openCommand) {
      super.getSelectedItem().onSelect();
      return true;
    }
    return false;
  }

  public final void onConnected()
  {
    this.phoneStore.stopPreparing();
  }

  public final void loadFromStore()
  {
    ((ItemListScreen)ContactsScreen.getInstance()).loadFromStore();
    FriendsScreen.getInstance().loadFromStore();
  }

  public final void onDisconnected()
  {
    this.phoneStore.refreshItems();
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

  public final void setRows(Vector data)
  {
    this.phoneStore.friends = data;
  }

  public final void refreshRows()
  {
    this.phoneStore.refreshMenu();
  }

  public final boolean hasContent()
  {
    return (this.simStore.hasContacts()) || (this.phoneStore.hasOnlineFriends());
  }

  public final boolean needsAttention()
  {
    return (this.simStore.isLoaded()) || (this.phoneStore.isLoaded());
  }

  public final void openUserStores(String msg)
  {
    this.simStore.sendMoContact(msg);
    this.phoneStore.sendFriendRequest(msg);
  }

  public final boolean isLoading()
  {
    return (this.simStore.loading) || (this.phoneStore.loading);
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
    MORANGE.instance.navigator.selectedItem = this;
    Object tag;
    if ((tag = item.tag) == null) {
      this.phoneStore.show();
      return;
    }
    this.phoneStore.onMenuAction(item);
  }
}
