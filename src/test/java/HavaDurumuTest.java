/*
 * Tests the whole app through the MIDlet as Phone hosts it: commands are chosen by their labels,
 * screens are read with Phone.current, and the weather page is read as its drawn texts. setUp
 * gives the feed replies for Ankara and İzmir and relaunches with empty stores. The feed answers
 * any other name with a problem_cause reply, so such a city is stored but shows no data. The
 * helpers build on one another. openMenuItem opens the "Özellikler" list and picks an entry by
 * index; addCity and setUnits use it for the city and units screens and then return to the weather
 * page.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;

/**
 * One test for each job of the app, through the MIDlet as the phone host runs it.
 */
public class HavaDurumuTest
{
	/**
	 * The label "Ankara, Ankara" differs from the requested name, and the header shows the label.
	 * Phone.weather derives the Fahrenheit value with integer maths: 12 * 9 / 5 + 32 = 21 + 32 =
	 * 53, the "53°F" the units test expects.
	 */
	private static final String ANKARA = Phone.weather("Ankara, Ankara", "SI", "12", "Sunny", new String[] {"Mon", "5", "14", "Rain"}, new String[] {"Tue", "3", "10", "Snow"});
	/**
	 * 18 * 9 / 5 + 32 = 32 + 32 = 64, the "64°F" that the restart test reads back from storage.
	 */
	private static final String IZMIR = Phone.weather("İzmir, İzmir", "SI", "18", "Cloudy", new String[] {"Mon", "13", "20", "Sunny"});

	private HavaDurumu app;

	@Before
	public void setUp() throws Exception
	{
		Phone.feed.clear();
		Phone.feed.put("Ankara", ANKARA);
		Phone.feed.put("İzmir", IZMIR);
		app = Phone.launch(false);
	}

	/** Özellikler, Şehir Seç, Ekle, the name, Kaydet; then back to the weather page. */
	private static void addCity(String name) throws Exception
	{
		openMenuItem(0);
		Phone.fire("Ekle");
		((TextField) ((Form) Phone.current()).get(0)).setString(name);
		Phone.fire("Kaydet");
		// Saving starts a background refresh, so the helper waits for it before reading the
		// screen.
		Phone.waitFetch();
		// After a save that is accepted, the city list is shown. Two "Geri" steps go list, menu,
		// weather page. After a rejected save an Alert is current, so the helper leaves it in
		// place for the caller to check.
		if (Phone.current() instanceof List)
		{
			Phone.fire("Geri");
			Phone.fire("Geri");
		}
	}

	private static void openMenuItem(int index) throws Exception
	{
		Phone.fire("Özellikler");
		((List) Phone.current()).setSelectedIndex(index, true);
		Phone.fire("Seç");
	}

	private static String header() throws Exception
	{
		// The first drawn text is the header, "[position/count] label".
		return (String) Phone.texts().elementAt(0);
	}

	private static void key(int gameAction) throws Exception
	{
		ForecastCanvas page = (ForecastCanvas) Phone.current();
		page.keyPressed(page.getKeyCode(gameAction));
	}

	private static void setUnits(int index) throws Exception
	{
		// Menu entry 1 is the settings form. In its ChoiceGroup, index 0 gives Celsius and index 1
		// gives Fahrenheit, as unitsChoiceIsStoredAndShownInCelsiusOrFahrenheit shows.
		openMenuItem(1);
		((ChoiceGroup) ((Form) Phone.current()).get(0)).setSelectedIndex(index, true);
		Phone.fire("Kaydet");
		// Saving the units also refreshes, and one "Geri" after that returns to the weather page.
		Phone.waitFetch();
		Phone.fire("Geri");
	}

	@Test
	public void startLoadsCitiesAndFetchesEachOnce() throws Exception
	{
		addCity("Ankara");
		addCity("İzmir");
		// Only requests made after the relaunch are counted, so the fetches caused by addCity are
		// left out.
		Phone.requests.clear();
		Phone.launch(true);
		assertEquals("[1/2] Ankara, Ankara", header());
		// There is exactly one request per stored city, in name order. İzmir's first letter is
		// sent as its percent-encoded UTF-8 bytes.
		assertEquals(Arrays.asList("hl=en&weather=Ankara", "hl=en&weather=%C4%B0zmir"), Phone.requests);
	}

