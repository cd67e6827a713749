/*
 * Shows a list of BaseItem widgets kept in rank order, filters them through a SearchQuery into
 * matchingItems, and can persist them in a DualRecordStore. addItem inserts with insertSorted and
 * then re-tests the item against the query. As a result widgets holds every item, while
 * matchingItems and each item's visibility follow the filter. The Delete command first switches to
 * a checkable mode, then asks for confirmation, and the confirmed deletion runs on a worker thread
 * that receives its job through runAsync and run. createItem, deleteItem and onItemSelected do
 * nothing or return null here, leaving the real work to overrides.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class ItemListScreen extends SmartView implements Runnable {

   
	private static final Command openCommand = new Command(Lang.translate("Open"), Command.ITEM, 1);
	private static final Command newItemCommand = new Command(Lang.translate("New"), Command.SCREEN, 100);
	private static final Command deleteCommand = new Command(Lang.translate("Delete"), Command.SCREEN, 200);
	private static final Command searchCommand = new Command(Lang.translate("Search"), Command.SCREEN, 300);
	private static final Command selectAllCommand = new Command(Lang.translate("Select all"), Command.SCREEN, 400);
	private static final Command selectNoneCommand = new Command(Lang.translate("Select none"), Command.SCREEN, 500);

	
	/**
	 * Identity token: it is passed as the confirmation menu's data and then as the runAsync job,
	 * and both commandAction and runJob compare it with ==.
	 */
	public static final Object DELETE_TOKEN = new Object();


	
	/**
	 * Job handed from runAsync to the worker thread's run; it is only written while lock is held.
	 */
	public Object pendingTask;

	
	private Object lock = new Object();

	public SearchQuery searchQuery;

	
	// items that match the current search query
	public Vector matchingItems = new Vector();

	
	public boolean showCount = true;

	
	private int sortOrder;	// -1,0,1 ascending,queue,descending

	
	public Command openCmd;
	public Command newItemCmd;
	public Command searchCmd;
	public Command deleteCmd;
    public Command selectAllCmd;
    public Command selectNoneCmd;
	public Command backCmd;
    /**
     * Non-null while items are checkable. It holds the command that started the mode, and
     * getCommands compares it with deleteCmd.
     */
    public Object mode;
    
	public DualRecordStore store;
    
    public boolean loading = false;

	/**
	 * Create an empty list
	 * 
	 * @param title
	 * @param sortOrder
	 */
	public ItemListScreen(String title, int sortOrder) {
		super(title, null, false);
		searchQuery = null;
		this.sortOrder = sortOrder;

		// commandAction and getCommands compare against these per-instance public fields, not
		// against the static commands.
		openCmd = openCommand;
		newItemCmd = newItemCommand;
		searchCmd = searchCommand;
		deleteCmd = deleteCommand;
		selectAllCmd = selectAllCommand;
        selectNoneCmd = selectNoneCommand;
		backCmd = backCommand;

	}

	private void setItemsCheckable(boolean checkable) {
		synchronized (widgets) {
			for (int j = 0; j < widgets.size(); j++) {
				BaseItem item = itemAt(widgets, j);
				// Only togglable items change; null entries and other items are skipped.
				if (item != null && item.isTogglable())
					item.checkable = checkable;
			}
		}
		requestRepaint();

	}

	public final void beginAction(Object mode) {
        this.mode = mode;
		setItemsCheckable(true);
		requestRepaint();
	}

	public final void cancelAction() {
        this.mode = null;
		setItemsCheckable(false);
		// Leaving the mode also unchecks every togglable item, so a later mode starts with nothing
		// checked.
		selectNone();
		requestRepaint();
	}

	public void commandAction(Command cmd, Displayable theScreen) {
		dismissMenu();
		// The superclass sees the command first; if it handles it, nothing below runs.
		if (handleCommand(cmd))
			return;
		if (cmd == openCmd) {
			BaseItem item = getCurrentItem();
           
            if (item != null)
				onItemSelected(item);
            
            return;
            
		}
		if (cmd == deleteCmd) {
			// delete
			if (mode == null)  {
                // The first press only enters delete mode; deletion needs a second press with at
                // least one item checked.
                beginAction(deleteCmd);
                return;
			}
			// With nothing checked the press falls through and does nothing. With checks it shows
			// a confirmation whose data is DELETE_TOKEN, and the answer arrives through the
			// MenuCommand branch below.
			if (getCheckedCount() > 0) {
				// confirm delete
				 	
					addMenu(Lang.translate("Confirmation"),
							Lang.translate("Confirm to delete?"),
							12, DELETE_TOKEN);
				 return;
			}
		}

		else if (cmd instanceof MenuCommand) {
            
			MenuCommand m = (MenuCommand) cmd;
			switch (m.kind) {
			case 2:
				if (m.data == DELETE_TOKEN) {
					// delete the checked items
					deleteSelected();
				}
				
				return;
			case 3:
			
				return;
			case 4:
				clearProgress();
				// Sets the flag that runJob checks between deletions, then wakes any thread
				// waiting on the job object carried in the menu data.
				cancelled = true;
				Object job = m.data;
				if (job != null) {

					synchronized (job) {
						job.notifyAll();

					}

				}
				break;
			case 7:
				MORANGE.showUpgradeForm();
				break;
			}
			return;
		}

		else if (cmd == backCmd) {
			goBack();
			return;
		} else if (cmd == newItemCmd) {
			onRefresh();
			return;
        } else if (cmd == selectAllCmd) {
            selectAll();
            return;
            
        } else if (cmd == selectNoneCmd) {
            selectNone();
            return;
			  
		} else if (cmd == searchCmd) {
			   canvas.showSearch();
				return;
		}
		 

	}

	public final Vector getCommands() {

		Vector cmds = new Vector();
		// Back is offered in every state; while a mode is active it reaches cancelAction through
		// goBack.
		addCommandSorted( 
		cmds, backCmd);

		if( mode != null) {
		    addCommandSorted( 
		            cmds, backCmd);
		    addCommandSorted( 
		            cmds, selectAllCmd);
		    addCommandSorted( 
			            cmds, selectNoneCmd);
		    // Delete mode returns here, so populateCommands is skipped; any other mode falls
		    // through to it.
		    if( mode == deleteCmd) {
		    	addCommandSorted( 
				            cmds, deleteCmd);
		    	return cmds;
		    }
		    
		} else {
			
			addCommandSorted( 
		            cmds, newItemCmd);
			addCommandSorted( 
		            cmds, searchCmd);
			 
			// Delete is offered only when the list has items, and Open only when an item is
			// selected.
			if( !widgets.isEmpty()) {
				addCommandSorted( 
			            cmds, searchCmd);
				addCommandSorted( 
			            cmds, deleteCmd);
				
			}
			if (getCurrentItem() != null) {
				addCommandSorted(cmds, openCmd);

		}
		}
		

		populateCommands(cmds);
		return cmds;
	}

	 

	public void goBack() {
        
         // The first Back leaves the checkable mode; only a second one deactivates the screen.
         if( mode != null) {
             cancelAction();
             return;
         }
         
		deactivateBase();
	    
	    
	}



	/**
	 * Insert in sort order
	 * 
	 * @param list
	 * @param item
	 * @param sortOrder
	 * @return the index of the inserted item
	 */
	public static int insertSorted(Vector list, BaseItem item, int sortOrder) {
		synchronized (list) {

			// Order 0 appends, as does an empty list; the returned index is then the new last
			// position.
			if (sortOrder == 0 || list.isEmpty()) {
				list.addElement(item);
				return list.size() - 1;
			}
		}

		synchronized (list) {

			int lowerBound, upperBound, i;

			lowerBound = 0;
			upperBound = list.size() - 1;
			i = 0;

			// binary search for the insert position
			while (upperBound > lowerBound) {

				// Narrows lowerBound..upperBound until they are adjacent or equal. The loop always
				// exits with i equal to lowerBound, because a midpoint equal to lowerBound breaks
				// out and any wider span gives a midpoint above it.
				i = lowerBound + (upperBound - lowerBound) / 2;

				if (i == lowerBound) {
					// jump out of loop
					break;
				}

				BaseItem x = itemAt(list, i);
				// With order -1 the item moves past elements it ranks above (compareRank > 0),
				// giving ascending rank. With order 1 it moves past elements it ranks below.
				if (sortOrder == -1
						&& item.compareRank(x) > 0 || (sortOrder == 1 && item
						.compareRank(x) < 0)) {
					lowerBound = i;
					continue;

				}

				upperBound = i;

			}

			BaseItem lowerItem = (BaseItem) list.elementAt(lowerBound);
			BaseItem upperItem = (BaseItem) list.elementAt(upperBound);

			// Chooses lowerBound, upperBound + 1 or lowerBound + 1. For example, with three
			// elements the search ends at lower 1 and upper 2: an item belonging after index 2
			// lands at 3, one not ranked past index 1 lands at 1, and otherwise it lands at 2.
			if (sortOrder == -1
					&& item.compareRank(lowerItem) <= 0 || (sortOrder == 1 && item
					.compareRank(lowerItem) >= 0)) {
				i = lowerBound;
			} else if ((sortOrder == -1 && item.compareRank(upperItem) >= 0)
					|| (sortOrder == 1 && item.compareRank(upperItem) <= 0)) {
				i = upperBound + 1;
			} else {
				i++;
			}

			list.insertElementAt(item, i);

			return i;
		}
	}

	private void updateMatch(BaseItem item) {
		 if (item == null)
			return;
		 
		 // An item appears in matchingItems at most once, and its visibility is set to the match
		 // result.
		 boolean selected = item.matches(searchQuery);
			if (selected) {
				if (matchingItems.contains(item) == false)
					matchingItems.addElement(item);
				
			} else {
				matchingItems.removeElement(item);
			}
			item.setVisibleAndRefresh(selected, false);

	
	}

	public void addItem(BaseItem item) {
		 // The item goes into widgets even when it does not match, so widgets holds all items and
		 // matchingItems only the filtered subset.
		 insertSorted(widgets, item, sortOrder);
		 updateMatch(item);
	 

	}

	 
	 
	/**
	 * Adds the item unless an equal one is already listed.
	 * 
	 * @param item
	 */
	public final void addIfAbsent(BaseItem item) {
		// findItem checks identity first and then isSameAs, so a different object describing the
		// same item is not added twice.
		if (findItem(item) == null)
			addItem(item);
	}

     

	/**
	 * Refresh selection from the whole list
	 */
	public final void updateMatches() {
		// The loop is bracketed by adjustSuspendDepth(false) and (true), like the bulk loops in
		// addItems, loadFromStore and runJob.
		adjustSuspendDepth(false);
			synchronized (widgets) {
				for (int i = 0; i < widgets.size(); i++) {
					updateMatch(itemAt(widgets, i));
				}

			}
			adjustSuspendDepth(true);

		}

	 

	public final void refreshView() 
    {

         

		// Only the screen currently shown restarts preparation; onActivate calls this again when
		// the screen becomes active.
		if (isCurrent())
			startPreparing();
	}

	public void onActivate() {

		refreshView();

	}

    
    
	public void clearItems() 
    {    
        synchronized (matchingItems)
		{
			matchingItems.removeAllElements();
		}
        super.clearItems();
	}



	public final void removeItem(Widget item) {
		synchronized (matchingItems)
		{
			matchingItems.removeElement(item);
		}
		super.removeItem(item);
		 
		refreshView();
	}
	
	/**
	 * Replace displayed items with the set
	 * 
	 * @param newItems
	 */
	public final void addItems(Vector newItems) {
		addItems(newItems, true);
	}

	public final void addItems(Vector newItems, boolean clear) {

     
        if (clear) {
             
			// When clear is false, the new items are merged into the existing sorted list. Null
			// entries in newItems are skipped.
			clearItems();
             
        }
        
        
        adjustSuspendDepth(false);

        for (int i = 0; i < newItems.size(); i++) {
            BaseItem item = itemAt(newItems, i);
            if (item != null)
                addItem(item);
        }

        adjustSuspendDepth(true);
         
    }


	 

	public final BaseItem getCurrentItem() {
		return (BaseItem) super.getSelectedItem();
	}

	private static BaseItem itemAt(Vector items, int i) {
		return (BaseItem) items.elementAt(i);
	}

	public static BaseItem findItem(Vector items, BaseItem item) {

		// A null argument or an empty list gives null.
		if (item == null || items == null || items.isEmpty())
			return null;
		if (items.contains(item))
			return item;
		
		
		synchronized (items) {

			for (int i = 0; i < items.size(); i++) {
				BaseItem x = (BaseItem) items.elementAt(i);

				if (x == null)
					continue;
				if (x.isSameAs(item))
					return x;

			}

		}
		return null;
	}

	public final BaseItem findItem(BaseItem item) {
		return findItem(widgets, item);
	}

	
    private void setAllChecked(boolean checked)
    {
        synchronized (widgets) {

            for (int i = 0; i < widgets.size(); i++) {
                BaseItem item = itemAt(widgets, i);
                if (item == null || !item.isTogglable())
                    continue;
                item.setChecked(checked);
                

            }
        }
        requestRepaint();

    }
    
	public final void selectAll() {
        setAllChecked( true);
	}

    public final void selectNone() {
        
        setAllChecked( false);
    }

	// number of checked items
	public final int getCheckedCount() {

		int count = 0;
		synchronized (widgets) {

			for (int i = 0; i < widgets.size(); i++) {
				OptionItem item = itemAt(widgets, i);
				if (item == null)
					continue;
				if (item.isChecked())
				count++;

			}
		}

		return count;
	}

	// drops items from the end until only currentIndex items are left
	public final void trimToCount(int maxCount) {

		// A maxCount of zero or less leaves the list untouched.
		if ( maxCount <= 0 )
			return;

		synchronized (widgets) {

			// Size is re-read each pass and removal goes through deleteItem, which is empty in
			// this class. The loop therefore ends only if an override removes the item from
			// widgets.
			while (widgets.size() > maxCount) {
				BaseItem lastItem = itemAt(widgets, widgets.size() - 1);
				deleteItem(lastItem, true);

			}

		}

		return;
	}

	public final int addAndStoreItem(BaseItem item) {
		// The item is stored before it is listed; the returned header record id is -1 when no
		// store is set.
		int i = addToStore((ItemData) item, true);
			addItem(item);
		return i;
	}

	public final void loadRecordHeader(ItemData item) 
	{
		if (store != null)
			store.loadRecordHeader(item);
	}
	
	public final void loadRecordData(ItemData item) 
    {
        if (store != null)
            store.loadRecordData(item);
    }


	public final int[] getRecordIds() {
		if (store != null)
			return store.getRecordIds();
		else
			return null;
	}

	public final int removeFromStore(ItemData item) 
	{
		if (store == null)
			return -1;

		store.deleteRecord(item);

		 
		return item.getHeaderRecordId();
	}

	public final int addToStore(ItemData item, boolean withData) 
    {

		if (store == null)
			return -1;

		int old = widgets.size();
		// A header record id of 0 or less marks an unsaved item and creates a record. Saved items
		// are rewritten in full when withData is set, otherwise only their header.
		if (item.getHeaderRecordId() <= 0) 
        {
			// first time save
            store.addRecord( item, widgets);
			
		} else if (withData) {
			store.updateRecord(item, widgets);
		} else {
			
			store.updateRecordHeader(item);
		}

		// addRecord and updateRecord receive widgets and may change it; a size change re-runs the
		// filter over the whole list.
		if (widgets.size() != old) {
			updateMatches();
		}

		return item.getHeaderRecordId();
	}

	
    public void loadFromStore() 
    {
        if (store == null)
            return;
        loading = true;
        store.openHeaderStore();
        
            int[] indices = getRecordIds();
            // Without ids, the header store is closed and loading is reset before returning.
            if (indices == null) {
                store.closeHeaderStore();
                loading = false;
                return;
            }

            // show processing dialog,
            // and refresh this list as we load them
            adjustSuspendDepth( false);

            showNotice(
                    Lang.translate("Loading"));
            for (int i = 0; i < indices.length; i++) 
            {
                int id = indices[i];
                try 
                {
                    // The counter is zero-based, so the first of 10 records shows "(0/10)".
                    setStatus( Lang.translate("Loading")+" ("+i +"/"+indices.length+")");
                    BaseItem item = createItem( id);
                    
                    if (item != null) 
                    {
                        loadRecordHeader((ItemData) item);
                        addItem(item);
                    }
                    
                } catch (Exception e) {
                    // A failing record is logged and skipped, and the remaining records still
                    // load.
                    MORANGE.instance.log.logLine("buildFromStore: "
                            + e);
                }

            }

            
        store.closeHeaderStore();
        
                setStatus(Lang.translate("Loading")+" ("+Lang.translate("Done")+")");
            
            loading = false;
            clearProgress();
            adjustSuspendDepth( true);
        
    }
	
    public BaseItem createItem( int id) {
		// Returning null here makes loadFromStore skip every record; an override builds the item
		// for a record id.
		return null;
	}

	 

	public final boolean isLoading() {
		return loading;
		

	}

	public final boolean activateItem(Widget item) {
		if (item == null)
			return false;
		else {
			// By default a click goes to onItemSelected, which does nothing in this class.
			onItemClicked((BaseItem) item);
			return true;
		}

	}
	
	 

	public void deleteItem(BaseItem item, boolean notifyServer) {
		 
	}
	
	public void onItemSelected(BaseItem selectedItem) {

		
	}
	
	public void onItemClicked(BaseItem selectedItem) {

		onItemSelected(selectedItem);
		
	}

	
	 

	public final void paintContent(Graphics g) {

        
        
        
	// With no matches, the empty text is drawn in grey, centred in the width left of the scrollbar
	// and halfway down the area above barHeight.
	if(matchingItems.isEmpty( ))
    {
		g.setFont(font);
		g.setColor(0xcccccc);
		 String text = getEmptyText();
		 int x = (g.getClipWidth() - FontWidthCache.stringWidth( font, text) - getScrollbarWidth())/2;
		  
		 g.drawString(text, x,
			
							(g.getClipHeight() - barHeight) / 2, 0);
		
    }
		super.paintContent(g);
		
		if (showCount && ( !matchingItems.isEmpty())) {

			String count = String.valueOf (matchingItems.size());
			// draw the count in brackets at the right
			int width = FontWidthCache.stringWidth(font, count);
			g.setColor(0);
			// Right-aligns "(n)". For n = 12, drawing starts at the clip width minus the widths of
			// "12" and "()", followed by '(', the digits and ')' from left to right.
			int start = g.getClipWidth() -  width - FontWidthCache.stringWidth(  font,"()");
			g.drawChar('(',	start, textY, 0);
			start  += font.charWidth('(');
			g.drawString(count, start, textY, 0);
			start += width;
			g.drawChar(')',	start, textY, 0);

		}
	}

	public final boolean isPagedSelection() {
        return true;
    }
    
	public boolean isDialog() {
		return true;
	}

	public final SearchQuery getSearchQuery() {
		
		if (searchQuery == null)
			searchQuery = new SearchQuery();
		return searchQuery;
	}

	public final void onSearch(String text) {
		getSearchQuery().text = text;
		
		// A new search scrolls back to the top before the matches are recomputed.
		pendingScrollOffset = 0;
		updateMatches();
        refreshView();
	}

	
	public final int getMatchCount() {
		return matchingItems.size();
	}

	public String getEmptyText() {

		// A non-empty status replaces the default text unless the work was cancelled.
		if ((!cancelled) && (!StringUtil.isEmpty( status)))
			return StringUtil.nullToEmpty(status);
		return Lang.translate("There is no item in this list.");
	}

	

	public final void setStore(DualRecordStore store) {
		// The previous store is closed before it is replaced.
		if (this.store != null)
			this.store.closeStores();
		this.store = store;
	}

	public final void runAsync(Object job) {
		// The caller starts the worker while holding lock and then waits on it. The worker can
		// take the job only after wait releases lock, and it notifies after clearing pendingTask.
		// runAsync therefore returns once the job has been picked up, not when it finishes.
		synchronized (lock) {
			pendingTask = job;
			new Thread(this).start();
			// wait until the worker has picked up the job
			try {
				// An interrupt or any other exception from wait is ignored, and runAsync returns.
				lock.wait();
			} catch (Exception ex) {
			}

		}

	}

	public void run() {
		Object job = null;
		synchronized (lock) {
			job = pendingTask;
					pendingTask = null;

			// notify task is picked up
			lock.notifyAll();

		}

		// The job runs outside lock, so another runAsync call can hand off a job meanwhile.
		runJob(job);
		
	}

	public final void deleteSelected() {
		runAsync(DELETE_TOKEN);
		
	}

	public void runJob(Object job) {

		// Jobs other than DELETE_TOKEN are ignored in this class.
		if (job == DELETE_TOKEN) {
			adjustSuspendDepth(false);

			dismissMenu();
			 
		
			showNotice(Lang.translate("Deleting"));

			// remove all checked
			Vector toBeRemoved = new Vector();
			
			// Checked items are copied out first, so deleteItem can change widgets without
			// shifting this loop's indexes.
			synchronized( widgets )
            {
				for (int i = 0; i < widgets.size(); i++) {
					OptionItem item = itemAt(widgets, i);
					if (item == null || !item.isChecked())
						continue;
					
					toBeRemoved.addElement(item);

				}

            }
			
			// The stores are opened once around the whole batch, not once per item.
			if (store != null)
				store.openStores();

			for (int i = 0; i < toBeRemoved.size(); i++) {
				// Stops early once commandAction has set cancelled from the progress menu.
				if (cancelled)
					break;
				BaseItem item = (BaseItem) toBeRemoved
						.elementAt(i);

				deleteItem(item, true);

				setStatus(Lang.translate("Deleting")+" (" + i
						+ "/" + toBeRemoved.size() + ")");
			}

			if (store != null)
				store.closeStores();

			clearProgress();
			adjustSuspendDepth(true);
			// Ends delete mode and unchecks any items left, for example after a cancelled run.
			cancelAction();
			dismissMenu();

			return;
		}

		
	}

}
