/*
 * Downloads a URL's bytes over HTTP GET and keeps each result in a table keyed by the exact URL
 * string, so a repeated request is served from memory.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class WeatherDownloader {
    private static Hashtable cache = new Hashtable();

    /**
     * Any failure, a reply other than 200 included, yields an empty array instead of an exception;
     * the body is read in 10240-byte chunks until read returns -1.
     */
    private static synchronized byte[] download(String url) {
        HttpConnection c = null;
        InputStream i = null;
        ByteArrayOutputStream baos = null;
        byte[] result;

        try {
            c = (HttpConnection)Connector.open(url);

            c.setRequestMethod(HttpConnection.GET);
            c.setRequestProperty("User-Agent", "Hava Durumu");

            // An error page is not the requested data.
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception();
            }

            i = c.openInputStream();

            baos = new ByteArrayOutputStream();
            byte[] data = new byte[10240];
            int count;
            while ((count = i.read(data)) >= 0) {
                baos.write(data, 0, count);
            }

            result = baos.toByteArray();
        } catch(Exception ex) {
            result = new byte[0];
        } finally {
            if (baos != null) {
                try {
                    baos.close();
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

        return result;
    }

    /**
     * Whatever download returns, an empty array included, is stored, and the shown code only adds
     * entries. Both methods lock the class, so a slow download blocks other callers.
     */
    public static synchronized byte[] fetchCached(String url) {
        if (cache.containsKey(url)) {
            return (byte[])cache.get(url);
        }

        byte[] data = download(url);
        cache.put(url, data);

        return data;
    }
}