	@Test
	public void startWithBrokenStoreShowsErrorAlertWithOnlyExit() throws Exception
	{
		// The app is ended first so that the bad record is written while the app is not running.
		// launch(true) then keeps that in-memory store.
		Phone.fire("Çıkış");
		RecordStore rs = RecordStore.openRecordStore("SETTING_STORAGE", true);
		// A one-byte record in the settings store cannot be read as settings, so start shows an
		// error Alert that offers only "Çıkış".
		rs.addRecord(new byte[] {1}, 0, 1);
		rs.closeRecordStore();
		Phone.launch(true);
		assertEquals("Uygulama Hatası", ((Alert) Phone.current()).getTitle());
		assertEquals(Arrays.asList("Çıkış"), Phone.commands());
	}

	@Test
	public void weatherPageShowsHeaderCurrentConditionsDaysAndSaveDate() throws Exception
	{
		assertEquals(Arrays.asList("Önce şehir tanımlayın.", "Veri yok."), Phone.texts());
		// Paris is not in the feed, so it is stored with no weather, and the page shows the header
		// and "Veri yok.".
		addCity("Paris");
		assertEquals(Arrays.asList("[1/1] Paris", "Veri yok."), Phone.texts());
		addCity("Ankara");
		key(Canvas.LEFT);
		// Holding Phone.gate stalls the feed, so the refresh is still running while the texts are
		// read. That lets the test see the updating text. Leaving the block lets the reply
		// through.
		synchronized (Phone.gate)
		{
			Phone.fire("Yenile");
			assertTrue(Phone.texts().contains("Güncelleniyor..."));
		}
		Phone.waitFetch();
		// The last text is the save time of the first stored city (Ankara, first by name),
		// formatted by StringFormats.formatDate.
		String saved = StringFormats.formatDate(((PlaceRecord) LocationStore.getLocations().elementAt(0)).getSavedAt());
		// The current conditions come first: temperature, condition, humidity and wind. Each
		// forecast day follows as image, name, condition and low / high.
		assertEquals(Arrays.asList("[1/2] Ankara, Ankara", "12°C", "Sunny", "Humidity: 40%", "Wind: N at 16 km/h",
				"[image]", "Mon", "Rain", "5°C / 14°C", "[image]", "Tue", "Snow", "3°C / 10°C", saved), Phone.texts());
	}

	@Test
	public void leftRightAndSwipeSwitchCityInNameOrderWrappingRound() throws Exception
	{
		// The canvas that showed the empty list is kept, to check that it selects the first city
		// added later.
		ForecastCanvas empty = (ForecastCanvas) Phone.current();
		key(Canvas.LEFT);
		addCity("İzmir");
		assertEquals(((PlaceRecord) LocationStore.getLocations().elementAt(0)).getIndex(), empty.getSelectedCityId());
		addCity("Bursa");
		addCity("Ankara");
		// Adding Bursa and Ankara does not move the page off İzmir, which is now third by name.
		assertEquals("[3/3] İzmir, İzmir", header());
		// RIGHT wraps from the last city to the first, and LEFT wraps from the first back to the
		// last.
		key(Canvas.RIGHT);
		assertEquals("[1/3] Ankara, Ankara", header());
		key(Canvas.LEFT);
		assertEquals("[3/3] İzmir, İzmir", header());
		key(Canvas.RIGHT);
		ForecastCanvas page = (ForecastCanvas) Phone.current();
		page.pointerPressed(100, 80);
		// A leftward swipe of 60 pixels moves forward one city, as RIGHT does: Ankara to Bursa.
		page.pointerReleased(40, 80);
		assertEquals("[2/3] Bursa", header());
		page.pointerPressed(40, 80);
		// A rightward swipe moves back one city. The 20-pixel rise stays under the 40-pixel
		// vertical limit.
		page.pointerReleased(100, 60);
		assertEquals("[1/3] Ankara, Ankara", header());
	}

