/*
 * Keeps Setting values in a static table keyed by their integer key, mirrored in the MIDP record
 * store "SETTING_STORAGE". load fills the table from the store. The getters read only the table,
 * so before load they return their defaults. Each setter replaces one table entry and then
 * rewrites the whole store from the table. Every method synchronizes on the class, so a load and a
 * save cannot interleave.
 */
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SettingsStore
{
	/**
	 * Holds at most one Setting per key; later puts for a key replace earlier ones.
	 */
	private static Hashtable cache = new Hashtable();

	public static synchronized void load()
	{
		Exception exc = null;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("SETTING_STORAGE", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement())
			{
				byte[] data = rs.getRecord(re.nextRecordId());
				Setting setting = new Setting(data);
				// If the store ever holds two records with one key, the later enumerated one wins.
				cache.put(new Integer(setting.getKey()), setting);
			}
		}
		catch (Exception e)
		{
			exc = e;
		}
		finally
		{
			// Closing in finally releases the store even after a read failure; close errors are
			// dropped so the original failure is the one rethrown.
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception ex)
				{
				}
			}
		}
		// Settings cached before a failure stay in the table.
		if (exc != null)
			throw rethrow(exc);
	}

	private static synchronized Setting findSetting(int key)
	{
		return (Setting) cache.get(new Integer(key));
	}

	private static synchronized void saveSetting(Setting setting)
	{
		Exception exc = null;
		RecordStore rs = null;
		try
		{
			// The table is updated before storage is touched, so it holds the new value even if
			// the rewrite below fails.
			cache.put(new Integer(setting.getKey()), setting);
			// Records are not looked up by key, so the store is deleted and refilled from the
			// table to leave exactly one record per key.
			RecordStore.deleteRecordStore("SETTING_STORAGE");
			rs = RecordStore.openRecordStore("SETTING_STORAGE", true);
			Enumeration enumer = cache.elements();
			while (enumer.hasMoreElements())
			{
				Setting s = (Setting) enumer.nextElement();
				byte[] data = s.toBytes();
				rs.addRecord(data, 0, data.length);
			}
		}
		catch (Exception e)
		{
			exc = e;
		}
		finally
		{
			if (rs != null)
			{
				try
				{
					rs.closeRecordStore();
				}
				catch (Exception ex)
				{
				}
			}
		}
		if (exc != null)
			throw rethrow(exc);
	}

	public static synchronized int getLastCity()
	{
		// Key 1 keeps the index of the last shown city in intValue. It is 0 when never saved.
		Setting setting = findSetting(1);
		if (setting != null)
			return setting.getIntValue();
		return 0;
	}

	public static synchronized void setLastCity(int cityId)
	{
		// Only intValue is read back by getLastCity; the flag and text are written but not used
		// for key 1.
		saveSetting(new Setting(1, false, cityId, ""));
	}

	public static synchronized boolean isCelsius()
	{
		// Key 2 keeps the unit choice in the boolean, true for SI. It defaults to true when never saved.
		Setting setting = findSetting(2);
		if (setting != null)
			return setting.isEnabled();
		return true;
	}

	public static synchronized void setCelsius(boolean value)
	{
		// Only the flag is read back by isCelsius for key 2.
		saveSetting(new Setting(2, value, 0, ""));
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
