/*
 * Persists each item as two linked records: a header in one record store and its data in another.
 * Add and update write the data record first, then the header, so the header is written after the
 * item's data record id is set. When a store is full, the add paths evict items from the end of
 * the caller's list and retry until the write fits or nothing is left to evict. Load and
 * header-update calls open the relevant store and close it again afterwards.
 */
package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

public final class DualRecordStore {
    
    private RecordStoreWrapper headerStore;
    private RecordStoreWrapper dataStore;


    /**
     * The two store names are base plus "hdr" and base plus "dat", each extended by the same
     * suffix, so one base and suffix pair maps to a fixed pair of stores.
     */
    public DualRecordStore(String base, String suffix) {
        headerStore = new RecordStoreWrapper(base + "hdr");
        dataStore = new RecordStoreWrapper(base + "dat");
        
        headerStore.addNameSuffix(suffix);
        dataStore.addNameSuffix(suffix);
    }

    public final synchronized boolean updateRecordHeader(ItemData item) {
        boolean success = false;
        openHeaderStore();

        try {
            headerStore.setRecord(item.getHeaderRecordId(), item.getHeaderBytes());

            success = true;

        } catch (Exception e) {
            MORANGE.instance.log.logLine("updateRecordHeader: " + e);
        }

        closeHeaderStore();

        return success;
    }

    /**
     * A header id of zero or less means the item was never stored, so it is added instead. Unlike
     * the load methods, this does not open or close the stores itself.
     */
    public final synchronized int updateRecord(ItemData item, Vector items) {
        if (item.getHeaderRecordId() <= 0) {
            return addRecord(item, items);
        }

        byte[] header = item.getHeaderBytes();
        byte[] data = item.getDataBytes();

        try {
            // A false result from setRecord makes the code add a fresh data record. The header
            // bytes are then fetched again, so the header that gets written reflects the new data
            // record id.
            if (!dataStore.setRecord(item.getDataRecordId(), data)) {
                item.setDataRecordId(dataStore.addRecord(data));
                header = item.getHeaderBytes();
            }
            headerStore.setRecord(item.getHeaderRecordId(), header);

        } catch (RecordStoreFullException e) {
            MORANGE.instance.log.logLine("updateRecord: " + e + " (" + data.length + " bytes)");
            // Both old records are removed before re-adding, so the item's previous space can
            // count toward fitting the new data.
            deleteRecord(item);

            return addRecordWithRetry(item, data, items);
        }
        return item.getHeaderRecordId();
    }

    public final synchronized int[] getRecordIds() {
        return headerStore.getAllRecordIds();
    }

    // Deletes the last entry of the list that is not the given item.
    private boolean freeUpSpace(Vector items, ItemData item) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        if (items.size() == 1 && items.elementAt(0) == item) {
            return false;
        }
        
        int idx = items.size() - 1;
        ItemData victim = null;

        while ((victim = (ItemData) items.elementAt(idx))==null || victim == item) {
            if (idx == 0) {
                break;
            }
            idx--;
        }

        if (victim == null || victim == item) {
            return false;
        }

        try {
            MORANGE.instance.log.logLine("freeUpSpace before: " + dataStore.getSize());
        } catch (Exception e2) {
        }
        deleteRecord(victim);
        try {
            MORANGE.instance.log.logLine("freeUpSpace after: " + dataStore.getSize());
        } catch (Exception e2) {
        }


        items.removeElementAt(idx);

        MORANGE.instance.log.logLine("Deleted record at " + victim.getHeaderRecordId() + " to free up space.");