	@Test
	public void keysAndDragScrollClampedToTheContent() throws Exception
	{
		String[][] days = new String[20][];
		for (int i = 0; i < days.length; i++)
			days[i] = new String[] {"D" + i, "1", "2", "Rain"};
		Phone.feed.put("Ankara", Phone.weather("Ankara", "SI", "12", "Sunny", days));
		addCity("Ankara");
		ForecastCanvas page = (ForecastCanvas) Phone.current();
		int top = Phone.headerY();
		key(Canvas.DOWN);
		// A key press and a key repeat each scroll 10 pixels (top - 20), and UP scrolls 10 back.
		page.keyRepeated(page.getKeyCode(Canvas.DOWN));
		assertEquals(top - 20, Phone.headerY());
		key(Canvas.UP);
		assertEquals(top - 10, Phone.headerY());
		page.pointerPressed(50, 100);
		// A drag follows the finger: from 100 to 70 lifts the content 30 more pixels, to top - 40.
		page.pointerDragged(50, 70);
		assertEquals(top - 40, Phone.headerY());
		// This drag is 100 pixels further down, which would put the header 60 pixels below top, so
		// it is clamped to top.
		page.pointerDragged(50, 170);
		assertEquals(top, Phone.headerY());
		// One hundred DOWN presses reach the end, where the scroll stops with the footer on the
		// last pixel row.
		for (int i = 0; i < 100; i++)
			key(Canvas.DOWN);
		assertEquals(page.getHeight() - 1, Phone.footerY());
	}

	@Test
	public void refreshStoresEveryCityTheFeedAnswersAndSkipsTheRest() throws Exception
	{
		addCity("Ankara");
		addCity("Adana");
		// By name the order is Adana then Ankara, so element 1 is Ankara.
		long saved = ((PlaceRecord) LocationStore.getLocations().elementAt(1)).getSavedAt().getTime();
		Phone.feed.put("Ankara", Phone.weather("Ankara, Türkiye", "SI", "-3", "Snow"));
		// The pause ensures a later save time, so the strict comparison below can tell a new save
		// from the old one.
		Thread.sleep(5);
		Phone.fire("Yenile");
		Phone.waitFetch();
		// The new reply has no forecast days, so the page shows only the header and current
		// conditions, followed by the save date.
		assertEquals(Arrays.asList("[2/2] Ankara, Türkiye", "-3°C", "Snow", "Humidity: 40%", "Wind: N at 16 km/h", Phone.texts().lastElement()), Phone.texts());
		PlaceRecord ankara = (PlaceRecord) LocationStore.getLocations().elementAt(1);
		// The count of 1 shows that the new reply replaced Ankara's earlier entries instead of
		// being added to them.
		assertEquals(1, WeatherStore.getForLocation(ankara.getIndex()).size());
		assertTrue(ankara.getSavedAt().getTime() > saved);
		key(Canvas.RIGHT);
		// Adana's refresh got a problem_cause reply, so it still has no data and the refresh did
		// not fail for the other city.
		assertEquals(Arrays.asList("[1/2] Adana", "Veri yok."), Phone.texts());
	}

	@Test
	public void featuresMenuListsCityAndSettingsWithIcons() throws Exception
	{
		Phone.fire("Özellikler");
		List menu = (List) Phone.current();
		assertEquals(2, menu.size());
		assertEquals("Şehir Seç", menu.getString(0));
		assertEquals("Ayarlar", menu.getString(1));
		// MicroEmulator drops the images of an IMPLICIT list, so the icons the menu loads are checked here.
		assertNotNull(Image.createImage("/icons/location.png"));
		assertNotNull(Image.createImage("/icons/settings.png"));
		Phone.fire("Geri");
		assertTrue(Phone.current() instanceof ForecastCanvas);
	}

	@Test
	public void cityListIsSortedByNameAndGoesBackToTheMenu() throws Exception
	{
		addCity("İzmir");
		addCity("Bursa");
		addCity("Ankara");
		openMenuItem(0);
		List cities = (List) Phone.current();
		// The list shows cities in stored name order, not in the order they were added.
		assertEquals(Arrays.asList("Ankara", "Bursa", "İzmir"), Arrays.asList(cities.getString(0), cities.getString(1), cities.getString(2)));
		Phone.fire("Geri");
		assertEquals("Seçenekler", Phone.current().getTitle());
	}

