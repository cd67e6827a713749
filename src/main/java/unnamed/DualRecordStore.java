package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.rms.RecordStoreFullException;

public final class DualRecordStore {
    
    private RecordStoreWrapper headerStore;
    private RecordStoreWrapper dataStore;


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
            byte[] header = item.getPayload();
            headerStore.setRecord(item.getCount(), header);

            success = true;

        } catch (Exception e) {
            MORANGE.instance.log.logLine("updateRecordHeader: " + e);
        }

        closeHeaderStore();

        return success;
    }

    public final synchronized int updateRecord(ItemData item, Vector ic) {
        if (item.getCount() <= 0) {
            return addRecord(item, ic);
        }

        byte[] header = item.getPayload();
        byte[] data = item.getExtra();

        try {
            if (!dataStore.setRecord(item.getStatus(), data)) {
                item.setStatus(dataStore.addRecord(data));
                header = item.getPayload();
            }
            headerStore.setRecord(item.getCount(), header);

        } catch (RecordStoreFullException e) {
            MORANGE.instance.log.logLine("updateRecord: " + e + " (" + data.length + " bytes)");
            deleteRecord(item);

            return addRecordWithRetry(item, data, ic);
        }
        return item.getCount();
    }

    public final synchronized int[] getRecordIds() {
        return headerStore.getAllRecordIds();
    }

    // Deletes the last entry of the list that is not the given item.
    private boolean freeUpSpace(Vector ic, ItemData item) {
        if (ic == null || ic.isEmpty()) {
            return false;
        }
        if (ic.size() == 1 && ic.elementAt(0) == item) {
            return false;
        }
        
        int idx = ic.size() - 1;
        ItemData delid = null;

        while ((delid = (ItemData) ic.elementAt(idx))==null || delid == item) {
            if (idx == 0) {
                break;
            }
            idx--;
        }

        if (delid == null || delid == item) {
            return false;
        }

        try {
            MORANGE.instance.log.logLine("freeUpSpace before: " + dataStore.getSize());
        } catch (Exception e2) {
        }
        deleteRecord(delid);
        try {
            MORANGE.instance.log.logLine("freeUpSpace after: " + dataStore.getSize());
        } catch (Exception e2) {
        }


        ic.removeElementAt(idx);

        MORANGE.instance.log.logLine("Deleted record at " + delid.getCount() + " to free up space.");

        return true;
    }

    private int addRecordWithRetry(ItemData item, byte[] data, Vector ic) {
        item.setStatus(-1);
        item.setFlags2(-1);

        while (true) {
            try {
                item.setStatus(dataStore.addRecord(data));
                item.setFlags2(headerStore.addRecord(item.getPayload()));

            } catch (RecordStoreFullException e) {
                MORANGE.instance.log.logLine("addRecord: " + e + " (" + data.length + " bytes)");

                if (freeUpSpace(ic, item)) {
                    continue;
                }

                ((StatusScreen) StatusScreen.getInstance()).show();
                ((StatusScreen) StatusScreen.getInstance()).addMenu(Lang.translate("Alert"), Lang.translate("No more storage space. Please delete some old data."),
                        1);
            }
            return item.getCount();
        }
    }

    public final synchronized int addRecord(ItemData item, Vector ic) {
        byte[] data = item.getExtra();

        item.setStatus(-1);
        item.setFlags2(-1);

        while (true) {
            try {
                item.setStatus(dataStore.addRecord(data));
                item.setFlags2(headerStore.addRecord(item.getPayload()));

            } catch (RecordStoreFullException e) {
                MORANGE.instance.log.logLine("addRecord: " + e + " (" + data.length + " bytes)");

                if (freeUpSpace(ic, item)) {
                    continue;
                }

                StatusScreen.canvas.currentScreen.addMenu(Lang.translate("Alert"), Lang.translate("No more storage space. Please delete some old data."),
                        1);
            }
            return item.getCount();
        }
    }

    public final synchronized boolean loadRecordHeader(ItemData item) {
        boolean success = false;
        byte[] data = null;

        if (item.getCount() <= 0)
            return false;

        openHeaderStore();

        try {
            data = headerStore.getRecord(item.getCount());
            item.setPayload(data);
            success = true;

        } catch (Exception e) {
            MORANGE.instance.log.logLine("DataRecordStore.loadRecordHeader: " + e);
        }

        closeHeaderStore();

        return success;
    }

    public final synchronized boolean loadRecordData(ItemData item) {
        boolean success = false;

        if (item.getStatus() <= 0)
            return false;

        openDataStore();
        try {
            item.setExtra(dataStore.getRecord(item.getStatus()));
            success = true;

        } catch (Exception e) {
            MORANGE.instance.log.logLine("DataRecordStore.loadRecordData: " + e);
        }

        closeDataStore();

        return success;
    }

    public final synchronized boolean deleteRecord(ItemData item) {
        boolean success = false;

        if (item.getCount() > 0) {
            success = headerStore.deleteRecord(item.getCount());
        }
        if (item.getStatus() > 0) {
            success = dataStore.deleteRecord(item.getStatus()) && success;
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
        return headerStore.getRecordCount();
    }

    public final void releaseStores() {
        headerStore.deleteStore();
        dataStore.deleteStore();
    }
}
