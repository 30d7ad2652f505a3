/*
 * Background job that fetches weather for each saved place in name order, saves its current
 * conditions followed by its forecasts, and redraws the weather page at the end. It checks for a
 * stop request before each place, and a place that fails is skipped without stopping the rest.
 */
import java.util.Vector;

final class RefreshThread extends Thread {
    private final HavaDurumu app;

    RefreshThread(HavaDurumu app) {
        this.app = app;
    }

    public final void run() {
        Vector locations = LocationStore.getLocations();
        for (int i = 0; i < locations.size(); i++) {
            if (HavaDurumu.isStopRequested(app)) {
                break;
            }
            WeatherFetcher wf = new WeatherFetcher((PlaceRecord)locations.elementAt(i));
            try {
                wf.fetch();

                if (wf.getCurrentConditions() != null) {
                    Vector days = new Vector();

                    days.addElement(wf.getCurrentConditions());

                    Vector forecasts = wf.getForecasts();
                    if (forecasts != null) {
                        for (int j = 0; j < forecasts.size(); j++) {
                            days.addElement(forecasts.elementAt(j));
                        }
                    }

                    HavaDurumu.saveWeatherData(app, wf.getLocation(), days);
                }
            } catch(Exception ignore) {
            }
        }

        // Also runs after a stop request, so the page shows whatever was saved so far.
        HavaDurumu.refreshWeatherPage(app);
    }
}