	@Test
	public void addCityStoresListsAndFetchesItButRejectsEmptyAndRepeatedNames() throws Exception
	{
		addCity("Ankara");
		assertEquals("[1/1] Ankara, Ankara", header());
		openMenuItem(0);
		assertEquals("Ankara", ((List) Phone.current()).getString(0));
		Phone.fire("Ekle");
		Form form = (Form) Phone.current();
		Phone.fire("Kaydet");
		assertEquals("Şehir İsmi boş.", ((Alert) Phone.current()).getString());
		// The Alert replaced the form, so the form is shown again before the second try.
		Display.getDisplay(app).setCurrent(form);
		((TextField) form.get(0)).setString("Ankara");
		Phone.fire("Kaydet");
		// A name already stored is rejected, and the store still holds one city.
		assertEquals("Tekrarlanan Şehir İsmi", ((Alert) Phone.current()).getString());
		assertEquals(1, LocationStore.getLocations().size());
	}

	@Test
	public void deleteCityAsksThenRemovesTheCityAndItsWeather() throws Exception
	{
		addCity("Ankara");
		addCity("İzmir");
		// Ankara's record index is kept, to check afterwards that its weather records were
		// removed.
		int ankara = ((PlaceRecord) LocationStore.getLocations().elementAt(0)).getIndex();
		openMenuItem(0);
		// "Sil" acts on the list's selected entry, which is Ankara at index 0.
		Phone.fire("Sil");
		assertEquals("Şehir Sil \"Ankara\" ?", ((StringItem) ((Form) Phone.current()).get(0)).getText());
		// Cancelling returns to the list with both cities still present.
		Phone.fire("İptal");
		assertEquals(2, ((List) Phone.current()).size());
		Phone.fire("Sil");
		Phone.fire("Tamam");
		Phone.waitFetch();
		List cities = (List) Phone.current();
		assertEquals(1, cities.size());
		assertEquals("İzmir", cities.getString(0));
		assertEquals(0, WeatherStore.getForLocation(ankara).size());
	}

	@Test
	public void unitsChoiceIsStoredAndShownInCelsiusOrFahrenheit() throws Exception
	{
		addCity("Ankara");
		setUnits(1);
		assertFalse(SettingsStore.isCelsius());
		Vector texts = Phone.texts();
		// Positions 1, 4 and 8 are the current temperature, the wind and the first day's low /
		// high.
		assertEquals(Arrays.asList("53°F", "Wind: N at 9 mph", "41°F / 57°F"), Arrays.asList(texts.elementAt(1), texts.elementAt(4), texts.elementAt(8)));
		setUnits(0);
		texts = Phone.texts();
		assertEquals(Arrays.asList("12°C", "Wind: N at 16 km/h", "5°C / 14°C"), Arrays.asList(texts.elementAt(1), texts.elementAt(4), texts.elementAt(8)));
	}

	@Test
	public void aboutShowsIconVersionAndInfoUrl() throws Exception
	{
		Phone.fire("Hakkında");
		Form about = (Form) Phone.current();
		assertEquals("Hakkında", about.getTitle());
		assertNotNull(((ImageItem) about.get(0)).getImage());
		assertTrue(((StringItem) about.get(1)).getText().contains("Hava Durumu versiyon 1.0"));
		Phone.fire("Geri");
		assertTrue(Phone.current() instanceof ForecastCanvas);
	}

	@Test
	public void moreAsksThePhoneToOpenTheWebSite() throws Exception
	{
		final Vector messages = new Vector();
		// MicroEmulator reports the platform request as a message, which the listener collects.
		Message.addListener((level, title, text, t) -> messages.addElement(text));
		Phone.fire("Daha Fazlası");
		// The request is handled off the test thread, so the loop polls for up to 50 × 100 ms.
		for (int i = 0; i < 50 && messages.isEmpty(); i++)
			Thread.sleep(100);
		assertTrue(messages.toString().contains("http://weather.example"));
	}

	@Test
	public void exitStoresTheShownCityAndARestartShowsStoredDataWithoutTheFeed() throws Exception
	{
		addCity("Ankara");
		addCity("İzmir");
		setUnits(1);
		// RIGHT moves from Ankara to İzmir, so İzmir is the city shown at exit.
		key(Canvas.RIGHT);
		Phone.fire("Çıkış");
		// With the feed empty, every refresh at restart fails, so the texts below come from the
		// stored data alone. The shown city and the Fahrenheit setting are restored too.
		Phone.feed.clear();
		Phone.launch(true);
		Vector texts = Phone.texts();
		assertEquals("[2/2] İzmir, İzmir", texts.elementAt(0));
		assertEquals("64°F", texts.elementAt(1));
		assertEquals(2, LocationStore.getLocations().size());
	}
}
