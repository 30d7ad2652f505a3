/*
 * Caches WeatherDay records from the record store "WEATHER_STORAGE" in a static table keyed by
 * record id, and keeps table and store in step per location. load fills the table; getForLocation
 * answers from the table alone with sorted copies. replaceForLocation first rebuilds the store
 * without the location through removeForLocation, then appends the new days. Days are ordered by
 * getIndex, which after every write equals the record id MIDP assigns in increasing order, so
 * sorting follows insertion order. Every public method synchronizes on the class, and the nested
 * call from replaceForLocation re-enters the same lock.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * WeatherDay records cached by their record id in "WEATHER_STORAGE", grouped by the city index
 * getLocation returns.
 */
public final class WeatherStore
{
	/**
	 * Record id to WeatherDay; the same objects are mutated by the rewrite methods.
	 */
	private static Hashtable cache = new Hashtable();

	/**
	 * Sorts v[p..r] in place ascending by getIndex, partitioning around the last element. Example
	 * [3,1,2]: pivot 2, i stops at 3, j stops at 1, swap gives [1,3,2]; next i=1, j=0 cross, pivot
	 * swap gives [1,2,3]. With r = -1 for an empty vector, nothing runs.
	 */
	private static void quickSort(Vector v, int p, int r)
{
	int i, j;
	int x;
	WeatherDay temp;
	while (r > p)
	{
		i = p - 1;
		j = r;
		x = ((WeatherDay) v.elementAt(r)).getIndex();
		while (true)
		{
			// The upward scan needs no bound check: it stops at r at the latest, because element r
			// equals the pivot.
			while (true)
				if (((WeatherDay) v.elementAt(++i)).getIndex() >= x)
					break;
			while (j > 0)
				if (((WeatherDay) v.elementAt(--j)).getIndex() <= x)
					break;
			if (i >= j)
				break;
			temp = (WeatherDay) v.elementAt(i);
			v.setElementAt(v.elementAt(j), i);
			v.setElementAt(temp, j);
		}
		// Puts the pivot in its final slot i; elements before i are <= it and elements after are
		// >= it.
		temp = (WeatherDay) v.elementAt(i);
		v.setElementAt(v.elementAt(r), i);
		v.setElementAt(temp, r);
		// Recursing only on the left part and looping on the right limits stack growth to the left
		// recursion.
		quickSort(v, p, i - 1);
		p = i + 1;
	}
}

	public static synchronized void load()
	{
		Exception exc = null;
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore("WEATHER_STORAGE", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement())
			{
				int recordId = re.nextRecordId();
				byte[] data = rs.getRecord(recordId);
				// The record id doubles as the day's index, so index and cache key agree after
				// loading.
				WeatherDay day = new WeatherDay(recordId, data);
				cache.put(new Integer(recordId), day);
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
				catch (Exception e)
				{
				}
			}
		}
		if (exc != null)
			throw rethrow(exc);
	}

	/**
	 * Rebuilds the store without the location's days. Remaining days are rewritten in index order,
	 * and each takes its new record id as index and cache key.
	 */
	public static synchronized void removeForLocation(int location)
	{
		Exception exc = null;
		RecordStore rs = null;
		try
		{
			Vector vector = new Vector();
			Enumeration enumer = cache.elements();
			while (enumer.hasMoreElements())
			{
				WeatherDay day = (WeatherDay) enumer.nextElement();
				if (day.getLocation() != location)
					vector.addElement(day);
			}
			// Sorting before the rewrite keeps surviving days in their former order, since the
			// recreated store hands out increasing ids.
			quickSort(vector, 0, vector.size() - 1);
			try
			{
				// A missing store is ignored so the rebuild also works when nothing was saved yet;
				// other failures abort before cache.clear, leaving the cache intact.
				RecordStore.deleteRecordStore("WEATHER_STORAGE");
			}
			catch (RecordStoreNotFoundException e)
			{
			}
			// Cleared before refilling so the cache holds only ids present in the recreated store.
			cache.clear();
			rs = RecordStore.openRecordStore("WEATHER_STORAGE", true);
			for (int i = 0; i < vector.size(); i++)
			{
				byte[] data = ((WeatherDay) vector.elementAt(i)).toBytes();
				// The new id becomes each day's index in place, so anyone holding these objects
				// sees the renumbered index.
				int index = rs.addRecord(data, 0, data.length);
				((WeatherDay) vector.elementAt(i)).setIndex(index);
				cache.put(new Integer(index), vector.elementAt(i));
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
				catch (Exception e)
				{
				}
			}
		}
		if (exc != null)
			throw rethrow(exc);
	}

	/**
	 * The caller's WeatherDay objects themselves go into the cache and receive their new index;
	 * later changes to them through the caller's vector therefore reach the cache.
	 * removeForLocation opens and closes the store before this method opens it again.
	 */
	public static synchronized void replaceForLocation(int location, Vector vector)
	{
		Exception exc = null;
		RecordStore rs = null;
		try
		{
			removeForLocation(location);
			rs = RecordStore.openRecordStore("WEATHER_STORAGE", true);
			for (int i = 0; i < vector.size(); i++)
			{
				byte[] data = ((WeatherDay) vector.elementAt(i)).toBytes();
				int index = rs.addRecord(data, 0, data.length);
				((WeatherDay) vector.elementAt(i)).setIndex(index);
				cache.put(new Integer(index), vector.elementAt(i));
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
				catch (Exception e)
				{
				}
			}
		}
		if (exc != null)
			throw rethrow(exc);
	}

	/**
	 * Returns copies made by the copy constructor, so callers can change them without touching the
	 * cache; no match gives an empty vector.
	 */
	public static synchronized Vector getForLocation(int location)
	{
		Vector vector = new Vector();
		Enumeration enumer = cache.elements();
		while (enumer.hasMoreElements())
		{
			WeatherDay day = (WeatherDay) enumer.nextElement();
			if (day.getLocation() == location)
				vector.addElement(new WeatherDay(day));
		}
		quickSort(vector, 0, vector.size() - 1);
		return vector;
	}

	// Rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The unchecked cast lets checked RecordStoreException subclasses leave without a throws
		// clause.
		throw (T) thrown;
	}
}
