import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet. Orchestrates user interface, application lifecycle, user input handling and data fetching.
 */
public class HavaDurumu extends MIDlet implements CommandListener {

    /**
     * Menu commands
     */
    private static final Command cmdOk = new Command("Tamam", Command.OK, 1);
    private static final Command cmdCancel = new Command("İptal", Command.CANCEL, 1);
    private static final Command cmdBack = new Command("Geri", Command.BACK, 1);
    private static final Command cmdSelect = new Command("Seç", Command.ITEM, 1);
    private static final Command cmdSave = new Command("Kaydet", Command.SCREEN, 1);
    private static final Command cmdMore = new Command("Daha Fazlası", Command.SCREEN, 1);
    private static final Command cmdAdd = new Command("Ekle", Command.ITEM, 2);
    private static final Command cmdDelete = new Command("Sil", Command.ITEM, 2);
    private static final Command cmdRefresh = new Command("Yenile", Command.SCREEN, 2);
    private static final Command cmdFeatures = new Command("Özellikler", Command.SCREEN, 2);
    private static final Command cmdAbout = new Command("Hakkında", Command.SCREEN, 2);
    private static final Command cmdExit = new Command("Çıkış", Command.EXIT, 2);
    private static final String[] menuItems = {"Şehir Seç", "Ayarlar"};
    private static final String[] unitOptions = {"SI (Celsius, km/h)", "US (Fahrenheit, mph)"};

    // Application states
    private static final int STATE_CREATED = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_DESTROYED = 2;

    // Application states and selections
    private int appState = STATE_CREATED;
    private boolean stopped;
    private int selectedCity = 0; // default.

    // List of city indexes for current city list.
    private int[] cityIds;

    // Data fetching
    private Thread fetchThread = null;

    // Used to show application errors at startup
    private Alert errorAlert = null;

    // Typically used to get input from the user
    private List menuList = null;
    private List cityList = null;
    private Form aboutForm = null;
    private Form addCityForm = null;
    private Form deleteForm = null;
    private Form settingsForm = null;
    private TextField cityNameField = null;
    private ChoiceGroup unitChoice = null;

    // The main application user interface
    private ForecastCanvas weatherPage = null;

    private synchronized boolean isStopped() {
        return stopped;
    }

    private boolean isFetching() {
        synchronized (this) {
            return fetchThread != null && fetchThread.isAlive();
        }
    }

    private void startFetch() {
        synchronized (this) {
            // Only one fetch thread runs at a time; while one is alive, startFetch does nothing,
            // so a refresh after adding, deleting or saving waits for the next call.
            if (fetchThread == null || !fetchThread.isAlive()) {
                // The stop flag is cleared before the new thread starts, so a stop request
                // left from earlier cannot end the new fetch at once.
                stopped = false;
                if (weatherPage != null) {
                    weatherPage.startUpdating();
                }
                // Start new weather data retrieving thread.
                fetchThread = new RefreshThread(this);
                fetchThread.start();
            }
        }
    }

