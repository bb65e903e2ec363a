/*
 * Robolectric tests of the provider's storage: Dao round trips of Subscription rows, and the
 * migrations that lift a version-1 database to version 7. versionOne writes the old schema
 * directly at the file path the provider opens. The next Dao call therefore runs onUpgrade, and
 * columns reads the resulting schema back. The last two tests call onUpgrade themselves through an
 * OrmDatabaseHelper to check rollback of a failing step and what happens when no migration reaches
 * the target version.
 */
package nl.selvoto.travelguide.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TreeMap;

import me.nortavel.ormprovider.OrmDatabaseHelper;
import me.nortavel.ormprovider.config.OrmConfig;
import me.nortavel.ormprovider.dao.Dao;
import nl.selvoto.data.HermesConfig;
import nl.selvoto.travelguide.model.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class HermesProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static String columns(SQLiteDatabase db, String table) {
        StringBuilder names = new StringBuilder();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (cursor.moveToNext()) {
                names.append(cursor.getString(1)).append(' ');
            }
        }
        return names.toString();
    }

    private SQLiteDatabase versionOne() {
        // Uses the same file name as the provider's database, so the provider's helper opens this
        // file.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("nl.selvoto.travelguide.provider.db"), null);
        db.execSQL("CREATE TABLE Subscription (mRowId INTEGER PRIMARY KEY AUTOINCREMENT, mStopId TEXT, mRouteId TEXT)");
        db.execSQL("CREATE TABLE StopCache (mId TEXT)");
        // One row with only mStopId set, so the upgrade test can check that the data survives.
        db.execSQL("INSERT INTO Subscription (mStopId) VALUES ('S1')");
        // Version 1 makes the next open run every migration from 1 upward.
        db.setVersion(1);
        return db;
    }

    @Test
    public void subscriptionsAreStoredThroughTheProvider() {
        Dao<Subscription> dao = new Dao<>(context, Subscription.class);
        Subscription stop = new Subscription();
        stop.setStopId("S1");
        Subscription route = new Subscription();
        route.setStopId("S1");
        route.setRouteId("R1");
        dao.insert(stop);
        dao.insert(route);

        // The null argument must match the row whose mRouteId is unset. In plain SQL "= NULL"
        // never matches, so this checks how the Dao binds nulls.
        assertEquals(stop.getRowId(), dao.query("mStopId = ? AND mRouteId = ?", "S1", null).getFirst().getRowId());
        route.setDirectionId("1");
        dao.update(route);
        assertEquals("1", dao.query("mRouteId = ?", "R1").getFirst().getDirectionId());

        // Removes only the stop-only row, which leaves the route row as the single remaining row.
        dao.delete("mStopId = ? AND mRouteId = ?", "S1", null);
        assertEquals(1, dao.query(null).size());
        dao.delete(route);
        // getFirst on an empty result gives null rather than throwing.
        assertNull(dao.query(null).getFirst());
    }

    @Test
    public void anOldDatabaseIsUpgradedStepByStep() {
        // Closed first so that the provider opens the file itself.
        versionOne().close();
        new Dao<>(context, Subscription.class).query(null);

        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("nl.selvoto.travelguide.provider.db").getPath(), null, 0);
        // 7 is the version the whole chain of steps must reach.
        assertEquals(7, db.getVersion());
        assertTrue(columns(db, "Subscription").contains("mDirectionId") && columns(db, "Subscription").contains("mId"));
        assertTrue(columns(db, "FileRequest").contains("mUrl") && columns(db, "Mutation").contains("mData"));
        // An empty column list means StopCache was dropped.
        assertEquals("", columns(db, "StopCache"));
        // The row written at version 1 survives every step.
        assertEquals("S1", new Dao<>(context, Subscription.class).query(null).getFirst().getStopId());
    }

    @Test
    public void aFailingMigrationRollsBackAndStopsTheLaterOnes() {
        // Puts a step under key 4 that creates a table and then throws. Earlier and later steps
        // should be unaffected by this override.
        TravelguideProvider<HermesConfig> provider = new TravelguideProvider<HermesConfig>() {
            @Override
            protected void addMigrations(TreeMap<Integer, Runnable> migrations, OrmDatabaseHelper helper, final SQLiteDatabase db) {
                migrations.put(4, new Runnable() {
                    @Override
                    public void run() {
                        db.execSQL("CREATE TABLE Partial (x TEXT)");
                        throw new IllegalStateException("broken");
                    }
                });
            }
        };
        // attachInfo with null info gives the provider its context.
        provider.attachInfo(context, null);
        SQLiteDatabase db = versionOne();
        try {
            provider.onUpgrade(new OrmDatabaseHelper(context, OrmConfig.getConfig(), provider), db, 1, 7);
            fail();
        } catch (IllegalStateException expected) {
        }
        // Steps before 4 stay committed.
        assertTrue(columns(db, "FileRequest").length() > 0 && columns(db, "Mutation").length() > 0);
        // The table made by the failing step was rolled back.
        assertEquals("", columns(db, "Partial"));
        // A later step would add mId, so its absence shows that the chain stopped at 4.
        assertFalse(columns(db, "Subscription").contains("mId"));
    }

    @Test
    public void aTargetNoMigrationReachesRecreatesTheTables() {
        SQLiteDatabase db = versionOne();
        TravelguideProvider<HermesConfig> provider = new TravelguideProvider<>();
        provider.attachInfo(context, null);
        // From 7 to 8 no migration covers the step, so the tables are recreated. Subscription gets
        // the current columns but loses the S1 row.
        provider.onUpgrade(new OrmDatabaseHelper(context, OrmConfig.getConfig(), provider), db, 7, 8);
        assertTrue(columns(db, "Subscription").contains("mDirectionId"));
        try (Cursor rows = db.rawQuery("SELECT * FROM Subscription", null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
