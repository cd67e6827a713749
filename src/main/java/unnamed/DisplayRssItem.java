/*
 * Shows one RSS item as a scrollable view of title, date, author, channel, body text and
 * attachment widgets, and fetches missing content and attachments over the network. One screen is
 * kept in the static instance: show reuses or creates it, the static dispatch methods pass replies
 * to it only while it exists, and goBack clears it. Opening an item binds its fields, marks it
 * read and, when it has no body, requests content. Replies are checked against the current item's
 * channel and item ids before they rebuild widgets and save the item.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import morange.component.rss.I;

public final class DisplayRssItem extends SmartView {
  private Command moreCommand;
  private Command shareCommand;
  private Command originalCommand;
  private Command fullTextCommand;
  private Command deleteCommand;
  private RssItemsScreen itemsScreen;
  private MenuCommand playAction;
  private MenuCommand browserAction;
  private MenuCommand cancelAction;
  /**
   * Set by the constructor and cleared by goBack; the static show and dispatch methods reach the
   * screen only through it.
   */
  private static DisplayRssItem instance;
  private RssItem currentItem;
  /**
   * Widget index range of the attachments block, used by rebuildAttachments to remove and reinsert
   * it; -1 means no block has been built for the current binding.
   */
  private int attachmentsStart = -1;
  private int attachmentsEnd = -1;
  /**
   * Keeps requestAttachments from being sent again; it is reset only by goBack.
   */
  private boolean attachmentsRequested = false;

  public DisplayRssItem() {
    instance = this;
    moreCommand = null;
    shareCommand = new Command(Lang.translate("Share"), Command.SCREEN, 2);
    originalCommand = new Command(Lang.translate("Original content"), Command.SCREEN, 3);
    fullTextCommand = new Command(Lang.translate("Full-text content"), Command.SCREEN, 4);
    deleteCommand = new Command(Lang.translate("Delete"), Command.SCREEN, 5);
    itemsScreen = RssItemsScreen.getInstance();
    // handleCommand tells playAction and browserAction apart by identity; activateItem sets their
    // data field to the resource the user picked.
    playAction = new MenuCommand(0, Lang.translate("Play"), 1, 0, null);
    browserAction = new MenuCommand(0, Lang.translate("Open in browser"), 1, 1, null);
    cancelAction = new MenuCommand(0, Lang.translate("Cancel"), 1, 2, null);
  }

  /**
   * Synchronized on the class, like the dispatch methods, so building or rebinding the screen and
   * handling a reply do not interleave.
   */
  public synchronized static void show(RssItem item) {
    DisplayRssItem screen = instance;

    if (screen == null) {
      screen = new DisplayRssItem();
    }

    screen.displayItem(item);
  }

  /**
   * Acts only the first time: it sets byte field 0 to 1 and stores the item, then lowers int field
   * 1 by one on the matching subscribed channel and category channel, saving each. A second call
   * on the same item changes nothing.
   */
  private void markAsRead(RssItem item) {
    if (item.getByte((byte) 0) != 1) {
      item.setByte((byte) 0, (byte) 1);

      itemsScreen.addToStore(item, false);

      RssFeed subscribedFeed = RssChannelList.getInstance().findChannel(item.getLong((byte) 0));

      if (subscribedFeed != null) {
        subscribedFeed.setInt((byte) 1, subscribedFeed.getInt((byte) 1) - 1);

        RssChannelList.getInstance().addToStore(subscribedFeed, false);
      }

      RssFeed categoryFeed = CategoryChannelList.getInstance().findChannel(item.getLong((byte) 0));

      if (categoryFeed != null) {
        categoryFeed.setInt((byte) 1, categoryFeed.getInt((byte) 1) - 1);

        CategoryChannelList.getInstance().addToStore(categoryFeed, false);
      }
    }
  }

  /**
   * Binds before show so the view is already built when it appears. A body-less item requests
   * BUFFER_SIZE characters, but only if requireOnline allows it.
   */
  private void displayItem(RssItem item) {
    boolean hasContent = bindItem(item);

    show();

    markAsRead(item);
    RssChannelList.getInstance().removeLatestItem(item);

    if (!hasContent && requireOnline()) {
      requestContent(item, RssChannelList.BUFFER_SIZE);
    }
  }

  /**
   * Skips empty values. With a label, the row is two styled entries (label plus colon, then
   * value); without one, it is a single entry in another style.
   */
  private void addTextRow(String label, String value) {
    if (!StringUtil.isEmpty(value)) {
      if (!StringUtil.isEmpty(label)) {
        addStyledEntry(label + ": ", 49, -1, 0xe7e7e7);
        addStyledEntry(value, 50, -1, 0xe7e7e7);
      } else {
        addStyledEntry(value, 51, -1, 0xe7e7e7);
      }
    }
  }

  /**
   * Content and attachments are read under the item lock. If the stored body is shorter than int
   * field 1, a More command is made and a note such as "120 characters shown, 500 characters in
   * total" is added; otherwise More is dropped. Returns whether a non-empty body was shown.
   */
  private boolean addBodyText(RssItem item) {
    boolean hasContent = false;

    item.lock();

    String content = item.getContent();

    if (!StringUtil.isEmpty(content)) {
      addSimpleEntry(content);

      hasContent = true;
    }

    // Built here so the attachments sit right after the body and before any truncation note.
    rebuildAttachments();

    item.unlock();

    int length = item.getInt((byte) 1);

    if (content.length() < length) {
      moreCommand = new Command(Lang.translate("More"), Command.SCREEN, 0);

      addHeaderItem();

      addSimpleEntry(content.length() +
          Lang.translate(" characters shown, ") +
          length + Lang.translate(" characters in total."));
    } else {
      moreCommand = null;
    }

    return hasContent;
  }

  /**
   * Removes the old attachment widgets, then rebuilds them when byte field 1 is above zero. With
   * resources loaded, an image with a payload becomes a resized picture, one without becomes a Get
   * picture button 80% of screen width and a third of its height, and audio becomes a play button.
   * Without resources, a loading line is shown and the resources are requested once.
   */
  private void rebuildAttachments() {
    removeItems(attachmentsStart, attachmentsEnd);

    attachmentsEnd = -1;

    currentItem.lock();

    Vector items = currentItem.resources;
    // Read unsigned, so counts from 128 to 255 stay positive.
    int resourceCount = IoUtil.unsignedByte(currentItem.getByte((byte) 1));

    if (resourceCount > 0) {
      // The header and start index are added only on the first build after bindItem reset both
      // ends to -1; later rebuilds reuse the same start.
      if (attachmentsStart < 0) {
        addHeaderItem();

        attachmentsStart = widgets.size();
      }

      if (items != null && !items.isEmpty()) {
        for (int i = 0; i < items.size(); i++) {
          RssResource res = (RssResource) items.elementAt(i);

          if (res.isImage()) {
            if (res.payload == null || res.payload.length <= 0) {
              insertItem(
                  new ImageItem(
                      this,
                      Lang.translate("Get picture"),
                      null,
                      7,
                      "GetPicture",
                      true,
                      0,
                      0,
                      BaseScreen.screenWidth * 80 / 100,
                      BaseScreen.screenHeight / 3),
                  attachmentsStart < 0 ? widgets.size() : attachmentsStart)
                  .setData(res).setKey(res.url);
            } else {
              insertItem(new ImageItem(
                  this,
                  IoUtil.resizeImage(res.getImage(), 
                      SmartView.getLayoutWidth())),
                  attachmentsStart < 0 ? widgets.size() : attachmentsStart).
                  setData(res).setKey(res.url);
            }
          } else if (res.isAudio()) {
            insertItem(
                new ImageItem(
                    this,
                    Lang.translate("Play media clip"),
                    null,
                    7,
                    "PlayMediaClip",
                    true,
                    0,
                    0,
                    BaseScreen.screenWidth * 80 / 100,
                    Images.iconHeight * 2),
                attachmentsStart < 0 ? widgets.size() : attachmentsStart).
                setData(res);
          }
        }
      } else {
        insertItem(
            new PlainTextItem(this, Lang.translate("Loading attachments") + "..."),
            attachmentsStart < 0 ? widgets.size() : attachmentsStart);

        if (!attachmentsRequested) {
          requestAttachments(currentItem);
        }
      }

      // Recorded so the next rebuild removes exactly this block.
      attachmentsEnd = widgets.size();
    }

    currentItem.unlock();
  }

  /**
   * Clears and rebuilds every widget for the item. Rebinding the same item carries its scroll
   * position into pendingScrollOffset. adjustSuspendDepth(false) and adjustSuspendDepth(true)
   * bracket the whole rebuild.
   */
  private boolean bindItem(RssItem item) {
    if (item == currentItem) {
      pendingScrollOffset = scrollOffset;
    }

    adjustSuspendDepth(false);
    clearItems();

    currentItem = item;

    String  subject = item.getString((byte) 1);
    // A timestamp of zero gives an empty date, which the check below then skips.
    String  dateText = (item.getLong((byte) 1) == 0) ? "" :
      DateUtil.formatFull(item.getLong((byte) 1));
    String  from = item.getString((byte) 2);
    String  channel_name = item.getString((byte) 0);

    if (!StringUtil.isEmpty(subject)) {
      addStyledEntry(subject, 51, -1, 0xe7e7e7).setKey(subject);
    }

    if (!StringUtil.isEmpty(dateText)) {
      addTextRow("", dateText);
    }

    addTextRow(Lang.translate("Author"), from);

    // Runs only when no scroll offset is saved, after the author row and before the channel row.
    if (pendingScrollOffset < 0) {
      markLastPending();
    }

    addTextRow("", channel_name);

    // Resetting both ends makes rebuildAttachments add a fresh header, instead of removing stale
    // indexes from the cleared view.
    attachmentsEnd = attachmentsStart = -1;

    boolean hasContent = addBodyText(item);

    startPreparing();
    adjustSuspendDepth(true);

    return hasContent;
  }

  /**
   * Ignored unless item is the one shown. The parameters are channel id, item id, a zero and the
   * character limit, and the request kind follows the item's full-text flag.
   */
  private void requestContent(RssItem item, int maxChars) {
    if (item != currentItem) {
      return;
    }

    showProgress(Lang.translate("Loading content"), MORANGE.instance.networkManager);

    Vector params = new Vector();

    params.addElement(new Long(item.getLong((byte) 0)));
    params.addElement(new Integer(item.getInt((byte) 0)));
    params.addElement(new Integer(0));
    params.addElement(new Integer(maxChars));

    TaggedRecord request = new TaggedRecord(item.isFullText() ?
                                  (byte) 34 : (byte) 38,
                                  params);

    RssChannelList.getInstance().sendRequest(IoUtil.nextId(), request, item);
  }

  private void requestAttachments(RssItem item) {
    if (item != currentItem) {
      return;
    }

    // Set before sending, so a rebuild triggered in the meantime does not ask again.
    attachmentsRequested = true;

    Vector params = new Vector();

    params.addElement(new Long(item.getLong((byte) 0)));
    params.addElement(new Integer(item.getInt((byte) 0)));

    TaggedRecord request = new TaggedRecord(
        (byte) 35, params);

    RssChannelList.getInstance().sendRequest(IoUtil.nextId(), request, item);
  }

  /**
   * noPayload is true when the image widget has no picture yet. The request then carries the
   * layout width and screen height and passes the resource along. Otherwise the sizes are 0 and
   * null is passed; onRespFetchResource replaces the widget when given a resource and opens an
   * ImageView when given null.
   */
  private void requestAttachment(RssItem item, RssResource resource, boolean noPayload) {
    if (item != currentItem) {
      return;
    }

    showProgress(Lang.translate("Loading"), MORANGE.instance.networkManager);

    Vector params = new Vector();

    params.addElement(new Long(item.getLong((byte) 0)));
    params.addElement(new Integer(item.getInt((byte) 0)));
    params.addElement(new Byte(resource.index));
    params.addElement(new Short((short) (noPayload ?
                                         SmartView.getLayoutWidth() : 0)));
    params.addElement(new Short((short) (noPayload ?
                                         BaseScreen.screenHeight : 0)));

    TaggedRecord request = new TaggedRecord((byte) 37, params);

    RssChannelList.getInstance().sendRequest(IoUtil.nextId(), request,
                                         noPayload ? (Object) resource : (Object) null);
  }

  public final String getHelpText() {
    return I.getTitle();
  }

  /**
   * Share appears only while an EmailInterface service is registered. Original and full-text act
   * as a toggle, so only the mode the item is not in is offered.
   */
  public final void populateCommands(Vector cmds) {
    BaseScreen.addCommandSorted(cmds, deleteCommand);

    if (ServiceRegistry.lookup("EmailInterface") != null) {
      BaseScreen.addCommandSorted(cmds, shareCommand);
    }

    if (currentItem != null) {
      BaseScreen.addCommandSorted(cmds, currentItem.isFullText() ? originalCommand : fullTextCommand);
    }

    BaseScreen.addCommandSorted(cmds, moreCommand);
  }

  /**
   * Every command first dismisses any open menu. More fetches as many characters as int field 1
   * holds, and switching mode sets the full-text flag and refetches BUFFER_SIZE characters.
   * MenuCommand kinds: 0 plays or opens the chosen resource, 1 leaves, 2 deletes the item and
   * leaves, 3 does nothing, 4 clears progress.
   */
  public final boolean handleCommand(Command command) {
    dismissMenu();

    if (command == deleteCommand) {
      addMenu(Lang.translate("Confirmation"), 
    		  Lang.translate("Confirm to delete?"), 12);
    } else if (command == moreCommand) {
      if (requireOnline()) {
        requestContent(currentItem, currentItem.getInt((byte) 1));
      }
    } else if (command == originalCommand || command == fullTextCommand) {
      if (requireOnline()) {
        currentItem.setFullText(command == fullTextCommand);

        requestContent(currentItem, RssChannelList.BUFFER_SIZE);
      }
    } else if (command == shareCommand) {
      EmailService service = (EmailService) ServiceRegistry.lookup("EmailInterface");

      if (service != null) {
        // Subject and body are read together under the item lock, as elsewhere when content is
        // touched.
        currentItem.lock();

        String content = currentItem.getString((byte) 1) +
                         "\n\n" +
                         currentItem.getContent();

        currentItem.unlock();

        service.composeEmail(null, null, Lang.translate("Check this out"), 
        		content, null, null);
      }
    } else if (command instanceof MenuCommand) {
      switch (((MenuCommand) command).kind) {
        case 0: {
          if (command == playAction) {
            RssResource res = (RssResource) playAction.data;

            MediaPlayerFactory.createPlayer().openPlayer(res.url, res.mimeType);
          } else if (command == browserAction) {
            openUrl(((RssResource) browserAction.data).url);
          }

          return true;
        }

        case 1: {
          goBack();

          return true;
        }

        case 2: {
          itemsScreen.deleteItem(currentItem, false);
          goBack();

          return true;
        }

        case 3: {
          return true;
        }

        case 4: {
          clearProgress();

          return true;
        }

        default: {
          return false;
        }
      }
    } else {
      return false;
    }

    return true;
  }

  /**
   * When deleteAfterRead is set, the item is deleted on leaving. Clearing instance makes the next
   * show build a new screen and makes the dispatch methods drop late replies.
   */
  public final void goBack() {
    super.goBack();

    if (RssChannelList.deleteAfterRead) {
      itemsScreen.deleteItem(currentItem, false);
    }

    attachmentsRequested = false;
    currentItem = null;
    instance = null;
  }

  /**
   * Widgets carrying a resource are always consumed here. Images are fetched, inline when the
   * widget has no picture yet. Audio opens a menu with Play, offered only if a supported protocol
   * prefixes the URL, plus browser and cancel. Other ImageItems with a URL open in the browser,
   * and non-resource widgets go to the superclass.
   */
  public final boolean activateItem(Widget item) {
    if (item.data instanceof RssResource) {
      RssResource res = (RssResource) item.data;

      if (item instanceof ImageItem) {
        if (res.isImage()) {
          if (requireOnline()) {
            requestAttachment(currentItem, (RssResource) item.data, ((ImageItem) item).image == null);
          }
        } else if (res.isAudio()) {
          Vector cmds = new Vector();
          String[] mediaTypes = MediaPlayerFactory.createPlayer().getSupportedProtocols(res.mimeType);

          if (mediaTypes != null) {
            for (int j = 0; j < mediaTypes.length; j++) {
              // Protocol strings such as http are matched as URL prefixes, and the first match
              // enables Play.
              if (res.url.startsWith(mediaTypes[j])) {
                playAction.data = res;
                cmds.addElement(playAction);

                break;
              }
            }
          }

          browserAction.data = res;
          cmds.addElement(browserAction);
          cmds.addElement(cancelAction);

          addMenu(Lang.translate("Attachment"), 
        		  Lang.translate("Select an action") +
              "\n[" + res.url + "]", null, cmds,
              0);
        } else if (!StringUtil.isEmpty(res.url)) {
          openUrl(res.url);
        }
      }

      return true;
    }

    return super.activateItem(item);
  }

  public synchronized static void dispatchItemResources(TaggedRecord record, RssItem item) {
    DisplayRssItem screen = instance;

    if (screen != null) {
      screen.onRespGetItemResources(record, item);
    }
  }

  /**
   * Progress is cleared first even when the reply is dropped. The reply is used only if it is for
   * the shown item, the screen was not cancelled and the record kind is 51. Elements 0 and 1 are
   * the channel and item ids, and the rest become the item's resources. Cast errors are logged.
   */
  private void onRespGetItemResources(TaggedRecord record, RssItem item) {
    clearProgress();

    if (currentItem == null || item != currentItem) {
      return;
    }

    if (cancelled) {
      return;
    }

    if (record.kind != 51) {
      return;
    }

    try {
      Vector items = record.items;
      long channel_id = ((Long) items.elementAt(0)).longValue();
      int item_id = ((Integer) items.elementAt(1)).intValue();
      Vector all_items = new Vector();

      // For example, a record of 5 elements yields 3 resources.
      for (int i = 2; i < items.size(); i++) {
        all_items.addElement(items.elementAt(i));
      }

      if (channel_id == currentItem.getLong((byte) 0) &&
          item_id == currentItem.getInt((byte) 0)) {
        currentItem.lock();

        currentItem.resources = all_items;

        itemsScreen.addToStore(currentItem, true);
        // Runs under the lock taken above, so stored resources and widgets match.
        rebuildAttachments();

        currentItem.unlock();
      }
    } catch (Exception ex) {
      MORANGE.instance.log.logLine("DisplayRssItem.onRespGetItemResources: " + ex);
    }
  }

  /**
   * Reads the resource vector under the lock but scans it after unlocking; returns null when no
   * index matches.
   */
  private RssResource findResource(int index) {
    currentItem.lock();

    Vector items = currentItem.resources;

    currentItem.unlock();

    for (int i = 0; i < items.size(); i++) {
      RssResource resource = (RssResource) items.elementAt(i);

      if (resource.index == index) {
        return resource;
      }
    }

    return null;
  }

  public synchronized static void dispatchFetchResource(TaggedRecord record, RssResource resource) {
    DisplayRssItem screen = instance;

    if (screen != null) {
      screen.onRespFetchResource(record, resource);
    }
  }

  /**
   * Unlike the other handlers, this one compares only the ids in the record with the current item,
   * not an item reference. The record holds the channel id, item id, resource index, an int and
   * the image bytes.
   */
  private void onRespFetchResource(TaggedRecord record, RssResource resource) {
    clearProgress();

    if (currentItem == null) {
      return;
    }

    if (cancelled) {
      return;
    }

    if (record.kind != 52) {
      return;
    }

    try {
      Vector items = record.items;
      long channel_id = ((Long) items.elementAt(0)).longValue();
      int item_id = ((Integer) items.elementAt(1)).intValue();
      byte resourceIndex = ((Byte) items.elementAt(2)).byteValue();
      ((Integer) items.elementAt(3)).intValue();
      byte[] payload = (byte[]) items.elementAt(4);

      if (channel_id != currentItem.getLong((byte) 0) ||
          item_id != currentItem.getInt((byte) 0)) {
        return;
      }

      // The Processing notice covers the image decode and is cleared right after it.
      showNotice(Lang.translate("Processing"));

      Image image = ImageLoader.decode(payload, 0, payload.length, menu);

      clearProgress();

      // With a resource, every widget carrying it is replaced by the resized image, and the
      // payload is saved on the item. Without one, the image opens in a new ImageView together
      // with the resource URL.
      if (resource != null) {
        if (resource != null && resourceIndex == resource.index) {
          currentItem.lock();
      
          RssResource res = findResource(resourceIndex); 

          res.payload = payload;

          ImageItem image_item = new ImageItem(this, IoUtil.resizeImage(image, SmartView.getLayoutWidth())); 

          image_item.setData(res).setKey(res.url);

          // Holds the widgets monitor while scanning, so the list does not change under the loop.
          synchronized (widgets) {
            for (int index = 0; index < widgets.size(); index++) {
              Widget item = (Widget) widgets.elementAt(index);

              if (item.data == resource) {
                replaceItem(item, image_item);
              }
            }
          }

          itemsScreen.addToStore(currentItem, true);

          currentItem.unlock();
        }
      } else {
    	  RssResource res = findResource(resourceIndex);
        new ImageView().setImage(StringUtil.nullToEmpty(res.url), image);
      }
    } catch (Exception ex) {
      MORANGE.instance.log.logLine("DisplayRssItem.onRespFetchResource: " + ex);
    }
  }

  public synchronized static void dispatchItemContent(TaggedRecord record, RssItem item) {
    DisplayRssItem screen = instance;

    if (screen != null) {
      screen.onRespGetItemContent(record, item);
    }
  }

  /**
   * Elements 2 and 3 are the fetched and full character counts, stored in int fields 2 and 1, and
   * element 4 is the body. An empty body is replaced by a single space before storing. The item is
   * also marked read here if it was not already.
   */
  private void onRespGetItemContent(TaggedRecord record, RssItem item) {
    clearProgress();

    if (currentItem == null || item != currentItem) {
      return;
    }

    if (cancelled) {
      return;
    }

    if (record.kind != 50) {
      return;
    }

    try {
      Vector items = record.items;
      long channel_id = ((Long) items.elementAt(0)).longValue();
      int item_id = ((Integer) items.elementAt(1)).intValue();
      int num_chars_fetched = ((Integer) items.elementAt(2)).intValue();
      int num_chars_full = ((Integer) items.elementAt(3)).intValue();
      String content = (String) items.elementAt(4);

      if (StringUtil.isEmpty(content)) {
        content = " ";
      }

      if (channel_id == currentItem.getLong((byte) 0) &&
          item_id == currentItem.getInt((byte) 0)) {
        currentItem.lock();
        currentItem.setInt((byte) 2, num_chars_fetched);
        currentItem.setInt((byte) 1, num_chars_full);
        currentItem.content = content;

        if (currentItem.getByte((byte) 0) != 1) {
          currentItem.setByte((byte) 0, (byte) 1);
        }

        itemsScreen.addToStore(currentItem, true);
        // Rebuilds the whole view with the new text; since this is the same item, the scroll
        // position is kept.
        bindItem(currentItem);
        currentItem.unlock();
      }
    } catch (Exception ex) {
      MORANGE.instance.log.logLine("DisplayRssItem.onRespGetItemContent: " + ex);
    }
  }
}