    private void showError(String textMsg) {
        Alert alert = new Alert("Hata", textMsg, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        // The second argument is the screen shown after the alert is dismissed: the screen current
        // when the error occurred. FOREVER keeps the alert until the user dismisses it.
        Display.getDisplay(this).setCurrent(alert, Display.getDisplay(this).getCurrent());
    }

    private void showWeatherPage() {
        synchronized (this) {
            // The canvas is rebuilt every time it is shown, so it takes isFetching() to show an
            // update that is still running; startUpdating is only called on a canvas that exists
            // when a fetch starts.
            weatherPage = new ForecastCanvas("Hava Durumu", selectedCity, isFetching());
            weatherPage.addCommand(cmdRefresh);
            weatherPage.addCommand(cmdFeatures);
            weatherPage.addCommand(cmdAbout);
            weatherPage.addCommand(cmdExit);
            weatherPage.addCommand(cmdMore);
            weatherPage.setCommandListener(this);
            Display.getDisplay(this).setCurrent(weatherPage);
        }
    }

    private void showMenu() {
        // Display a menu list; icons are left out if they cannot be loaded.
        Image[] icons = null;
        try {
            // If either image fails to load, icons stays null and the list is shown without icons.
            icons = new Image[]{Image.createImage("/icons/location.png"),
                    Image.createImage("/icons/settings.png")};
        } catch (Exception e) {
        }
        menuList = new List("Seçenekler", Choice.IMPLICIT, menuItems, icons);
        menuList.addCommand(cmdSelect);
        menuList.addCommand(cmdBack);
        // In an IMPLICIT list, picking an item fires cmdSelect, the same as choosing the command.
        menuList.setSelectCommand(cmdSelect);
        menuList.setCommandListener(this);
        Display.getDisplay(this).setCurrent(menuList);
    }

    private void showCityList() {
        try {
            // Get list of cities.
            Vector locations = LocationStore.getLocations();
            // cityIds runs parallel to the list: cityIds[t] is the stored index of the city at
            // list position t. With stored indexes 0, 2 and 5, position 1 maps to 2. The array is
            // rebuilt together with the list, so both always match.
            this.cityIds = new int[locations.size()];
            String[] cityNames = new String[locations.size()];
            for (int t = 0; t < locations.size(); t++) {
                cityIds[t] = ((PlaceRecord) locations.elementAt(t)).getIndex();
                cityNames[t] = ((PlaceRecord) locations.elementAt(t)).getName();
            }
            cityList = new List("Şehirler", Choice.IMPLICIT, cityNames, null);
            cityList.addCommand(cmdAdd);
            cityList.addCommand(cmdDelete);
            cityList.addCommand(cmdBack);
            cityList.setCommandListener(this);
            Display.getDisplay(this).setCurrent(cityList);
        } catch (Exception e) {
            showError(e.toString());
        }
    }

    public HavaDurumu() {
    }

    /**
     * Called when the application is started. Initialization only happens while the application is in the STATE_CREATED state.
     */
    public void startApp() {
        synchronized (this) {
            // startApp runs again on resume after pauseApp; loading and UI setup happen only on
            // the first call.
            if (appState == STATE_CREATED) {
                try {
                    // Load settings, locations and weather data.
                    SettingsStore.load();
                    LocationStore.loadLocations();
                    WeatherStore.load();

                    // Create and show UI.
                    selectedCity = SettingsStore.getLastCity();
                    showWeatherPage();
                    startFetch();
                } catch (Exception e) {
                    // After a failed setup, this alert with only Exit is the sole screen left.
                    errorAlert = new Alert("Uygulama Hatası", e.toString(), null, AlertType.ALARM);
                    errorAlert.setTimeout(Alert.FOREVER);
                    errorAlert.addCommand(cmdExit);
                    errorAlert.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(errorAlert);
                }
            }
            // The state becomes running even when setup failed, so setup is never tried again.
            appState = STATE_RUNNING;
        }
    }

    /**
     * Called when the application is paused.
     */
    public void pauseApp() {
        // No specific actions to perform prior to application being paused.
    }

    /**
     * Called when the application is terminated. If the application is running, data fetching is asked to stop and the
     * selected city is stored.
     *
     * @param unconditional whether the application must be destroyed unconditionally.
     */
    public void destroyApp(boolean unconditional) {
        synchronized (this) {
            // Stopping only matters once setup has run; the flag is read by isStopRequested and
            // saveWeatherData.
            if (appState == STATE_RUNNING) {
                // Request data retrieving thread to stop.
                stopped = true;
                if (weatherPage != null) {
                    // A failure while storing is ignored so that shutdown still finishes.
                    try {
                        // Store the latest location index from user interface.
                        SettingsStore.setLastCity(weatherPage.getSelectedCityId());
                    } catch (Exception e) {
                    }
                }
            }
            appState = STATE_DESTROYED;
        }
    }

    /**
     * Handles the commands of all screens of the application.
     *
     * @param c Command that was invoked.
     * @param d Displayable on which the command was invoked.
     */
    public void commandAction(Command c, Displayable d) {
        synchronized (this) {
            // Exit is checked first, because it must work from any screen, including the startup
            // error alert, which no other branch matches.
            if (c == cmdExit) {
                destroyApp(true);
                notifyDestroyed();
            } else if (d.equals(aboutForm)) {
                if (c == cmdBack) {
                    showWeatherPage();
                }
            } else if (d.equals(weatherPage)) {
                if (c == cmdRefresh) {
                    // Update the latest location index from user interface.
                    selectedCity = weatherPage.getSelectedCityId();
                    startFetch();
                } else if (c == cmdFeatures) {
                    // Update the latest location index from user interface.
                    selectedCity = weatherPage.getSelectedCityId();
                    showMenu();
                } else if (c == cmdMore) {
                    try {
                        // Open the web site in the built-in browser.
                        this.platformRequest("http://weather.example");
                    } catch (ConnectionNotFoundException cnf) {
                        showError(cnf.toString());
                    }
                } else if (c == cmdAbout) {
                    // Update the latest location index from user interface.
                    selectedCity = weatherPage.getSelectedCityId();

                    // Display some details about the application.
                    String appVer = getAppProperty("MIDlet-Version");
                    String appInfo = getAppProperty("MIDlet-Info-URL");
                    // Default values are used when the application descriptor has no such
                    // attributes.
                    if (appVer == null) {
                        appVer = "v1.0!";
                    }
                    if (appInfo == null) {
                        appInfo = "http://www.info.example";
                    }
                    aboutForm = new Form("Hakkında");
                    try {
                        ImageItem imageItem = new ImageItem(null, Image.createImage("/icons/icon-big.png"),
                                ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);
                        aboutForm.append(imageItem);
                    } catch (Exception e) {
                    }
                    aboutForm.append("\nHava Durumu versiyon " + appVer + "\n\n" + appInfo);
                    aboutForm.addCommand(cmdBack);
                    aboutForm.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(aboutForm);
                }
            } else if (d.equals(menuList)) {
                if (c == cmdSelect) {
                    // Selected menu item is either: Select city or units.
                    if (menuList.getSelectedIndex() == 0) {
                        showCityList();
                    } else if (menuList.getSelectedIndex() == 1) {
                        unitChoice = new ChoiceGroup("Birim", Choice.POPUP, unitOptions, null);
                        // List index 0 is preselected when isCelsius is true, index 1 when it
                        // is false.
                        if (SettingsStore.isCelsius()) {
                            unitChoice.setSelectedIndex(0, true);
                        } else {
                            unitChoice.setSelectedIndex(1, true);
                        }
                        settingsForm = new Form("Seçenekler");
                        settingsForm.append(unitChoice);
                        settingsForm.addCommand(cmdSave);
                        settingsForm.addCommand(cmdBack);
                        settingsForm.setCommandListener(this);
                        Display.getDisplay(this).setCurrent(settingsForm);
                    }
                } else if (c == cmdBack) {
                    showWeatherPage();
                }
            } else if (d.equals(cityList)) {
                if (c == cmdAdd) {
                    // City names are limited to 128 characters.
                    cityNameField = new TextField("Şehir İsmi", "", 128, TextField.ANY);
                    addCityForm = new Form("Yeni Şehir Ekle");
                    addCityForm.append(cityNameField);
                    addCityForm.addCommand(cmdSave);
                    addCityForm.addCommand(cmdBack);
                    addCityForm.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(addCityForm);

                } else if (c == cmdDelete) {
                    // getSelectedIndex is -1 when the list is empty, so there is nothing to
                    // confirm.
                    if (cityList.getSelectedIndex() != -1) {
                        // Ask for confirmation before deleting the selected city.
                        String str = "Şehir Sil \"" + cityList.getString(cityList.getSelectedIndex()) + "\" ?";
                        deleteForm = new Form("Şehir Sil");
                        deleteForm.append(str);
                        deleteForm.addCommand(cmdOk);
                        deleteForm.addCommand(cmdCancel);
                        deleteForm.setCommandListener(this);
                        Display.getDisplay(this).setCurrent(deleteForm);
                    }
                } else if (c == cmdBack) {
                    showMenu();
                }
            } else if (d.equals(addCityForm)) {
                if (c == cmdSave) {
                    PlaceRecord loc = new PlaceRecord(cityNameField.getString());
                    // Simple field input verification.
                    if (LocationStore.isValidName(loc)) {
                        try {
                            LocationStore.addLocation(loc);
                            showCityList();
                            startFetch();
                        } catch (Exception e) {
                            // Display error message.
                            showError(e.toString());
                        }
                    } else {
                        // Display error message.
                        showError(LocationStore.getLastError());
                    }
                } else if (c == cmdBack) {
                    showCityList();
                }
            } else if (d.equals(deleteForm)) {
                if (c == cmdOk) {
                    if (cityList.getSelectedIndex() != -1) {
                        try {
                            // The position is turned into a stored index through cityIds; the list
                            // is not rebuilt while the confirm form is shown, so the mapping still
                            // holds.
                            int index = cityIds[cityList.getSelectedIndex()];
                            // Weather data is removed before the location, and both happen under
                            // the app lock, so saveWeatherData cannot write data for the city in
                            // between.
                            // Delete the city weather data.
                            WeatherStore.removeForLocation(index);
                            // Delete city.
                            LocationStore.deleteLocation(index);
                            // The list is rebuilt here so that cityIds no longer holds the deleted
                            // index.
                            showCityList();
                            startFetch();
                        } catch (Exception e) {
                            // Display error message.
                            showError(e.toString());
                        }
                    }
                } else if (c == cmdCancel) {
                    showCityList();
                }
            } else if (d.equals(settingsForm)) {
                if (c == cmdSave) {
                    // Save the unit selection.
                    try {
                        // Index 0 stores true and index 1 stores false, the same mapping used when
                        // the form is filled.
                        if (unitChoice.getSelectedIndex() == 0) {
                            SettingsStore.setCelsius(true);
                        } else if (unitChoice.getSelectedIndex() == 1) {
                            SettingsStore.setCelsius(false);
                        }
                        showMenu();
                        startFetch();
                    } catch (Exception e) {
                        showError(e.toString());
                    }
                } else if (c == cmdBack) {
                    showMenu();
                }
            }
        }
    }

    /**
     * Tells whether data fetching was requested to stop.
     *
     * @param app HavaDurumu reference.
     */
    static boolean isStopRequested(HavaDurumu app) {
        // Static access to the stop flag, taking the lock through isStopped.
        return app.isStopped();
    }

    /**
     * Updates stored weather data for selected city.
     *
     * @param app       HavaDurumu reference.
     * @param loc       Location object.
     * @param forecasts Vector containing the weather data.
     */
    static void saveWeatherData(HavaDurumu app, PlaceRecord loc, Vector forecasts) {
        // The stop flag is checked under the same lock that destroyApp uses to set it, so no store
        // is written after a stop has been requested.
        synchronized (app) {
            if (!app.isStopped()) {
                // Only run this code if we are currently not requested to stop data fetching procedure.
                LocationStore.updateLocation(loc.getIndex(), loc);

                // Update weather data for city.
                WeatherStore.replaceForLocation(loc.getIndex(), forecasts);
            }
        }
    }

    /**
     * Tells the weather page that updating has finished.
     *
     * @param app HavaDurumu reference.
     */
    static void refreshWeatherPage(HavaDurumu app) {
        synchronized (app) {
            // The page can be null if setup failed before showWeatherPage ran.
            if (app.weatherPage != null) {
                // Refresh.
                app.weatherPage.finishUpdating();
            }
        }
    }
}
