/*
 * Keeps the app's local copy of points of interest (Poi), the providers linked to each point
 * (Poi_Providers) and user profiles (Users) in one SQLite database, reached through a lazily
 * created singleton. The constructor opens the database and runs createTables, which rebuilds the
 * schema when the Poi_Providers table lacks its json column. Writers take Jackson ObjectNodes,
 * copy the searchable fields into columns and store the whole node as JSON text; readers parse
 * that text back into the PoiInfo, ProviderInfo and UserInfo holders. Area lookups use a square
 * box in degrees around a point, and getNearSortedPoisFromLocation widens that box step by step
 * until it has enough candidates.
 */
package com.evverex.hire.localguide.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evverex.hire.localguide.MyApplication;
import com.evverex.hire.localguide.businessLogic.CategoryModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Sqlite DB storage
 */
public class SqliteStorage {

    /**
     * Log tag passed to MyLogcat when an exception is caught and swallowed.
     */
    private static final String TAG = "SqliteStorage";
    /**
     * Single writable handle opened once in the constructor; every query and write in the class
     * goes through it.
     */
    private final SQLiteDatabase database;
    /**
     * Lazily filled by getInstance; it stays null until the first call.
     */
    private static SqliteStorage sqliteStorage = null;

    /**
     * One Poi row: the columns are copied into fields, and json is the stored text parsed back
     * into a node. It is left null when that text fails to parse.
     */
    public class PoiInfo {
        public double lat;
        public double lon;
        public String guid;
        public String type;
        public ObjectNode json;
    }

    /**
     * One row from joining Poi with Poi_Providers: the provider and point ids, the point's
     * coordinates, and json taken from the Poi row (P.json).
     */
    public class ProviderInfo {
        public double lat;
        public double lon;
        public String guidProvider;
        public String guidPoi;
        public ObjectNode json;
    }

    /**
     * One Users row. The two booleans come from INTEGER columns and are true only when the stored
     * value is 1.
     */
    public class UserInfo {
        public String userid;
        public String email;
        public String publicNick;
        public String firstName;
        public String lastName;
        public String pictureUrl;
        public int userType;
        public boolean everybodyCanConnectWithMe;
        public boolean sharePhotoAndName;
        public ObjectNode json;
    }

    /**
     * Returns the singleton storage
     *
     * @return the Sqlite storage
     */
    public static SqliteStorage getInstance() {
        // Lazy creation with no locking, so the first call opens the database and builds the
        // schema on the calling thread.
        if (sqliteStorage == null) {
            sqliteStorage = new SqliteStorage();
        }
        return sqliteStorage;
    }

    private SqliteStorage(){
        // Database file "database" at version 2. The helper's onCreate and onUpgrade are empty, so
        // the schema comes entirely from createTables below.
        MyDatabaseHelper dbHelper = new MyDatabaseHelper(MyApplication.getAppContext(), "database", null, 2);
        database = dbHelper.getWritableDatabase();
        // Must run after the database is open; it also handles a stale schema left by an older
        // layout.
        createTables();
    }

    /**
     * Empties the store: the tables are dropped and created again empty.
     */
    public void dropAllTables() {
        database.execSQL("DROP TABLE IF EXISTS 'Poi'");
        database.execSQL("DROP TABLE IF EXISTS 'Poi_Providers'");
        database.execSQL("DROP TABLE IF EXISTS 'Users'");
        // The tables are recreated at once, so the store stays usable after it is emptied.
        createTables();
    }

