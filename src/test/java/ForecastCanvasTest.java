/*
 * Checks how ForecastCanvas handles swipes, drag scrolling and keys, and that it draws day names
 * without clipping, on the app as Phone starts it. Each test starts with an empty feed and empty
 * record stores. launchWith puts cities straight into LocationStore and relaunches with the data
 * kept, so the app loads them at start. swipe sends one press and release and reports whether the
 * selected city id changed. It then swipes back, so the next call starts from the same city.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class ForecastCanvasTest
{
	private ForecastCanvas page;

	@Before
	public void setUp() throws Exception
	{
		Phone.feed.clear();
		Phone.launch(false);
	}

	/**
	 * Adding the cities before launch(true) matters: the new app instance reads them from the
	 * stores, and its first screen is the weather page.
	 */
	private void launchWith(String... cities) throws Exception
	{
		for (int i = 0; i < cities.length; i++)
			LocationStore.addLocation(new PlaceRecord(cities[i]));
		Phone.launch(true);
		page = (ForecastCanvas) Phone.current();
	}

	private String swipe(int dx, int dy)
	{
		int before = page.getSelectedCityId();
		page.pointerPressed(100, 80);
		page.pointerReleased(100 + dx, 80 + dy);
		int after = page.getSelectedCityId();
		// The reverse gesture undoes a switch. With two cities it lands on the first city again,
		// so every swipe call in a test is measured from the same city.
		page.pointerPressed(100 + dx, 80 + dy);
		page.pointerReleased(100, 80);
		return before == after ? "stay" : "switch";
	}

	@Test
	public void swipeNeedsOver20PixelsSidewaysAndUnder40Vertically() throws Exception
	{
		launchWith("Ankara", "Bursa");
		// These cases set the switch rule: a sideways move must be more than 20 pixels (-20 stays,
		// -21 switches), and a vertical drift must be under 40 in either direction (39 switches,
		// 40 and -40 stay).
		assertEquals("stay", swipe(-20, 0));
		assertEquals("switch", swipe(-21, 0));
		assertEquals("switch", swipe(21, 39));
		assertEquals("stay", swipe(21, 40));
		assertEquals("stay", swipe(21, -40));
		int city = page.getSelectedCityId();
		// A release with no press since the last release does not count as a swipe, even though it
		// lies 70 pixels left of the last press point.
		page.pointerReleased(30, 80);
		assertEquals(city, page.getSelectedCityId());
	}

	@Test
	public void scrollStaysAtTopWhenTheContentFitsStopsAtTheBottomAndResetsOnSwitch() throws Exception
	{
		// Ankara has one forecast day, so its page fits the screen. Bursa and Çorum have 20 days,
		// so their pages scroll.
		Phone.feed.put("Ankara", Phone.weather("Ankara", "SI", "1", "Sunny", new String[] {"Mon", "1", "2", "Rain"}));
		String[][] days = new String[20][];
		for (int i = 0; i < days.length; i++)
			days[i] = new String[] {"D" + i, "1", "2", "Rain"};
		Phone.feed.put("Bursa", Phone.weather("Bursa", "SI", "1", "Sunny", days));
		Phone.feed.put("Çorum", Phone.weather("Çorum", "SI", "1", "Sunny", days));
		launchWith("Ankara", "Bursa", "Çorum");
		int top = Phone.headerY();
		page.keyPressed(page.getKeyCode(Canvas.DOWN));
		// On the fitting Ankara page, a DOWN key and a 140-pixel upward drag must leave the header
		// where it started.
		page.pointerPressed(50, 150);
		page.pointerDragged(50, 10);
		assertEquals(top, Phone.headerY());
		page.keyPressed(page.getKeyCode(Canvas.RIGHT));
		// Dragging up 1000 pixels on Bursa is clamped, so the footer ends on the last pixel row,
		// getHeight() - 1.
		page.pointerPressed(50, 1000);
		page.pointerDragged(50, 0);
		assertEquals(page.getHeight() - 1, Phone.footerY());
		// Çorum also overflows, yet its header is back at the top, so switching city resets the
		// scroll.
		page.keyPressed(page.getKeyCode(Canvas.RIGHT));
		assertEquals(top, Phone.headerY());
	}

	@Test
	public void aLaterDayNameAPixelOrTwoWiderIsNotClipped() throws Exception
	{
		Phone.feed.put("Ankara", Phone.weather("Ankara", "SI", "1", "Sunny",
			new String[] {"Thu", "1", "2", "Rain"}, new String[] {"Sun", "1", "2", "Rain"}));
		launchWith("Ankara");
		Phone.screen();
		// Phone.screen collects in Phone.cut every text whose x plus font width passes the clip's
		// right edge. So the clip must fit the second day name as well as the first.
		assertFalse(Phone.cut.contains("Sun"));
	}

	@Test
	public void anEmptyCityListSurvivesLeftAndRight() throws Exception
	{
		launchWith();
		// With no cities, LEFT keeps the id at 0 and a repeated RIGHT key does not fail. The page
		// still draws its empty-list prompt.
		page.keyPressed(page.getKeyCode(Canvas.LEFT));
		assertEquals(0, page.getSelectedCityId());
		page.keyRepeated(page.getKeyCode(Canvas.RIGHT));
		assertEquals("Önce şehir tanımlayın.", Phone.texts().elementAt(0));
	}
}
