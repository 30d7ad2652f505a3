import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: the phone host (MicroEmulator, headless, in-memory record stores) that starts
 * HavaDurumu, and a small weather feed on 127.0.0.1 that the app reaches as its HTTP proxy.
 */
public final class Phone
{
	/** City name as requested -> XML reply; a city missing here gets a problem_cause reply. */
	public static final Hashtable feed = new Hashtable();
	/** The query of every weather request the feed was asked. */
	public static final Vector requests = new Vector();
	/** While a test holds this lock, the feed does not answer. */
	public static final Object gate = new Object();

	/** The texts that the last screen() drew past the right edge of their clip. */
	public static final Vector cut = new Vector();

	private static HavaDurumu app;

	static
	{
		try
		{
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", ex -> {
				synchronized (gate)
				{
				}
				String path = ex.getRequestURI().getPath();
				byte[] body = new byte[0];
				int status = 404;
				if (path.equals("/ig/api"))
				{
					String query = ex.getRequestURI().getRawQuery();
					requests.addElement(query);
					String city = URLDecoder.decode(query.substring(query.indexOf("weather=") + 8), "UTF-8");
					String xml = (String) feed.get(city);
					if (xml == null)
						xml = "<xml_api_reply version=\"1\"><weather><problem_cause data=\"\"/></weather></xml_api_reply>";
					body = xml.getBytes("UTF-8");
					status = 200;
				}
				else if (path.startsWith("/ig/images/"))
				{
					InputStream in = Phone.class.getResourceAsStream("/icons/location.png");
					body = new byte[in.available()];
					in.read(body);
					status = 200;
				}
				ex.sendResponseHeaders(status, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			});
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/** A feed reply, temp in the reply's units; each day is {day, low, high, condition}. */
	public static String weather(String label, String units, String temp, String condition, String[]... days)
	{
		int t = Integer.parseInt(temp);
		String tempC = units.equals("SI") ? temp : String.valueOf((t - 32) * 5 / 9);
		String tempF = units.equals("SI") ? String.valueOf(t * 9 / 5 + 32) : temp;
		StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather><forecast_information>");
		xml.append("<city data=\"" + label + "\"/><unit_system data=\"" + units + "\"/></forecast_information>");
		xml.append("<current_conditions><condition data=\"" + condition + "\"/><temp_f data=\"" + tempF + "\"/><temp_c data=\"" + tempC + "\"/>");
		xml.append("<humidity data=\"Humidity: 40%\"/><icon data=\"/ig/images/weather/sunny.gif\"/>");
		xml.append("<wind_condition data=\"Wind: N at " + (units.equals("SI") ? "16 km/h" : "10 mph") + "\"/></current_conditions>");
		for (int i = 0; i < days.length; i++)
		{
			xml.append("<forecast_conditions><day_of_week data=\"" + days[i][0] + "\"/><low data=\"" + days[i][1] + "\"/>");
			xml.append("<high data=\"" + days[i][2] + "\"/><icon data=\"/ig/images/weather/sunny.gif\"/><condition data=\"" + days[i][3] + "\"/></forecast_conditions>");
		}
		return xml.append("</weather></xml_api_reply>").toString();
	}

	/**
	 * Starts HavaDurumu in the host, after ending the one before. Without keepData the record
	 * stores start empty. The stores' static caches are emptied either way, as in a new process.
	 */
	public static HavaDurumu launch(boolean keepData) throws Exception
	{
		if (app == null)
		{
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", new File(Phone.class.getResource("/HavaDurumu.jad").toURI()).getPath(), "HavaDurumu"});
			app = (HavaDurumu) MIDletBridge.getCurrentMIDlet();
		}
		else
		{
			app.destroyApp(true);
			joinFetch();
			if (!keepData)
				MIDletBridge.getRecordStoreManager().deleteStores();
			String[] caches = {"LocationStore.locations", "SettingsStore.cache", "WeatherStore.cache", "WeatherDownloader.cache"};
			for (int i = 0; i < caches.length; i++)
			{
				Field f = Class.forName(caches[i].split("\\.")[0]).getDeclaredField(caches[i].split("\\.")[1]);
				f.setAccessible(true);
				((Hashtable) f.get(null)).clear();
			}
			Field instance = Common.class.getDeclaredField("instance");
			instance.setAccessible(true);
			Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
			start.setAccessible(true);
			app = (HavaDurumu) ((MIDletContext) start.invoke(instance.get(null), HavaDurumu.class, null)).getMIDlet();
		}
		waitFetch();
		return app;
	}

	/** Waits until the display has handled every event queued so far. */
	public static void sync() throws Exception
	{
		if (MIDletBridge.getMIDletContext(app) == null)
			return;
		final Object done = new Object();
		synchronized (done)
		{
			Display.getDisplay(app).callSerially(() -> {
				synchronized (done)
				{
					done.notify();
				}
			});
			done.wait(5000);
		}
	}

	/** Waits for the background refresh to finish. */
	public static void waitFetch() throws Exception
	{
		joinFetch();
		sync();
	}

	private static void joinFetch() throws Exception
	{
		Thread[] threads = new Thread[Thread.activeCount() + 10];
		int n = Thread.enumerate(threads);
		for (int i = 0; i < n; i++)
			if (threads[i] instanceof RefreshThread)
				threads[i].join(10000);
	}

	public static Displayable current() throws Exception
	{
		sync();
		return Display.getDisplay(app).getCurrent();
	}

	/** The commands on a screen, which MIDP does not expose. */
	private static Vector commandsOf(Displayable d) throws Exception
	{
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (Vector) m.invoke(d);
	}

	/** The labels of the commands on the current screen. */
	public static Vector commands() throws Exception
	{
		Vector labels = new Vector();
		Vector cmds = commandsOf(current());
		for (int i = 0; i < cmds.size(); i++)
			labels.addElement(((Command) cmds.elementAt(i)).getLabel());
		return labels;
	}

	/** Chooses the command with this label on the current screen, as the user would. */
	public static void fire(String label) throws Exception
	{
		Displayable d = current();
		Vector cmds = commandsOf(d);
		for (int i = 0; i < cmds.size(); i++)
		{
			if (((Command) cmds.elementAt(i)).getLabel().equals(label))
			{
				app.commandAction((Command) cmds.elementAt(i), d);
				sync();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Paints the weather page and returns what it drew: each text as "y:text", images as "y:[image]". */
	public static Vector screen() throws Exception
	{
		final Vector drawn = new Vector();
		cut.removeAllElements();
		((ForecastCanvas) current()).paint(new Graphics()
		{
			int clipRight;
			Font font;

			public void drawString(String s, int x, int y, int anchor)
			{
				drawn.addElement(y + ":" + s);
				if (x + font.stringWidth(s) > clipRight)
					cut.addElement(s);
			}

			public void drawImage(Image img, int x, int y, int anchor)
			{
				drawn.addElement(y + ":[image]");
			}

			public void setColor(int rgb)
			{
			}

			public void setFont(Font font)
			{
				this.font = font;
			}

			public void fillRect(int x, int y, int width, int height)
			{
			}

			public void setClip(int x, int y, int width, int height)
			{
				clipRight = x + width;
			}

			public int getClipX()
			{
				return 0;
			}

			public int getClipY()
			{
				return 0;
			}

			public int getClipWidth()
			{
				return 0;
			}

			public int getClipHeight()
			{
				return 0;
			}
		});
		return drawn;
	}

	/** Where the weather page draws its header, and its footer: they move with the scroll. */
	public static int headerY() throws Exception
	{
		return y((String) screen().firstElement());
	}

	public static int footerY() throws Exception
	{
		return y((String) screen().lastElement());
	}

	private static int y(String drawn)
	{
		return Integer.parseInt(drawn.substring(0, drawn.indexOf(':')));
	}

	/** The texts of screen() without their positions. */
	public static Vector texts() throws Exception
	{
		Vector drawn = screen();
		Vector texts = new Vector();
		for (int i = 0; i < drawn.size(); i++)
			texts.addElement(((String) drawn.elementAt(i)).substring(((String) drawn.elementAt(i)).indexOf(':') + 1));
		return texts;
	}
}
