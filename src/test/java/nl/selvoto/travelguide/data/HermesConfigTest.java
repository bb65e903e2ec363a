/*
 * Robolectric tests of the HermesConfig registered as the OrmSyncConfig singleton. They cover when
 * the update dialog is offered, which source and cache each table descriptor gets, and how the
 * singleton is cleared and restored. Both fields are set when each test instance is built, so a
 * HermesConfig must already be registered by then.
 */
package nl.selvoto.travelguide.data;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.nortavel.ormprovider.cache.OrmCache;
import me.nortavel.ormsync.file.FileRequestCache;
import me.nortavel.ormsync.model.FileRequest;
import me.nortavel.ormsync.model.Mutation;
import me.nortavel.ormsync.model.SyncCache;
import me.nortavel.ormsync.model.TableDescriptor;
import me.nortavel.ormsync.source.FileRequestSource;
import me.nortavel.ormsync.util.OrmSyncConfig;
import nl.selvoto.data.HermesConfig;
import nl.selvoto.travelguide.model.Subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HermesConfigTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The cast throws ClassCastException if the registered config is of another type.
     */
    private final HermesConfig config = (HermesConfig) OrmSyncConfig.getInstance();

    @Test
    public void theUpdateDialogIsOnlyForOldInstallsThatNeverStoredTheKey() throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // One millisecond below 1447313431000, so the install counts as old and the dialog is
        // offered.
        info.firstInstallTime = 1447313431000L - 1;
        // installPackage replaces the shadow's record, so getPackageInfo returns the backdated
        // time.
        shadowOf(context.getPackageManager()).installPackage(info);
        assertTrue(config.shouldShowUpdateDialog(context));

        // Storing the key, even as true, stops the dialog, so only the key's presence decides.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("show_update_dialog", true).commit();
        assertFalse(config.shouldShowUpdateDialog(context));

        // The package manager does not know this name, and the config answers false rather than
        // throwing.
        assertFalse(config.shouldShowUpdateDialog(new ContextWrapper(context) {
            @Override
            public String getPackageName() {
                return "unknown.package";
            }
        }));
    }

    @Test
    public void fileRequestsExactlyGetTheFileSourceAndCache() {
        // containsAll only requires these three classes, so further registered tables do not fail
        // it.
        assertTrue(config.getTableClasses().containsAll(java.util.Arrays.asList(Subscription.class, FileRequest.class, Mutation.class)));
        TableDescriptor files = new TableDescriptor(FileRequest.class);
        // An anonymous subclass shows that the choice is made on the exact class, so subclasses
        // get the default source and a plain SyncCache.
        TableDescriptor fileSubclass = new TableDescriptor(new FileRequest() { }.getClass());
        assertTrue(config.getSource(context, files) instanceof FileRequestSource);
        assertTrue(config.getSource(context, fileSubclass) instanceof TravelguideSource);
        assertTrue(config.createCache(context, files, new OrmCache()) instanceof FileRequestCache);
        // Comparing getClass rejects every SyncCache subclass, FileRequestCache included.
        assertEquals(SyncCache.class, config.createCache(context, fileSubclass, new OrmCache()).getClass());
    }

    @Test
    public void getInstanceThrowsUntilAConfigIsInitialised() {
        // Any RuntimeException counts as the expected failure.
        OrmSyncConfig.setInstance(null);
        try {
            OrmSyncConfig.getInstance();
            fail();
        } catch (RuntimeException expected) {
        }
        // initialize registers this config again, so tests that run afterwards still find it.
        config.initialize();
        assertSame(config, OrmSyncConfig.getInstance());
    }
}
