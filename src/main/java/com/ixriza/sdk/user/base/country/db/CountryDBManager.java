/*
 * Stores the countries of the mobile area-code picker in a SQLite table and answers lookups from
 * it. Callers pair openDatabase with closeDatabase, and a shared count keeps one connection open
 * until the last close. The shipped list is seeded in one transaction, while the server list is
 * merged row by row. Every read goes through query, which sorts by country name. Every public
 * instance method is synchronized, and a null database makes reads empty and writes no-ops.
 */
package com.ixriza.sdk.user.base.country.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.user.base.UserEventReportManager;
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The countries of the mobile area-code picker, in the database {@link CountryDBHelper} makes. It is opened and
 * closed in pairs; a database that cannot be opened or written is reported and reads as empty.
 */
public class CountryDBManager {

    private static final String TABLE = "country";
    private static final String REGION_CODE = "region_code";
    private static final String AREA_CODE = "area_code";
    private static final String COUNTRY_NAME = "country_name";
    private static final String ICON = "icon";
    private static final String REGEX = "regex";
    private static final String HOT = "hot";
    private static final String IS_DEFAULT = "is_default";
    /**
     * The order here fixes the cursor indexes that query reads, from 0 for region code through 6
     * for the default flag.
     */
    private static final String[] COLUMNS = {REGION_CODE, AREA_CODE, COUNTRY_NAME, ICON, REGEX, HOT, IS_DEFAULT};

    private CountryDBHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase.
     */
    private int openCount;

    private CountryDBManager() {
    }

    public static CountryDBManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public synchronized void openDatabase() {
        // Only the first open builds the connection; the count rises even when opening fails, so
        // each caller's close still balances.
        if (openCount++ > 0) {
            return;
        }
        try {
            dbHelper = new CountryDBHelper(IxriZaCore.getApplicationContext());
            database = dbHelper.getWritableDatabase();
        } catch (Exception e) {
            // On failure the database stays null, which every read and write checks.
            database = null;
            UserEventReportManager.getInstance().reportAreaCodeInitSqlFail(e);
        }
    }

    public synchronized void closeDatabase() {
        // A close with nothing open is ignored, and only the close that brings the count to zero
        // releases the helper; for example, open, open, close leaves the count at 1 and the
        // database open.
        if (openCount == 0 || --openCount > 0) {
            return;
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
        dbHelper = null;
        database = null;
    }

    public synchronized boolean isEmpty() {
        // Also true when the database is null or the query fails, since both yield an empty list.
        return query(null, null, null).isEmpty();
    }

    /**
     * Seeds the table with {@code countries} (the list shipped with the SDK).
     */
    public synchronized void initData(List<CountryMobileAreaCodeInfo> countries) {
        if (database == null || countries == null) {
            return;
        }
        try {
            // The inserts run in one transaction: insertOrThrow makes a failing row throw,
            // setTransactionSuccessful is then skipped, and endTransaction rolls back the whole
            // seed.
            database.beginTransaction();
            for (CountryMobileAreaCodeInfo country : countries) {
                database.insertOrThrow(TABLE, null, toValues(country));
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            UserEventReportManager.getInstance().reportAreaCodeInitSqlFail(e);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Adds the countries of the server list and updates the ones already there.
     */
    public synchronized void maintainCountries(List<CountryMobileAreaCodeInfo> countries) {
        if (database == null || countries == null) {
            return;
        }
        for (CountryMobileAreaCodeInfo country : countries) {
            try {
                // No transaction here: each row is written on its own, and a row conflicting on a
                // unique constraint replaces the old one. A failure is reported for that country
                // while the rest go on.
                database.insertWithOnConflict(TABLE, null, toValues(country), SQLiteDatabase.CONFLICT_REPLACE);
            } catch (Exception e) {
                UserEventReportManager.getInstance().reportAreaCodeUpdateSqlFail(country, TABLE, e);
            }
        }
    }

    /**
     * @param code a region code or an area code
     */
    public synchronized CountryMobileAreaCodeInfo searchCountry(String code) {
        // The same code is matched against both columns with limit 1, so when several rows match,
        // the one first by country name is returned.
        List<CountryMobileAreaCodeInfo> found = query(REGION_CODE + " = ? OR " + AREA_CODE + " = ?", new String[]{code, code}, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized CountryMobileAreaCodeInfo getDefaultCountry() {
        List<CountryMobileAreaCodeInfo> found = query(IS_DEFAULT + " = 1", null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized List<CountryMobileAreaCodeInfo> allCountries() {
        return query(null, null, null);
    }

    public synchronized List<CountryMobileAreaCodeInfo> hotCountries() {
        return query(HOT + " = 1", null, null);
    }

    /**
     * The countries whose name, area code or region code contains {@code keyword}.
     */
    public synchronized List<CountryMobileAreaCodeInfo> searchCountries(String keyword) {
        // The characters % and _ in the keyword also act as LIKE wildcards.
        String like = "%" + keyword + "%";
        return query(COUNTRY_NAME + " LIKE ? OR " + AREA_CODE + " LIKE ? OR " + REGION_CODE + " LIKE ?",
                new String[]{like, like, like}, null);
    }

    private List<CountryMobileAreaCodeInfo> query(String selection, String[] args, String limit) {
        List<CountryMobileAreaCodeInfo> countries = new ArrayList<>();
        if (database == null) {
            return countries;
        }
        // Try-with-resources closes the cursor; on an error, the rows read so far are returned
        // after the report.
        try (Cursor cursor = database.query(TABLE, COLUMNS, selection, args, null, null, COUNTRY_NAME, limit)) {
            while (cursor.moveToNext()) {
                countries.add(new CountryMobileAreaCodeInfo(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getInt(5) == 1, cursor.getInt(6) == 1));
            }
        } catch (Exception e) {
            UserEventReportManager.getInstance().reportAreaCodeInitSqlFail(e);
        }
        return countries;
    }

    private static ContentValues toValues(CountryMobileAreaCodeInfo country) {
        ContentValues values = new ContentValues();
        values.put(REGION_CODE, country.getRegionCode());
        values.put(AREA_CODE, country.getAreaCode());
        values.put(COUNTRY_NAME, country.getCountryName());
        values.put(ICON, country.getIcon());
        values.put(REGEX, country.getRegex());
        // Flags are stored as 1 or 0, matching the == 1 test in query when reading.
        values.put(HOT, country.isHot() ? 1 : 0);
        values.put(IS_DEFAULT, country.isDefaultCountry() ? 1 : 0);
        return values;
    }

    private static final class SingletonHolder {
        private static final CountryDBManager INSTANCE = new CountryDBManager();
    }
}
