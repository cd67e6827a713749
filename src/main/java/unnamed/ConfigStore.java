/*
 * Stores configuration strings as "key=value" records in a single record store, with synchronized
 * static methods that share one wrapper. Each save or load opens the store, scans every record for
 * the "key=" byte prefix and closes the store again before returning. Failures are logged and
 * reported as false on save or as the default value on load.
 */
package unnamed;

import Main.MORANGE;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStoreException;

public final class ConfigStore
{

    /**
     * One wrapper is shared by all callers, and every method that touches it is synchronized on
     * the class, so one caller's open, scan and close cannot interleave with another's.
     */
    private static RecordStoreWrapper store = new RecordStoreWrapper("mOrangeConfigStore");

    private ConfigStore()
    {
    }

    public static synchronized void open()
    {
        store.ensureOpen();
    }

    public static synchronized void close()
    {
        store.close();
    }

    /**
     * Every record whose bytes start with "key=" is overwritten with "key=value", and one is
     * appended only when none matched; for example, saveConfig("lang", "en") stores the bytes of
     * "lang=en".
     */
    public static synchronized boolean saveConfig(String key, String value)
    {
        boolean ok = true;
        store.ensureOpen();
        try
        {
            String prefix = key + "=";
            byte keyBytes[] = prefix.getBytes();
            byte valueBytes[] = (prefix + value).getBytes();
            RecordEnumeration re = store.enumerateRecords();
            // A null enumeration is thrown as a store exception, so it takes the same logging path
            // and makes the method return false.
            if (re == null)
                throw new RecordStoreException();
            boolean replaced = false;
            while (re.hasNextElement())
            {
                int id = re.nextRecordId();
                byte record[] = store.getRecord(id);
                if (StringUtil.startsWith(record, keyBytes))
                {
                    store.setRecord(id, valueBytes);
                    replaced = true;
                }
            }

            if (!replaced)
                store.addRecord(valueBytes);
        }
        catch (Exception e)
        {
            MORANGE.instance.log.logLine("SaveCfg: " + e);
            ok = false;
        }
        // The store is closed after every save, even a failed one, so an earlier open() lasts only
        // until the next save or load.
        store.close();
        return ok;
    }
    
    /**
     * The method itself is not synchronized, but all its work is done inside the synchronized
     * loadConfigOrDefault.
     */
    public static String loadConfig(String key)
    {
        return loadConfigOrDefault(key, "");
    }

    /**
     * Only the first record that starts with "key=" is used, and the text after the prefix is
     * returned: the record "lang=en" read with key "lang" gives substring(5), which is "en".
     */
    public static synchronized String loadConfigOrDefault(String key, String dfault)
    {
        String value = dfault;
        store.ensureOpen();
        try
        {
            String prefix = key + "=";
            byte prefixBytes[] = prefix.getBytes();
            RecordEnumeration re = store.enumerateRecords();
            if (re == null)
                throw new RecordStoreException();
            do
            {
                if (!re.hasNextElement())
                    break;
                byte record[] = re.nextRecord();
                if (StringUtil.startsWith(record, prefixBytes))
                {
                    value = new String(record).substring(prefix.length());
                    break;
                }
            } while (true);
        }
        catch (Exception e)
        {
            MORANGE.instance.log.logLine("LoadCfg: " + e);
        }
        store.close();
        return value;
    }
}
