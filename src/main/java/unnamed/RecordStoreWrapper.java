/*
 * Wraps a named RMS RecordStore with reference-counted opening. Each operation calls ensureOpen,
 * does its work and then calls close, and the store is really closed only when the count returns
 * to zero, so nested operations share one open handle. If opening fails, the store is deleted and
 * opened once more, which recreates it empty. Record errors are logged and swallowed, except
 * RecordStoreFullException, which is rethrown to the caller.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class RecordStoreWrapper {

   private RecordStore store;
   private String storeName;
   /**
    * Number of ensureOpen calls not yet matched by close.
    */
   private int openCount;

   public RecordStoreWrapper(String storeName) {
      this.storeName = storeName;
      this.openCount = 0;
   }

   /**
    * The count rises before the isOpen check, so every successful call must be paired with one
    * close. On failure the count is restored and the exception is rethrown.
    */
   private boolean openStore() throws Exception {
      openCount++;
      if (isOpen())
         return true;
      try {
         store = RecordStore.openRecordStore(storeName, true);
         return true;
      } catch (Exception e) {
         openCount--;
         logError(e, "openStore", storeName);
         throw e;
      }
   }

   /**
    * If the first open fails, the store is deleted, losing its records, and one more open is
    * attempted. Returns false only if both attempts fail.
    */
   public final synchronized boolean ensureOpen() {
      try {
         return openStore();

      } catch (Exception e) {
         deleteStore();
         try {
            return openStore();
         } catch (Exception e2) {
         }
      }

      return false;
   }

   public final synchronized boolean isOpen() {
      if (store != null)
         return true;
      return false;
   }

   public final synchronized void close() {
      if (openCount == 0 && !isOpen())
         return; // no maintenance required

      // Example: two ensureOpen calls give a count of 2. The first close drops it to 1 and returns
      // early, and the second reaches 0 and closes the store.
      openCount--;
      if (openCount > 0)
         return;
      if (openCount < 0)
         // close() was called more often than ensureOpen()
         openCount = 0;

      if (!isOpen())
         return;

      try {
         store.closeRecordStore();
      } catch (Exception e) {
         logError(e, "closeStore", storeName);
      }
      store = null;
   }

   private static void logError(Exception e, String where, String what) {
      MORANGE.instance.log.logLine(where + ": " + e + " " + what);
   }

   public final RecordEnumeration enumerateRecords() {
      if (!ensureOpen())
         return null;

      RecordEnumeration re = null;
      // Up to 4 attempts. Each failure deletes and reopens the store before the next try.
      for (int i = 0; i < 4; i++) {
         try {
            re = store.enumerateRecords(null, null, false); // apply no sorting or filtering to the record store
            break;
         } catch (Exception e) {
            logError(e, "enumerateRecords", storeName);
            deleteStore();
            ensureOpen();
         }
      }
      close();

      return re;
   }

   public final int getRecordCount() {
      if (!ensureOpen())
         return -1;

      int recordCount = -1;
      try {
         recordCount = store.getNumRecords();
      } catch (Exception e) {
         logError(e, "getRecordCount", storeName);
      }
      close();

      return recordCount;
   }

   /**
    * Calls close repeatedly until the handle is released, which also brings the count down to
    * zero, so deletion is not blocked by an open handle.
    */
   public final void deleteStore() {
      // ensure all handles are closed
      while (isOpen())
         close();
      try {
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception e) {
         // ignore when store does not exist
      }
   }

   public final void addNameSuffix(String suffix) {
      if (MORANGE.isUnregisteredName(suffix))
         return;

      // the length is limited according to RecordStore.openRecordStore(): not longer than 32 chars
      storeName += "_" + suffix;
      // Example: a name of 40 characters after adding the suffix is cut to its first 31
      // characters.
      if (storeName.length() > 32)
         storeName = storeName.substring(0, 31);
   }

   public final synchronized int[] getAllRecordIds() {
      // This outer ensureOpen keeps the store open through the close inside enumerateRecords until
      // the close at the end of this method.
      if (!ensureOpen())
         return null;

      RecordEnumeration re;
      if ((re = enumerateRecords()) == null)
         return null;

      int count = re.numRecords();
      // Sized from numRecords. If iteration throws partway, the remaining slots stay 0.
      int[] ids = new int[count];
      int n = 0;
      try {
         while (re.hasNextElement())
            ids[n++] = re.nextRecordId();
      } catch (Exception e) {
         logError(e, "getAllRecordIds", storeName);
      }
      close();

      return ids;
   }

   public final synchronized boolean deleteRecord(int recordId) {
      if (!ensureOpen())
         return false;

      boolean result = false;
      try {
         store.deleteRecord(recordId);
         result = true;
      } catch (Exception e) {
         logError(e, "delRecord", storeName);
         ensureOpen();
      }
      close();

      return result;
   }

   public final synchronized byte[] getRecord(int recordId) {
      if (!ensureOpen())
         return null;

      byte[] result = null;
      try {
         result = store.getRecord(recordId); // id starts counting at 1
      } catch (Exception e) {
         logError(e, "getRecord", "id=" + recordId + ", " + storeName);
         ensureOpen();
      }
      close();

      return result;
   }

   public final synchronized boolean setRecord(int id, byte[] bytes) throws RecordStoreFullException {
      if (!ensureOpen())
         return false;

      boolean result = false;
      try {
         // The finally block closes even when the full-store exception is rethrown.
         store.setRecord(id, bytes, 0, bytes.length);
         result = true;
      } catch (RecordStoreFullException e) {
         throw e;
      } catch (Exception e) {
         logError(e, "setRecord", storeName);
         ensureOpen();
      } finally {
         close();
      }

      return result;
   }

   public final synchronized int addRecord(byte[] bytes) throws RecordStoreFullException {
      if (!ensureOpen())
         return -1;

      int id = -1;
      try {
         id = store.addRecord(bytes, 0, bytes.length);
      } catch (RecordStoreFullException e) {
         MORANGE.instance.log.logLine("addRecord: " + e);
         throw e;
      } catch (Exception e) {
         logError(e, "addRecord", storeName);
         ensureOpen();
      } finally {
         close();
      }
      return id;
   }

   /**
    * Unlike the record methods, errors from store.getSize propagate to the caller.
    */
   public final synchronized int getSize() throws Exception {
      if (!ensureOpen())
         return -1;

      int size = store.getSize();
      close();

      return size;
   }
}
