/*
 * Keeps saved places both in a record store and in an in-memory table keyed by record id, and
 * hands out copies of them sorted by name. loadLocations fills the table from the store, while
 * addLocation, updateLocation and deleteLocation write the store first and change the table only
 * after that write succeeds, which keeps the two matched. isValidName checks a candidate against
 * the table and leaves its reason in a shared message that getLastError returns. Every public
 * method is synchronized on the class, and any store failure is thrown on after the store has been
 * closed.
 */
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class LocationStore {
    /**
     * Message from the last failed isValidName call; a passing check leaves it unchanged.
     */
    private static String lastError;
    /**
     * Maps a record id, as an Integer, to its PlaceRecord; the ids come from the record store, so
     * they are the indexes deleteLocation and updateLocation take.
     */
    private static Hashtable locations = new Hashtable();

    /**
     * Sorts array[start..end] in place by name, using the last element as pivot, recursing on the
     * left part and looping on the right. For names C, A, B the pivot is B: i stops at C and j at
     * A, and they swap to give A, C, B; next i stops at C and j at A with i past j, so C trades
     * places with the pivot, giving A, B, C. An empty range, such as end -1 for an empty Vector,
     * does nothing.
     */
    private static void quickSort(Vector array, int start, int end) {
        while (end > start) {
            int i = start - 1;
            int j = end;

            while (true) {
                ++i;
                if (((PlaceRecord)array.elementAt(i)).getName().compareTo(((PlaceRecord)array.elementAt(end)).getName()) >= 0) {
                    // The pivot at end always stops the i scan, while j may run down to 0.
                    while (j > 0) {
                        --j;
                        if (((PlaceRecord)array.elementAt(j)).getName().compareTo(((PlaceRecord)array.elementAt(end)).getName()) <= 0) {
                            break;
                        }
                    }

                    if (i < j) {
                        Object tmp = array.elementAt(i);
                        array.setElementAt(array.elementAt(j), i);
                        array.setElementAt(tmp, j);
                    } else {
                        Object tmp = array.elementAt(i);
                        array.setElementAt(array.elementAt(end), i);
                        array.setElementAt(tmp, end);

                        quickSort(array, start, i - 1);

                        start = i + 1;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Adds every stored record to the table without clearing it first, so entries with the same id
     * are overwritten and others stay; the store is created if it does not exist.
     */
    public static synchronized void loadLocations() {
        Exception exc = null;

        RecordStore s = null;

        try {
            s = RecordStore.openRecordStore("LOCATION_STORAGE", true);
            RecordEnumeration re = s.enumerateRecords(null, null, false);

            while (re.hasNextElement()) {
                int ri = re.nextRecordId();
                byte[] data = s.getRecord(ri);
                locations.put(new Integer(ri), new PlaceRecord(ri, data));
            }
        } catch(Exception ex) {
            exc = ex;
        } finally {
            if (s != null) {
                try {
                    s.closeRecordStore();
                } catch(Exception ex) {
                }
            }
        }

        if (exc != null) {
            // rethrow throws by itself; this throw only satisfies the compiler.
            throw rethrow(exc);
        }
    }

    public static synchronized boolean isValidName(PlaceRecord locationData) {
        if (locationData.getName().equals("")) {
            lastError = "Şehir İsmi boş.";
            return false;
        }

        Enumeration e = locations.elements();
        while (e.hasMoreElements()) {
            // Exact, case-sensitive match against every stored name, including the record being
            // checked if it is already stored.
            if (locationData.getName().equals(((PlaceRecord)e.nextElement()).getName())) {
                lastError = "Tekrarlanan Şehir İsmi";
                return false;
            }
        }

        return true;
    }

    public static synchronized String getLastError() {
        return lastError;
    }

    public static synchronized void addLocation(PlaceRecord locationData) {
        Exception exc = null;

        RecordStore s = null;

        try {
            s = RecordStore.openRecordStore("LOCATION_STORAGE", true);

            byte[] data = locationData.toBytes();
            // The record id the store assigns becomes the place's index and its table key.
            int index = s.addRecord(data, 0, data.length);

            locationData.setIndex(index);
            locations.put(new Integer(index), locationData);
        } catch(Exception ex) {
            exc = ex;
        } finally {
            if (s != null) {
                try {
                    s.closeRecordStore();
                } catch(Exception ex) {
                }
            }
        }

        if (exc != null) {
            throw rethrow(exc);
        }
    }

    public static synchronized void deleteLocation(int index) {
        Exception exc = null;

        RecordStore s = null;

        try {
            // With false, a missing store throws instead of being created.
            s = RecordStore.openRecordStore("LOCATION_STORAGE", false);

            s.deleteRecord(index);

            // Only reached when the store delete succeeded.
            locations.remove(new Integer(index));
        } catch(Exception ex) {
            exc = ex;
        } finally {
            if (s != null) {
                try {
                    s.closeRecordStore();
                } catch(Exception ex) {
                }
            }
        }

        if (exc != null) {
            throw rethrow(exc);
        }
    }

    public static synchronized void updateLocation(int index, PlaceRecord newLocationData) {
        Exception exc = null;

        RecordStore s = null;

        try {
            s = RecordStore.openRecordStore("LOCATION_STORAGE", false);

            byte[] data = newLocationData.toBytes();
            // Overwrites the existing record; a bad index throws before the table changes.
            s.setRecord(index, data, 0, data.length);

            newLocationData.setIndex(index);
            locations.put(new Integer(index), newLocationData);
        } catch(Exception ex) {
            exc = ex;
        } finally {
            if (s != null) {
                try {
                    s.closeRecordStore();
                } catch(Exception ex) {
                }
            }
        }

        if (exc != null) {
            throw rethrow(exc);
        }
    }

    public static synchronized Vector getLocations() {
        Vector copies = new Vector();

        Enumeration e = locations.elements();
        while (e.hasMoreElements()) {
            // New objects are built, so reordering the returned Vector doesn't touch the table.
            copies.addElement(new PlaceRecord((PlaceRecord)e.nextElement()));
        }

        quickSort(copies, 0, copies.size() - 1);

        return copies;
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
