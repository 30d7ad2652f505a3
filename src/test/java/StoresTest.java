/*
 * Checks LocationStore and WeatherStore against the in-memory record stores. Each test starts from
 * empty stores, because setUp calls Phone.launch(false).
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class StoresTest
{
	@Before
	public void setUp() throws Exception
	{
		Phone.launch(false);
	}

	@Test
	public void citiesComeInNameOrderAndNamesDifferByCase()
	{
		String[] names = {"Mersin", "Adana", "Zonguldak", "İzmir", "Bursa", "Çorum", "Ankara"};
		for (int i = 0; i < names.length; i++)
			LocationStore.addLocation(new PlaceRecord(names[i]));
		Vector cities = LocationStore.getLocations();
		String[] sorted = new String[cities.size()];
		for (int i = 0; i < sorted.length; i++)
			sorted[i] = ((PlaceRecord) cities.elementAt(i)).getName();
		// Names are ordered by character code, so Çorum and İzmir, whose first letters lie above
		// ASCII, sort after Zonguldak.
		assertEquals(Arrays.asList("Adana", "Ankara", "Bursa", "Mersin", "Zonguldak", "Çorum", "İzmir"), Arrays.asList(sorted));
		// The duplicate check is case-sensitive: "ankara" is valid while "Ankara" is stored.
		assertTrue(LocationStore.isValidName(new PlaceRecord("ankara")));
	}

	private static Vector days(int location, String... names)
	{
		Vector days = new Vector();
		for (int i = 0; i < names.length; i++)
		{
			WeatherDay day = new WeatherDay(location, true);
			day.setDayName(names[i]);
			// Each day gets an empty icon byte array.
			day.setIcon(new byte[0]);
			days.addElement(day);
		}
		return days;
	}

	private static String dayNames(int location)
	{
		Vector days = WeatherStore.getForLocation(location);
		String names = "";
		for (int i = 0; i < days.size(); i++)
			names += ((WeatherDay) days.elementAt(i)).getDayName();
		return names;
	}

	@Test
	public void replacingOrRemovingOneCitysDaysKeepsTheOthers() throws Exception
	{
		WeatherStore.replaceForLocation(1, days(1, "x"));
		WeatherStore.replaceForLocation(2, days(2, "c", "d"));
		// Storing days for location 1 again replaces "x" with "a" and "b", and leaves location 2's
		// days alone.
		WeatherStore.replaceForLocation(1, days(1, "a", "b"));
		assertEquals("ab", dayNames(1));
		assertEquals("cd", dayNames(2));
		WeatherStore.removeForLocation(2);
		// The relaunch keeps the records but empties the caches, so the reads below come from the
		// record stores.
		Phone.launch(true);
		assertEquals("ab", dayNames(1));
		assertEquals("", dayNames(2));
	}
}
