import java.util.Vector;

/**
 * Fetches every saved place in name order in the background, then refreshes the weather page once.
 */
final class RefreshThread extends Thread {
    private final HavaDurumu devis;

    RefreshThread(HavaDurumu devis) {
        this.devis = devis;
    }

    public final void run() {
        Vector locations = LocationStore.getLocations();
        for (int i = 0; i < locations.size(); i++) {
            // A stop request is checked only between places; a fetch already running completes.
            if (HavaDurumu.isStopRequested(devis)) {
                break;
            }
            WeatherFetcher wf = new WeatherFetcher((PlaceRecord)locations.elementAt(i));
            try {
                // A failure for one place is ignored and the loop moves on.
                wf.fetch();

                if (wf.getCurrentConditions() != null) {
                    Vector days = new Vector();

                    // Current conditions come first, then the forecast days.
                    days.addElement(wf.getCurrentConditions());

                    Vector tmp = wf.getForecasts();
                    if (tmp != null) {
                        for (int j = 0; j < tmp.size(); j++) {
                            days.addElement(tmp.elementAt(j));
                        }
                    }

                    HavaDurumu.saveWeatherData(devis, wf.getLocation(), days);
                }
            } catch(Exception ignore) {
            }
        }

        // Runs even after a stop request or failed fetches.
        HavaDurumu.refreshWeatherPage(devis);
    }
}
