/*
 * Checks WeatherFetcher against replies placed in Phone's feed for a city named "X". fetch expects
 * success and returns the fetcher for reading. failure expects fetch to throw and returns the
 * exception's message. It also asserts that a failed fetch leaves both the current conditions and
 * the forecasts null.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class WeatherFetcherTest
{
	/**
	 * Wraps the given elements in a version 1 root and a weather element.
	 */
	private static final String REPLY = "<xml_api_reply version=\"1\"><weather>%s</weather></xml_api_reply>";

	@Before
	public void setUp() throws Exception
	{
		Phone.feed.clear();
		Phone.launch(false);
	}

	private static WeatherFetcher fetch(String xml)
	{
		Phone.feed.put("X", xml);
		WeatherFetcher fetcher = new WeatherFetcher(new PlaceRecord("X"));
		fetcher.fetch();
		return fetcher;
	}

	private static String failure(String xml)
	{
		WeatherFetcher fetcher = new WeatherFetcher(new PlaceRecord("X"));
		Phone.feed.put("X", xml);
		try
		{
			fetcher.fetch();
		}
		catch (Exception e)
		{
			// A failed fetch must not keep partial results.
			assertNull(fetcher.getCurrentConditions());
			assertNull(fetcher.getForecasts());
			return e.getMessage();
		}
		throw new AssertionError("fetch passed");
	}

	@Test
	public void rejectsProblemsWrongRootOtherVersionsAndMissingData()
	{
		// The message of problem_cause is passed through as given, and an empty one becomes
		// "Error".
		assertEquals("Unknown city", failure(String.format(REPLY, "<problem_cause data=\"Unknown city\"/>")));
		assertEquals("Error", failure(String.format(REPLY, "<problem_cause data=\"\"/>")));
		// A root other than xml_api_reply, or a version other than 1, is rejected before any
		// weather is read.
		assertEquals("Invalid XML data", failure("<reply version=\"1\"><weather/></reply>"));
		assertEquals("Invalid XML API version", failure("<xml_api_reply version=\"2\"><weather/></xml_api_reply>"));
		// These elements carry "value" instead of "data". A city without it gives "Error", and a
		// forecast day without it gives "Invalid XML data".
		assertEquals("Error", failure(String.format(REPLY, "<forecast_information><city value=\"X\"/></forecast_information>")));
		assertEquals("Invalid XML data", failure(String.format(REPLY, "<forecast_conditions><low value=\"1\"/></forecast_conditions>")));
	}

	@Test
	public void siReplyStoresCelsiusAndDaysInOrder()
	{
		WeatherFetcher fetcher = fetch(Phone.weather("X, Y", "SI", "12", "Sunny", new String[] {"Mon", "5", "14", "Rain"}, new String[] {"Tue", "3", "10", "Snow"}));
		assertEquals("X, Y", fetcher.getLocation().getLabel());
		// getLowTemp on the current conditions gives the current temperature.
		assertEquals("12°C", fetcher.getCurrentConditions().getLowTemp(true));
		assertEquals("Humidity: 40%", fetcher.getCurrentConditions().getHumidity());
		WeatherDay mon = (WeatherDay) fetcher.getForecasts().elementAt(0);
		assertEquals("Mon Rain 5°C 14°C", mon.getDayName() + " " + mon.getDescription() + " " + mon.getLowTemp(true) + " " + mon.getHighTemp(true));
		assertEquals("Tue", ((WeatherDay) fetcher.getForecasts().elementAt(1)).getDayName());
	}

	@Test
	public void usReplyStoresFahrenheit()
	{
		WeatherFetcher fetcher = fetch(Phone.weather("X", "US", "54", "Sunny", new String[] {"Mon", "41", "57", "Rain"}));
		assertEquals("54°F", fetcher.getCurrentConditions().getLowTemp(false));
		// A US reply keeps its Fahrenheit and mph values as sent, so reading in those units gives
		// them back unchanged.
		assertEquals("Wind: N at 10 mph", fetcher.getCurrentConditions().getWindSpeed(false));
		assertEquals("41°F / 57°F", ((WeatherDay) fetcher.getForecasts().elementAt(0)).getLowTemp(false) + " / " + ((WeatherDay) fetcher.getForecasts().elementAt(0)).getHighTemp(false));
	}
}
