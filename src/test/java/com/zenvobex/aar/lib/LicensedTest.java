/*
 * Base for the tests that need the library unlocked: before each test License.CheckLicense is
 * mocked to return true, and afterwards it is restored. openDb builds the schema through an
 * SQLiteOpenHelper handed to SqliteDataManagerImpl, and receive captures local broadcasts.
 * touchViews and idleUntil let tests check which thread a listener ran on and wait for background
 * work.
 */
package com.zenvobex.aar.lib;

import static org.mockito.ArgumentMatchers.any;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zenvobex.aar.lib.internal.License;
import com.zenvobex.aar.lib.internal.iFram.SqliteDataManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs each test behind the licence check, its one call mocked to pass, over a fresh app database. */
@RunWith(RobolectricTestRunner.class)
public abstract class LicensedTest {
    protected final Context context = RuntimeEnvironment.getApplication();
    private MockedStatic<License> license;

    @Before
    public void mockLicense() {
        // Mockito's static mock is active only on the thread that created it, and it must be
        // closed, or the next mockStatic of License on this thread fails.
        license = Mockito.mockStatic(License.class);
        license.when(() -> License.CheckLicense(any())).thenReturn(true);
    }

    @After
    public void closeLicense() {
        license.close();
    }

    protected SqliteDataManagerImpl openDb(String... statements) throws Exception {
        // onCreate runs only when app.db does not exist yet, so a second openDb in the same test
        // keeps the first schema and rows.
        SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "app.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : statements)
                    db.execSQL(statement);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return new SqliteDataManagerImpl(context, "app.db", helper);
    }

    /** The local broadcasts sent for that action, as an app's receiver gets them. */
    protected List<Intent> receive(String action) {
        List<Intent> broadcasts = new ArrayList<>();
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so this list fills
        // only after the main thread is idled.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(action));
        return broadcasts;
    }

    /** What a listener that touches the app's views does: it fails off the main thread. */
    protected static void touchViews() {
        // A thread without a looper has a null myLooper() and fails the check too.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("not the main thread");
    }

    /** Runs the main thread's tasks until the condition holds, for at most five seconds. */
    protected static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Sleeping before each idle gives background work time to post its callbacks; once the
        // limit is reached the loop just returns, and the caller's own assertions report the
        // failure.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
