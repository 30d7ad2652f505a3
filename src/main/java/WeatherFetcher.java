/*
 * Asks a weather web API about one place, parses the XML reply into a node tree, and turns it into
 * a current-conditions WeatherDay plus a list of forecast WeatherDays. A caller builds it with a
 * PlaceRecord, calls fetch, then reads getCurrentConditions and getForecasts; both are null until
 * a fetch succeeds and are set back to null when one fails. Parsing also writes into the
 * PlaceRecord: its label from the reply, and its save time on success. Icon images are fetched
 * through WeatherDownloader's cache.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class WeatherFetcher {
    /**
     * One WeatherDay per forecast_conditions element, in document order.
     */
    private Vector forecasts;
    private PlaceRecord location;
    /**
     * Stays null when the reply had no current_conditions element.
     */
    private WeatherDay currentConditions;

    public WeatherFetcher(PlaceRecord location) {
        this.location = location;
        forecasts = null;
        currentConditions = null;
    }

    /**
     * Expects exactly one child named weather under the root, then handles its children in order.
     * The unit flag si starts true and changes only on a forecast_information element, so it
     * affects only day elements that come after it. A problem_cause element aborts with its data
     * text as the message, or "Error" when that text is missing or empty. A recognized field
     * without a data attribute throws, while unknown elements are ignored.
     */
    private void parseWeather(XmlNode root) throws Exception {
        boolean si = true;

        // Reset here so a repeated call does not append to an earlier list.
        forecasts = new Vector();
        currentConditions = null;

        if (root.children.size() != 1) {
            throw new Exception("Invalid XML data");
        }

        XmlNode weather = (XmlNode)root.children.elementAt(0);
        if (!weather.getName().equals("weather")) {
            throw new Exception("Invalid XML data");
        }

        for (int i = 0; i < weather.children.size(); i++) {
            XmlNode child = (XmlNode)weather.children.elementAt(i);
            if (child.getName().equals("problem_cause")) {
                if (child.attributes.get("data") != null) {
                    if (!((String)child.attributes.get("data")).equals("")) {
                        throw new Exception((String)child.attributes.get("data"));
                    } else {
                        throw new Exception("Error");
                    }
                } else {
                    throw new Exception("Error");
                }
            }

            if (child.getName().equals("forecast_information")) {
                for (int ii = 0; ii < child.children.size(); ii++) {
                    XmlNode child_child = (XmlNode)child.children.elementAt(ii);
                    if (child_child.getName().equals("city")) {
                        if (child_child.attributes.get("data") == null) {
                            throw new Exception("Error");
                        }

                        // Set while parsing is still under way, so the label stays changed even if
                        // a later element throws.
                        location.setLabel((String)child_child.attributes.get("data"));

                    } else if (child_child.getName().equals("unit_system")) {
                        if (child_child.attributes.get("data") == null) {
                            throw new Exception("Error");
                        }

                        if (((String)child_child.attributes.get("data")).equals("SI")) {
                            si = true;
                        } else {
                            si = false;
                        }
                    }
                }
            } else if (child.getName().equals("current_conditions")) {
                // Built with the si flag as it stands at this point in the document.
                WeatherDay forecast = new WeatherDay(location.getIndex(), si);
                forecast.setDayName("Now");

                for (int ii = 0; ii < child.children.size(); ii++) {
                    XmlNode child_child = (XmlNode)child.children.elementAt(ii);
                    if (child_child.getName().equals("condition")) {
                        if (child_child.attributes.get("data") == null) {
                            throw new Exception("Error");
                        }
                        forecast.setDescription((String)child_child.attributes.get("data"));
                    } else if (child_child.getName().equals("temp_f")) {
                        if (child_child.attributes.get("data") == null) {
                            throw new Exception("Error");
                        }
                        // Only the temperature in the reply's own unit is kept, stored as the low;
                        // with SI, temp_c 21 gives a low of 21 and temp_f is ignored.
                        if (!si) {
                        forecast.setLow(Integer.parseInt((String)child_child.attributes.get("data")));
                        }
                    } else if (child_child.getName().equals("temp_c")) {
                        if (child_child.attributes.get("data") == null) {
                            throw new Exception("Error");
                        }
                        if (si) {
                        forecast.setLow(Integer.parseInt((String)child_child.attributes.get("data")));
                        }
                    } else if (child_child.getName().equals("humidity")) {
                        if (child_child.attributes.get("data") == null) {
                            throw new Exception("Error");
                        }
                        forecast.setHumidity((String)child_child.attributes.get("data"));
                    } else if (child_child.getName().equals("icon")) {
                        if (child_child.attributes.get("data") == null) {
                            throw new Exception("Error");
                        }
                        // Prefixes a fixed host to the icon path; a failed download comes back as
                        // an empty array, not an exception.
                        forecast.setIcon(WeatherDownloader.fetchCached("http://www.google.com" + child_child.attributes.get("data")));
                    } else if (child_child.getName().equals("wind_condition")) {
                        if (child_child.attributes.get("data") == null) {
                            throw new Exception("Error");
                        }
                        forecast.setWindSpeed((String)child_child.attributes.get("data"));
                    }
                }

                currentConditions = forecast;
            } else if (child.getName().equals("forecast_conditions")) {
                WeatherDay forecast = new WeatherDay(location.getIndex(), si);

                for (int ii = 0; ii < child.children.size(); ii++) {
                    XmlNode child_child = (XmlNode)child.children.elementAt(ii);
                    if (child_child.getName().equals("day_of_week")) {
                        if (child_child.attributes.get("data") == null) {
                            throw new Exception("Invalid XML data");
                        }
                        forecast.setDayName((String)child_child.attributes.get("data"));
                    } else if (child_child.getName().equals("condition")) {
                        if (child_child.attributes.get("data") == null) {
                            throw new Exception("Invalid XML data");
                        }
                        forecast.setDescription((String)child_child.attributes.get("data"));
                    } else if (child_child.getName().equals("low")) {
                        if (child_child.attributes.get("data") == null) {
                            throw new Exception("Invalid XML data");
                        }
                        // parseInt throws on non-numeric text, which fails the whole fetch.
                        forecast.setLow(Integer.parseInt((String)child_child.attributes.get("data")));
                    } else if (child_child.getName().equals("high")) {
                        if (child_child.attributes.get("data") == null) {
                            throw new Exception("Invalid XML data");
                        }
                        forecast.setHigh(Integer.parseInt((String)child_child.attributes.get("data")));
                    } else if (child_child.getName().equals("icon")) {
                        if (child_child.attributes.get("data") == null) {
                            throw new Exception("Invalid XML data");
                        }
                        forecast.setIcon(WeatherDownloader.fetchCached("http://www.google.com" + child_child.attributes.get("data")));
                    }
                }

                forecasts.addElement(forecast);
            }
        }
    }

    public final void fetch() {
        Exception exc = null;

        HttpConnection c = null;
        InputStream i = null;
        InputStreamReader r = null;

        try {
            // The place name is URL-encoded into the query along with a fixed language code.
            c = (HttpConnection)Connector.open("http://www.google.com/ig/api?hl=" + StringFormats.urlEncode("en") + "&weather=" + StringFormats.urlEncode(location.getName()));

            c.setRequestMethod(HttpConnection.GET);
            c.setRequestProperty("User-Agent", "HavaDurumu");

            i = c.openDataInputStream();
            // Each byte of the reply becomes one char, and the parser decodes the UTF-8.
            r = new InputStreamReader(i, "ISO-8859-1");

            XmlTreeBuilder b = new XmlTreeBuilder();
            XmlNode root = b.parse(r);

            // The root must be xml_api_reply with a version attribute of exactly "1"; anything
            // else is rejected before any day is parsed.
            if (!root.getName().equals("xml_api_reply")) {
                throw new Exception("Invalid XML data");
            }

            if (root.attributes.get("version") == null) {
                throw new Exception("Invalid XML API version");
            }

            if (!((String)root.attributes.get("version")).equals("1")) {
                throw new Exception("Invalid XML API version");
            }

            parseWeather(root);
            // Stamped only after parsing succeeded.
            location.setSavedAt(new Date());
        } catch(Exception ex) {
            exc = ex;
            // Cleared so callers never see a half-parsed result after a failure.
            forecasts = null;
            currentConditions = null;
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch(Exception ex) {
                }
            }
            if (i != null) {
                try {
                    i.close();
                } catch(Exception ex) {
                }
            }
            if (c != null) {
                try {
                    c.close();
                } catch(Exception ex) {
                }
            }
        }

        if (exc != null) {
            // Thrown only after the reader, stream and connection are closed; RefreshThread
            // catches it and moves on to the next place.
            throw rethrow(exc);
        }
    }

    public final Vector getForecasts() {
        return forecasts;
    }

    public final PlaceRecord getLocation() {
        return location;
    }

    public final WeatherDay getCurrentConditions() {
        return currentConditions;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
