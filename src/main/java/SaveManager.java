import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Keeps one save in record 1 of a single record store. The first save creates the store with
 * addRecord; later saves overwrite record 1.
 */
public final class SaveManager
{
    private static String storeName = "shuihu";
    private static RecordStore store;

    private static boolean storeExists()
    {
        try
        {
            // Opened only to test whether the store exists, and closed again. Any error other than
            // not-found counts as existing.
            RecordStore.openRecordStore(storeName, false).closeRecordStore();
        }
        catch (RecordStoreNotFoundException ex)
        {
            return false;
        }
        catch (Exception ex)
        {
        }
        
        return true;
    }

    private static void appendRecord(byte[] buffer)
    {
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            store.addRecord(buffer, 0, buffer.length);
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            System.out.println("[GameRMS.java]save error:" + ex);
        }
    }

    public static void save(byte[] buffer)
    {
        try
        {
            if (!storeExists())
            {
                appendRecord(buffer);
                return;
            }

            store = RecordStore.openRecordStore(storeName, true);
            store.setRecord(1, buffer, 0, buffer.length);
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            System.out.println("[GameRMS.java]save error:" + ex);
            return;
        }
    }

    public static byte[] load()
    {
        byte[] result = null;
        try
        {
            // When no store exists, load returns null. The store is tested before it is opened,
            // because the test closes the store it opens.
            if (!storeExists())
                return null;
            store = RecordStore.openRecordStore(storeName, false);
            
            result = store.getRecord(1);
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            System.out.println("[GameRMS.java]save error:" + ex);
        }
        
        return result;
    }
}