        return true;
    }

    /**
     * Both ids are reset to -1 first. If the store stays full and nothing can be evicted, the
     * alert is shown and the returned header id stays -1 unless the header add succeeded.
     */
    private int addRecordWithRetry(ItemData item, byte[] data, Vector items) {
        item.setDataRecordId(-1);
        item.setHeaderRecordId(-1);

        while (true) {
            try {
                item.setDataRecordId(dataStore.addRecord(data));
                item.setHeaderRecordId(headerStore.addRecord(item.getHeaderBytes()));

            } catch (RecordStoreFullException e) {
                MORANGE.instance.log.logLine("addRecord: " + e + " (" + data.length + " bytes)");

                // The loop only repeats after an eviction. Each eviction removes one list element,
                // so the number of retries is bounded by the list size.
                if (freeUpSpace(items, item)) {
                    continue;
                }

                StatusScreen.getInstance().show();
                StatusScreen.getInstance().addMenu(Lang.translate("Alert"), Lang.translate("No more storage space. Please delete some old data."),
                        1);
            }
            return item.getHeaderRecordId();
        }
    }

    public final synchronized int addRecord(ItemData item, Vector items) {
        byte[] data = item.getDataBytes();

        item.setDataRecordId(-1);
        item.setHeaderRecordId(-1);

        while (true) {
            try {
                item.setDataRecordId(dataStore.addRecord(data));
                item.setHeaderRecordId(headerStore.addRecord(item.getHeaderBytes()));

            } catch (RecordStoreFullException e) {
                MORANGE.instance.log.logLine("addRecord: " + e + " (" + data.length + " bytes)");

                if (freeUpSpace(items, item)) {
                    continue;
                }

                // This path differs from addRecordWithRetry only in how the alert is shown: it is
                // added to the canvas's current screen without calling show on the status screen.
                StatusScreen.canvas.currentScreen.addMenu(Lang.translate("Alert"), Lang.translate("No more storage space. Please delete some old data."),
                        1);
            }
            return item.getHeaderRecordId();
        }
    }

    public final synchronized boolean loadRecordHeader(ItemData item) {
        boolean success = false;
        byte[] data = null;

        // Ids of zero or less mark records that were never stored, so nothing is read.
        if (item.getHeaderRecordId() <= 0)
            return false;

        openHeaderStore();

        try {
            data = headerStore.getRecord(item.getHeaderRecordId());
            item.setHeaderBytes(data);
            success = true;

        } catch (Exception e) {
            MORANGE.instance.log.logLine("DataRecordStore.loadRecordHeader: " + e);
        }

        closeHeaderStore();

        return success;
    }

    public final synchronized boolean loadRecordData(ItemData item) {
        boolean success = false;

        if (item.getDataRecordId() <= 0)
            return false;

        openDataStore();
        try {
            item.setDataBytes(dataStore.getRecord(item.getDataRecordId()));
            success = true;

        } catch (Exception e) {
            MORANGE.instance.log.logLine("DataRecordStore.loadRecordData: " + e);
        }

        closeDataStore();

        return success;
    }

    public final synchronized boolean deleteRecord(ItemData item) {
        boolean success = false;

        if (item.getHeaderRecordId() > 0) {
            success = headerStore.deleteRecord(item.getHeaderRecordId());
        }
        if (item.getDataRecordId() > 0) {
            // With a data id present, the result is true only if both deletes succeed. With no
            // header id, success stays false, so the result is false.
            success = dataStore.deleteRecord(item.getDataRecordId()) && success;
        }

        return success;
    }

    public final synchronized void closeHeaderStore() {
        headerStore.close();
    }

    public final synchronized void openHeaderStore() {
        headerStore.ensureOpen();
    }

    private synchronized void openDataStore() {
        dataStore.ensureOpen();
    }

    private synchronized void closeDataStore() {
        dataStore.close();
    }

    public final synchronized void openStores() {
        openHeaderStore();
        openDataStore();
    }

    public final synchronized void closeStores() {
        closeHeaderStore();
        closeDataStore();
    }

    public final int getRecordCount() {
        // Only header records are counted, which gives one per stored item.
        return headerStore.getRecordCount();
    }

    public final void deleteStores() {
        headerStore.deleteStore();
        dataStore.deleteStore();
    }
}