    /**
     * Makes sure the three tables and their indexes exist. All statements use IF NOT EXISTS, so
     * calling it again on a current schema changes nothing. When the json column is missing, all
     * three tables are dropped first and their data is lost.
     */
    private void createTables() {
        // Drop the old schema when Poi_Providers has no json column
        Cursor cursor = this.database.rawQuery("PRAGMA table_info( 'Poi_Providers' )", new String[]{});
        boolean doDrop = true;
        if (cursor != null) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                if (cursor.getString(cursor.getColumnIndex("name")).equals("json")) {
                    doDrop = false;
                    break;
                }
                cursor.moveToNext();
            }
            // All three tables are dropped together, even though only Poi_Providers was checked,
            // so their contents stay consistent.
            if (doDrop) {
                this.database.execSQL("DROP TABLE IF EXISTS 'Poi'");
                this.database.execSQL("DROP TABLE IF EXISTS 'Poi_Providers'");
                this.database.execSQL("DROP TABLE IF EXISTS 'Users'");
            }
            cursor.close();
        }

        // guid is UNIQUE, which makes insertPoi's update-or-insert keyed on it well defined. lat
        // and lon are REAL, so the string-bound range parameters in the area queries are compared
        // as numbers.
        final String createPoiTable = "CREATE TABLE IF NOT EXISTS 'Poi' ( " +
                "'_id' INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                " 'guid' TEXT NOT NULL UNIQUE, " +
                " 'type' TEXT NOT NULL, " +
                " 'lat' REAL NOT NULL, " +
                " 'lon' REAL NOT NULL, " +
                " 'json' TEXT NOT NULL, " +
                "'timestamp' DATE DEFAULT (datetime('now','localtime'))" +
                " );";
        database.execSQL(createPoiTable);

        // The table has no unique constraint on (guidPoi, guidProvider); insertProviders keeps
        // that pair unique itself by querying before it writes. isTour has TEXT affinity, so the
        // boolean 1/0 written by ContentValues is stored as text, and both the literal 1 and the
        // bound "1" in the readers still match it.
        final String createPoiProvidersTable = "CREATE TABLE IF NOT EXISTS 'Poi_Providers' ( " +
                "'_id' INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                " 'guidPoi' TEXT NOT NULL, " +
                " 'guidProvider' TEXT NOT NULL, " +
                " 'isTour' TEXT, " +
                " 'json' TEXT, " +
                " 'timestamp' DATE DEFAULT (datetime('now','localtime'))" +
                " );";
        database.execSQL(createPoiProvidersTable);

        // userid is UNIQUE. insertUserInfo relies on an update touching at most one row before it
        // falls back to insert.
        final String createUsersTable = "CREATE TABLE IF NOT EXISTS 'Users' ( " +
                "'_id' INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT UNIQUE, " +
                "'userid' TEXT NOT NULL UNIQUE, " +
                "'email' TEXT, " +
                "'publicNick' TEXT, " +
                "'firstName' TEXT, " +
                "'lastName' TEXT, " +
                "'pictureUrl' TEXT, " +
                "'everybodyCanConnectWithMe' INTEGER DEFAULT 0, " +
                "'sharePhotoAndName' INTEGER DEFAULT 0, " +
                "'userType' INTEGER DEFAULT 0, " +
                "'json' TEXT NOT NULL" +
                " )";
        database.execSQL(createUsersTable);

        // Non-unique index that serves the (guidPoi, guidProvider) lookups and the deletes keyed
        // on guidPoi.
        final String createGuidPoiProvidersIndex = "CREATE INDEX IF NOT EXISTS guidPoiProviders ON 'Poi_Providers' ('guidPoi', 'guidProvider')";
        database.execSQL(createGuidPoiProvidersIndex);

        final String createLatLonIndex = "CREATE INDEX IF NOT EXISTS latLon ON 'Poi' ('lat', 'lon')";
        database.execSQL(createLatLonIndex);

        final String createUserIdIndex = "CREATE INDEX IF NOT EXISTS userid ON 'Users' ('userid')";
        database.execSQL(createUserIdIndex);
    }


    // Poi

    synchronized public void insertPoi(ObjectNode infoCategory) {

        // "id" and "gps.lat"/"gps.lon" must be present: get() returns null for a missing key, and
        // the call throws here, before the try, so the caller sees the exception. A missing "type"
        // becomes "" instead, which still satisfies NOT NULL.
        final String guid = infoCategory.get("id").asText();
        final String type = infoCategory.path("type").asText("");
        // asDouble gives 0.0 for a non-numeric node, so such a point is stored at latitude or
        // longitude 0.
        final double lat = infoCategory.get("gps").get("lat").asDouble();
        final double lon = infoCategory.get("gps").get("lon").asDouble();

        Cursor cursor = null;

        try {

            ContentValues values = new ContentValues();
            values.put("guid", guid);
            values.put("type", type);
            values.put("lat", lat);
            values.put("lon", lon);
            values.put("json", Constants.objectMapper.writeValueAsString(infoCategory));

            // Insert or update Poi
            cursor = this.database.query(
                    "Poi",                                      // Name of the Table
                    new String[]{                       // What fields need
                            "guid"
                    },
                    "guid = ?",                              // where condition
                    new String[]{                       // where condition values
                            "" + guid
                    },
                    null,                               // groupby condition
                    null,                               // having condition
                    null
            );

            // A matching row means the guid already exists; the whole row, json included, is
            // replaced by update rather than inserted again, which would break the UNIQUE guid.
            if (cursor.getCount() > 0) {
                this.database.update("Poi", values, "guid = ?", new String[]{guid + ""});
            } else {
                this.database.insert("Poi", null, values);
            }
        } catch (Exception e) {
            // Write or serialisation errors are only logged, so the caller cannot tell whether the
            // row was stored.
            MyLogcat.e(TAG, e.getMessage(), e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Returns null when the guid is not stored or the query throws. A row whose json fails to
     * parse is still returned, with json left null.
     */
    synchronized public PoiInfo getPoi(String guid) {
        PoiInfo poi = null;
        Cursor cursor = null;
        try {
            cursor = this.database.query(
                    "Poi",                                      // Name of the Table
                    new String[]{                       // What fields need
                            "type",
                            "lat",
                            "lon",
                            "json"
                    },
                    "guid = ?",                              // where condition
                    new String[]{                       // where condition values
                            guid
                    },
                    null,                               // groupby condition
                    null,                               // having condition
                    null
            );

            if (cursor != null) {
                // Closing here and nulling the reference leaves nothing open for the outer catch,
                // which has no finally.
                if (cursor.getCount() == 0) {
                    cursor.close(); cursor = null;
                } else {
                    cursor.moveToFirst();
                    poi = new PoiInfo();
                    poi.type = cursor.getString(0);
                    poi.lat = cursor.getDouble(1);
                    poi.lon = cursor.getDouble(2);
                    poi.guid = guid;
                    try {
                        // The cast assumes the stored text is a JSON object; any other top-level
                        // value fails the cast and is logged like a parse error.
                        poi.json = (ObjectNode) Constants.objectMapper.readTree(cursor.getString(3));
                    } catch (Exception e) {
                        MyLogcat.e(TAG, e.getMessage(), e);
                    }
                    cursor.close(); cursor = null;
                }
            }
        } catch (Exception e) {
            // Any failure in the query, including a null guid argument, is reported as "not
            // found".
            poi = null;
        }
        return poi;
    }

    /**
     * Counts points strictly inside the box, so points exactly on an edge are excluded. Returns 0
     * both for an empty area and for any error.
     */
    public int countPoisInArea(double latmin, double latmax, double lonmin, double lonmax) {
        int count = 0;
        try {
            // count(guid) always yields one row, so the empty-cursor branch is only a guard.
            Cursor cursor = this.database.rawQuery("select count(guid)" +
                    " from \"Poi\" AS P" +
                    " where lat > ? and lat < ?" +
                    " and lon > ? and lon < ? ", new String[]{"" + latmin, "" + latmax, "" + lonmin, "" + lonmax});
            if (cursor == null) {
                count = 0;
            } else if (cursor.getCount() == 0) {
                cursor.close();
                count = 0;
            } else {
                cursor.moveToFirst();
                count = cursor.getInt(0);
                cursor.close();
            }
        } catch (Exception e) {
            count = 0;
        }
        return count;
    }

    /**
     * Returns the nearest stored point, by great-circle distance, among points that have no
     * openMode, or null when none is found within about one degree. Candidates come from widening
     * square boxes, and the final choice is made by measured distance rather than by box order.
     */
    public PoiInfo getNearSortedPoisFromLocation(double lat, double lon) {

        // Grows by 0.01 degrees per pass. Example: passes at ±0.01, ±0.02, ±0.03 until three
        // qualifying points are collected or the range reaches about 1, which is roughly a hundred
        // queries in the worst case.
        double range = 0f;

        final ArrayList<PoiInfo> res = new ArrayList<>();
        final HashMap<String, Boolean> inserted = new HashMap<>();

        // Each pass queries the whole box again, so points found earlier come back and are skipped
        // through the inserted map.
        do {

            // 1.1km (0.01deg)
            range += 0.01;

            final Vector<PoiInfo> current = getNearPoisFromLocation(lat, lon, range);
            if (current != null) {
                for (int i = 0; i < current.size(); i++) {
                    PoiInfo candidate = current.get(i);
                    // Each guid is judged once across all passes, whether or not it passed the
                    // openMode filter, so a rejected point is not tested again.
                    if (!inserted.containsKey(candidate.guid)) {
                        // openMode from the point's own json wins; the category default for its
                        // type is used only when that is empty, and a failed category lookup
                        // leaves it empty.
                        String openMode = candidate.json.path("openMode").asText();
                        if (openMode.length() == 0) {
                            try {
                                CategoryModel model = CategoryModel.getCategoryModelForType(candidate.type);
                                openMode = model.openMode;
                            } catch (Exception e) {
                            }
                        }
                        // Only points with no openMode from either source are candidates for the
                        // result.
                        if (openMode == null || openMode.length() == 0) {
                            res.add(candidate);
                        }
                        // Marks rejected points as well, which is what stops them being tested
                        // again on later passes.
                        inserted.put(candidate.guid, true);
                    }
                }
            }

        } while (res.size() < 3 && range < 1);

        // Linear scan for the minimum distance. The initial 1000 in each array is overwritten by
        // distanceBetween, which writes the distance in metres into element 0.
        PoiInfo retVal = null;
        if (res.size() > 0) {
            retVal = res.get(0);
            float distance[] = new float[1];
            distance[0] = 1000;
            // The first candidate sets the distance to beat. With candidates at 300 m, 120 m and
            // 450 m, retVal ends on the 120 m one.
            Location.distanceBetween(lat, lon, retVal.lat, retVal.lon, distance);
            if (res.size() > 1) {
                // Strict less-than keeps the earlier candidate when two are at the same distance.
                for (int i = 1; i < res.size(); ++i) {
                    final PoiInfo info = res.get(i);
                    float candidateDistance[] = new float[1];
                    candidateDistance[0] = 1000;
                    Location.distanceBetween(lat, lon, res.get(i).lat, res.get(i).lon, candidateDistance);
                    if (candidateDistance[0] < distance[0]) {
                        retVal = info;
                        distance[0] = candidateDistance[0];
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * addendum is appended to the SQL as written, after the table alias P, so it must be valid SQL
     * such as a WHERE clause with ? placeholders. addendumValues supplies one value per
     * placeholder, or null when there are none.
     */
    public Vector<PoiInfo> getAllPoi(String addendum, String addendumValues[]) {
        Vector<PoiInfo> poiInfos = new Vector<>();
        try {
            // DISTINCT covers every selected column, not only guid; since guid is unique in Poi,
            // each point appears once.
            String select = "select DISTINCT(guid), lat, lon, type, json from \"Poi\" AS P " + addendum;
            Cursor cursor = this.database.rawQuery(select,
                    addendumValues);
            // The result is null on a null cursor or any exception, and an empty vector when no
            // row matches, so callers should check for both.
            if (cursor == null) {
                poiInfos = null;
            } else if (cursor.getCount() == 0) {
                cursor.close();
                poiInfos = new Vector<>();
            } else {
                cursor.moveToFirst();
                for (int i = 0; i < cursor.getCount(); ++i) {
                    PoiInfo poi = new PoiInfo();
                    poi.type = cursor.getString(3);
                    poi.lat = cursor.getDouble(1);
                    poi.lon = cursor.getDouble(2);
                    poi.guid = cursor.getString(0);
                    try {
                        poi.json = (ObjectNode) Constants.objectMapper.readTree(cursor.getString(4));
                    } catch (Exception e) {
                        MyLogcat.e(TAG, e.getMessage(), e);
                    }
                    poiInfos.add(poi);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
            poiInfos = null;
        }
        return poiInfos;
    }

    /**
     * Box search of ±range degrees on both axes with strict bounds. Example: lat 45, range 0.01
     * asks for 44.99 < lat < 45.01. The result is null on error, an empty vector when nothing
     * matches, and otherwise one PoiInfo per point.
     */
    public Vector<PoiInfo> getNearPoisFromLocation(double lat, double lon, double range) {
        Vector<PoiInfo> poiInfos;
        try {
            // The bounds are bound as strings; the REAL affinity of lat and lon makes SQLite
            // compare them as numbers.
            Cursor cursor = this.database.rawQuery("select DISTINCT(guid), lat, lon, type, json from \"Poi\" AS P where  lat > ? and lat < ? and lon > ? and lon < ? ",
                    new String[]{(lat - range) + "", (lat + range) + "", (lon - range) + "", (lon + range) + ""});

            if (cursor == null) {
                poiInfos = null;
            } else if (cursor.getCount() == 0) {
                cursor.close();
                poiInfos = new Vector<>();
            } else {
                cursor.moveToFirst();
                poiInfos = new Vector<>();
                for (int i = 0; i < cursor.getCount(); ++i) {
                    PoiInfo poi = new PoiInfo();
                    poi.type = cursor.getString(3);
                    poi.lat = cursor.getDouble(1);
                    poi.lon = cursor.getDouble(2);
                    poi.guid = cursor.getString(0);
                    try {
                        poi.json = (ObjectNode) Constants.objectMapper.readTree(cursor.getString(4));
                    } catch (Exception ee) {
                        MyLogcat.e(TAG, ee.getMessage(), ee);
                    }
                    poiInfos.add(poi);
                    cursor.moveToNext();
                }
                cursor.close();
            }

        } catch (Exception e) {
            poiInfos = null;
        }
        return poiInfos;
    }

    /**
     * Returns points in the box that have at least one tour provider (isTour = 1) and no openMode,
     * using the same rule as getNearSortedPoisFromLocation.
     */
    public Vector<PoiInfo> getPoiWithTourFromLocation(double lat, double lon, double range) {
        Vector<PoiInfo> poiInfos;
        try {
            // Every selected column comes from P, so DISTINCT over the whole row collapses a point
            // that has several tour providers into one row.
            Cursor cursor = this.database.rawQuery("select DISTINCT(guid), lat, lon, type, P.json from \"Poi\" AS P, \"Poi_Providers\" AS PP where P.guid = PP.guidPoi and isTour = 1 and lat > ? and lat < ? and lon > ? and lon < ? ",
                    new String[]{(lat - range) + "", (lat + range) + "", (lon - range) + "", (lon + range) + ""});

            if (cursor == null) {
                poiInfos = null;
            } else if (cursor.getCount() == 0) {
                cursor.close();
                poiInfos = new Vector<>();
            } else {
                cursor.moveToFirst();
                poiInfos = new Vector<>();
                for (int i = 0; i < cursor.getCount(); ++i) {
                    PoiInfo poi = new PoiInfo();
                    poi.type = cursor.getString(3);
                    poi.lat = cursor.getDouble(1);
                    poi.lon = cursor.getDouble(2);
                    poi.guid = cursor.getString(0);
                    try {
                        poi.json = (ObjectNode) Constants.objectMapper.readTree(cursor.getString(4));
                    } catch (Exception e) {
                        MyLogcat.e(TAG, e.getMessage(), e);
                    }
                    // This dereferences json without a null check; a parse failure above makes
                    // this throw, and the outer catch then returns null for the whole call.
                    String openMode = poi.json.path("openMode").asText();
                    if (openMode.length() == 0) {
                        try {
                            CategoryModel model = CategoryModel.getCategoryModelForType(poi.type);
                            openMode = model.openMode;
                        } catch (Exception e) {
                        }
                    }
                    // Points with an openMode, from json or from their category, are left out.
                    if (openMode == null || openMode.length() == 0) {
                        poiInfos.add(poi);
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            poiInfos = null;
        }
        return poiInfos;
    }

    /**
     * Returns one entry per distinct (provider, point) pair for check-in providers (isTour = 0) at
     * points inside the box. The same provider at two points in range yields two entries.
     */
    public Vector<ProviderInfo> getNearPeopleFromLocation(double lat, double lon, double range) {
        Vector<ProviderInfo> providerInfos;
        try {
            // DISTINCT applies to all five columns, not only guidProvider, and json is the point's
            // json (P.json) rather than the provider row's.
            Cursor cursor = this.database.rawQuery("select DISTINCT(guidProvider), lat, lon, P.json, guidPoi from \"Poi\" AS P, \"Poi_Providers\" AS PP where P.guid = PP.guidPoi and isTour = 0 and lat > ? and lat < ? and lon > ? and lon < ? ",
                    new String[]{(lat - range) + "", (lat + range) + "", (lon - range) + "", (lon + range) + ""});
            if (cursor == null) {
                providerInfos = null;
            } else if (cursor.getCount() == 0) {
                cursor.close();
                providerInfos = new Vector<>();
            } else {
                cursor.moveToFirst();
                providerInfos = new Vector<>();
                for (int i = 0; i < cursor.getCount(); ++i) {
                    ProviderInfo provider = new ProviderInfo();
                    provider.guidPoi = cursor.getString(4);
                    provider.lat = cursor.getDouble(1);
                    provider.lon = cursor.getDouble(2);
                    provider.guidProvider = cursor.getString(0);
                    try {
                        provider.json = (ObjectNode) Constants.objectMapper.readTree(cursor.getString(3));
                    } catch (Exception e) {
                        MyLogcat.e(TAG, e.getMessage(), e);
                    }
                    providerInfos.add(provider);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            providerInfos = null;
        }
        return providerInfos;
    }

    /**
     * Deletes only the Poi row; Poi_Providers rows for this guid are left in place.
     */
    public void removePoi(String guid) {
        this.database.delete("Poi", "guid = ?", new String[]{guid});
    }

    /**
     * Each field of providers is one provider: the key is its id and the value its JSON. Returns
     * the keys in iteration order, and each key is included even when its database write failed.
     */
    public String[] insertProviders(String guid, ObjectNode providers, boolean isTour) {
        // providers must be non-null. The array size equals the field count, so each key fills one
        // slot.
        String providersInserted[] = new String[providers.size()];
        Iterator<Map.Entry<String,JsonNode>> iterator = providers.fields();
        int i = 0;
        while(iterator.hasNext()) {
            Map.Entry<String, JsonNode> value = iterator.next();
            Cursor cursor = null;
            String guidProvider = value.getKey();
            JsonNode providerJson = value.getValue();
            try {
                ContentValues values = new ContentValues();
                values.put("guidPoi", guid);
                values.put("guidProvider", guidProvider);
                // The boolean is written as 1 or 0, which the TEXT column stores as '1' or '0'.
                values.put("isTour", isTour);
                values.put("json", Constants.objectMapper.writeValueAsString(providerJson));
                cursor = this.database.query(
                        "Poi_Providers",                                // Name of the Table
                        new String[]{                       // What fields need
                                "guidPoi"
                        },
                        "guidPoi = ? AND guidProvider = ? ",                              // where condition
                        new String[]{                       // where condition values
                                guid, guidProvider
                        },
                        null,                               // groupby condition
                        null,                               // having condition
                        null
                );

                // An existing (guidPoi, guidProvider) row takes the new json and isTour, so an
                // edited check-in or tour shows its new schedule.
                if (cursor.getCount() == 0) {
                    this.database.insert("Poi_Providers", null, values);
                } else {
                    this.database.update("Poi_Providers", values, "guidPoi = ? AND guidProvider = ? ", new String[]{guid, guidProvider});
                }
            } catch (Exception e) {
                MyLogcat.e(TAG, e.getMessage(), e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
            // Recorded outside the try, so insertPoiProviders keeps this provider even if its
            // write failed.
            providersInserted[i] = guidProvider;
            i++;

        }
        return providersInserted;
    }

    /**
     * Synchronises the stored provider list of one point with the two given objects: it upserts
     * both sets, then deletes the point's rows whose provider id appears in neither. Both objects
     * must be non-null.
     */
    public void insertPoiProviders(String guid, ObjectNode checkinProviders, ObjectNode tourProviders) {

        // Check-ins are written first and tours second. A provider present in both ends with
        // isTour true, because the second pass updates the same (guidPoi, guidProvider) row.
        String providersInsertedCheckin[] = insertProviders(guid, checkinProviders, false);
        String providersInsertedTour[] = insertProviders(guid, tourProviders, true);

        // Remove the providers of this Poi that are no longer listed
        String query = "DELETE FROM Poi_Providers WHERE guidPoi = ? AND guidProvider NOT IN ( ";
        // Slot 0 holds the point guid for the first placeholder; the provider ids follow in the
        // order their placeholders are appended.
        String params[] = new String[providersInsertedCheckin.length + 1 + providersInsertedTour.length];

        params[0] =  guid;

        int i = 0;
        // Each provider adds " ? ," to the query. Example: two check-ins and one tour give "NOT IN
        // (  ? , ? , ? , -1 )" with params [guid, c1, c2, t1].
        for (i = 0; i < providersInsertedCheckin.length; ++i) {
            query += " ? ,";
            params[i + 1] =  providersInsertedCheckin[i];
        }

        for (i = 0; i < providersInsertedTour.length; ++i) {
            query += " ? ,";
            params[i + 1 + providersInsertedCheckin.length] =  providersInsertedTour[i];
        }

        // The -1 closes the list after the trailing comma and keeps it from being empty. With no
        // providers at all the query becomes NOT IN ( -1 ), which deletes every provider row of
        // the point.
        query += " -1 )";

        // execSQL with bind arguments runs the single DELETE; the parameter count matches the
        // number of ? placeholders by construction.
        this.database.execSQL(query, params);
    }

    /**
     * Counts Poi_Providers rows for the point, so check-in and tour providers are both counted,
     * and 0 is returned when there are none.
     */
    public int countProvidersForPoi(String guidPoi) {
        int result = 0;
        // Count providers for Poi
        Cursor cursor = this.database.rawQuery("SELECT COUNT(guidProvider) FROM Poi_Providers WHERE guidPoi = ?", new String[]{guidPoi});
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
                result = 0;
            } else {
                cursor.moveToFirst();
                result = cursor.getInt(0);
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Builds an object keyed by provider id whose values are the parsed provider JSON. Returns
     * null both when the point has no providers and when any row fails to parse, because the
     * exception leaves the loop and resets result.
     */
    public ObjectNode getProvidersInfoForPoi(String guidPoi) {
        ObjectNode result = null;
        try {
            Cursor cursor = this.database.query(
                    "Poi_Providers",                                // Name of the Table
                    new String[]{                       // What fields need
                            "json",
                            "guidProvider"
                    },
                    "guidPoi = ?",                              // where condition
                    new String[]{                       // where condition values
                            guidPoi
                    },
                    null,                               // groupby condition
                    null,                               // having condition
                    null
            );

            // A null result here means "none or error", unlike getProvidersForPoi, which returns
            // an empty array when there are no providers.
            if (cursor == null) {
                result = null;
            } else if (cursor.getCount() == 0) {
                result = null;
                cursor.close();
            } else {
                cursor.moveToFirst();
                result = Constants.objectMapper.createObjectNode();
                for (int i = 0; i < cursor.getCount(); i++) {
                    String guidProvider = cursor.getString(1);
                    // A later row with the same provider id would replace the earlier one in the
                    // object; insertProviders keeps the pair unique, so this does not normally
                    // happen.
                    ObjectNode json = (ObjectNode) Constants.objectMapper.readTree(cursor.getString(0));
                    result.set(guidProvider, json);
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
            result = null;
        }
        return result;
    }

    /**
     * Returns the provider ids of the point as a JSON array, empty when there are none. Exceptions
     * from the query are not caught and reach the caller.
     */
    public ArrayNode getProvidersForPoi(String guidPoi) {

        ArrayNode result = null;

        // Fetch providers for Poi
        Cursor cursor = this.database.query(
                "Poi_Providers",                                // Name of the Table
                new String[]{                       // What fields need
                        "guidProvider"
                },
                "guidPoi = ?",                              // where condition
                new String[]{                       // where condition values
                        guidPoi
                },
                null,                               // groupby condition
                null,                               // having condition
                null
        );

        if (cursor != null) {
            // An empty array rather than null, so callers can iterate without a check; null is
            // returned only if the cursor itself is null.
            if (cursor.getCount() == 0) {
                cursor.close();
                result = Constants.objectMapper.createArrayNode();
            } else {
                cursor.moveToFirst();
                result = Constants.objectMapper.createArrayNode();
                for (int i = 0; i < cursor.getCount(); i++) {
                    String guidProvider = cursor.getString(0);
                    result.add(guidProvider);
                    cursor.moveToNext();
                }
                cursor.close();
            }

        }

        return result;
    }

    /**
     * True when at least one row was deleted, false when the pair was not stored.
     */
    public boolean removeProviderFromPoi(String guidPoi, String guidProvider) {
        int result = this.database.delete("Poi_Providers", "guidPoi = ? AND guidProvider = ?", new String[]{guidPoi, guidProvider});
        return result > 0;
    }

    /**
     * Like getProvidersInfoForPoi but limited to tour rows, matched with the bound string "1". It
     * returns null when there are none, and it skips an entry that fails to parse instead of
     * failing the whole result.
     */
    public ObjectNode getTourProvidersForPoi(String guidPoi) {

        ObjectNode result = null;

        // Fetch tour providers for Poi
        Cursor cursor = this.database.query(
                "Poi_Providers",                                // Name of the Table
                new String[]{                       // What fields need
                        "guidProvider",
                        "json"
                },
                "guidPoi = ? AND isTour = ?",                              // where condition
                new String[]{                       // where condition values
                        guidPoi, "1"
                },
                null,                               // groupby condition
                null,                               // having condition
                null
        );
        if (cursor != null) {
            if (cursor.getCount() == 0) {
                cursor.close();
            } else {
                cursor.moveToFirst();
                result = Constants.objectMapper.createObjectNode();
                for (int i = 0; i < cursor.getCount(); i++) {
                    String guidProvider = cursor.getString(0);
                    try {
                        // readTree gives a generic JsonNode here, so a non-object value is kept as
                        // is rather than rejected.
                        result.set(guidProvider, Constants.objectMapper.readTree(cursor.getString(1)));
                    } catch (Exception e) {
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }
        }
        return result;
    }

    // Users

    public void insertUserInfo(String userid, String email, String publicNick, String firstName, String lastName,
                                            String pictureUrl, boolean everybodyCanConnectWithMe, boolean sharePhotoAndName, int userType, ObjectNode userInfo) {
        try {
            ContentValues values = new ContentValues();
            values.put("userid", userid);
            values.put("publicNick", publicNick);
            values.put("email", email);
            values.put("firstName", firstName);
            values.put("lastName", lastName);
            values.put("pictureUrl", pictureUrl);
            // The booleans are written as 1 or 0 into INTEGER columns, matching the == 1 test in
            // getUserInfo.
            values.put("everybodyCanConnectWithMe", everybodyCanConnectWithMe);
            values.put("sharePhotoAndName", sharePhotoAndName);
            values.put("userType", userType);
            values.put("json", Constants.objectMapper.writeValueAsString(userInfo));

            // Update the user, insert it when missing
            int rowAffected = this.database.update("Users", values, "userid = ?", new String[] { userid });
            // Zero rows updated means the userid is new, so the row is inserted. A failed insert
            // is only logged by the catch below.
            if (rowAffected == 0) {
                this.database.insert("Users", null, values);
            }
        } catch (Exception e) {
            MyLogcat.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Reads the whole Users row by userid, with columns located by name. Returns null when the
     * user is missing or the stored json cannot be parsed.
     */
    public UserInfo getUserInfo(String userid) {
        UserInfo userInfo = null;
        Cursor cursor = null;
        try {
            cursor = database.query(
                    "Users",
                    null,
                    "userid = ?",
                    new String[] { userid },
                    null,
                    null,
                    null
            );
            // A missing user gives null here, and the cursor is still closed by the finally block.
            if (cursor == null) {
                userInfo = null;
            } else if (cursor.getCount() == 0) {
                userInfo = null;
            } else {
                cursor.moveToFirst();
                userInfo = new UserInfo();
                userInfo.userid = cursor.getString(cursor.getColumnIndex("userid"));
                userInfo.email = cursor.getString(cursor.getColumnIndex("email"));
                userInfo.publicNick = cursor.getString(cursor.getColumnIndex("publicNick"));
                userInfo.firstName = cursor.getString(cursor.getColumnIndex("firstName"));
                userInfo.lastName = cursor.getString(cursor.getColumnIndex("lastName"));
                userInfo.pictureUrl = cursor.getString(cursor.getColumnIndex("pictureUrl"));
                // Stored 1/0 values are turned back into booleans; any value other than 1 reads as
                // false.
                userInfo.everybodyCanConnectWithMe = (cursor.getInt(cursor.getColumnIndex("everybodyCanConnectWithMe")) == 1);
                userInfo.sharePhotoAndName = (cursor.getInt(cursor.getColumnIndex("sharePhotoAndName")) == 1);
                userInfo.userType = cursor.getInt(cursor.getColumnIndex("userType"));
                // JSON text that is not an object fails this cast with a ClassCastException, which
                // neither catch below handles, so it reaches the caller.
                userInfo.json = (ObjectNode) Constants.objectMapper.readTree(cursor.getString(cursor.getColumnIndex("json")));
            }
        } catch (JsonProcessingException e) {
            // JsonProcessingException is a subclass of IOException, so the following catch handles
            // the other I/O errors with the same logging and null result.
            MyLogcat.e(TAG, e.getMessage(), e);
            userInfo = null;
        } catch (IOException e) {
            MyLogcat.e(TAG, e.getMessage(), e);
            userInfo = null;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return userInfo;
    }

    /**
     * Used only to open the database file. Its create and upgrade hooks do nothing, so schema
     * creation and migration happen in createTables after opening.
     */
    public class MyDatabaseHelper extends SQLiteOpenHelper {


        public MyDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Left empty: the tables are created by createTables on every start, not here.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

        }

        /**
         * Left empty: a version change alters nothing here, and old layouts are detected by the
         * json column check in createTables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
