/*
 * Stand-in for the discontinued weather feed that WeatherFetcher and WeatherDownloader request.
 * Not part of the MIDlet. Run with the JDK alone: java stubs/WeatherFeed.java [port] [data file]
 * The app reaches it as its HTTP proxy, so it answers by path whatever the host:
 *   /ig/api?hl=..&weather=<city>     the city's weather from the data file, built anew on each request
 *   /ig/images/weather/<name>.gif    a blank placeholder image (PNG bytes)
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.Locale;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WeatherFeed {
    private static String dataFile;
    private static byte[] icon;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        dataFile = args.length > 1 ? args[1] : "stubs/weather.txt";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.LIGHT_GRAY);
        g.fillRect(0, 0, 16, 16);
        ImageIO.write(image, "png", png);
        icon = png.toByteArray();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", WeatherFeed::handle);
        server.start();
        System.out.println("Weather feed on 127.0.0.1:" + port + ", data " + dataFile);
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/ig/api")) {
                String hl = "";
                String city = "";
                String query = ex.getRequestURI().getRawQuery();
                for (String pair : (query == null ? "" : query).split("&")) {
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    if (key.equals("hl")) {
                        hl = value;
                    } else if (key.equals("weather")) {
                        city = value;
                    }
                }
                send(ex, 200, "text/xml; charset=UTF-8", reply(city.trim(), !hl.equals("en")).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/ig/images/weather/") && path.endsWith(".gif")) {
                send(ex, 200, "image/png", icon);
            } else {
                send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws java.io.IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /**
     * The reply for one city: the data file's SI values, or US units (°F, mph) when si is false.
     */
    private static String reply(String city, boolean si) throws java.io.IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>");
        String[] f = null;
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|");
            if (!line.startsWith("#") && fields.length >= 8 && !city.isEmpty() && fields[0].trim().equalsIgnoreCase(city)) {
                f = fields;
                break;
            }
        }
        if (f == null) {
            return xml.append(element("problem_cause", "Unknown city")).append("</weather></xml_api_reply>").toString();
        }
        int tempC = Integer.parseInt(f[3].trim());
        int windKmh = Integer.parseInt(f[6].trim());
        xml.append("<forecast_information>").append(element("city", f[1].trim()))
                .append(element("unit_system", si ? "SI" : "US")).append("</forecast_information>");
        xml.append("<current_conditions>").append(element("condition", f[2].trim()))
                .append(element("temp_f", String.valueOf(fahrenheit(tempC))))
                .append(element("temp_c", String.valueOf(tempC)))
                .append(element("humidity", "Humidity: " + f[4].trim() + "%"))
                .append(element("icon", "/ig/images/weather/" + f[7].trim() + ".gif"))
                .append(element("wind_condition", "Wind: " + f[5].trim() + " at "
                        + (si ? windKmh + " km/h" : Math.round(windKmh / 1.609) + " mph")))
                .append("</current_conditions>");
        LocalDate day = LocalDate.now();
        for (int i = 8; i < f.length; i++) {
            String[] d = f[i].split(",");
            int low = Integer.parseInt(d[0].trim());
            int high = Integer.parseInt(d[1].trim());
            xml.append("<forecast_conditions>")
                    .append(element("day_of_week", day.getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH)))
                    .append(element("low", String.valueOf(si ? low : fahrenheit(low))))
                    .append(element("high", String.valueOf(si ? high : fahrenheit(high))))
                    .append(element("icon", "/ig/images/weather/" + d[3].trim() + ".gif"))
                    .append(element("condition", d[2].trim()))
                    .append("</forecast_conditions>");
            day = day.plusDays(1);
        }
        return xml.append("</weather></xml_api_reply>").toString();
    }

    private static long fahrenheit(int celsius) {
        return Math.round(celsius * 9 / 5.0 + 32);
    }

    private static String element(String name, String data) {
        return "<" + name + " data=\"" + data + "\"/>";
    }
}
