/*
 * Checks that, with the real licence check, building any of the library's main classes fails with
 * LicenseException. No licence mock is set up here, unlike in LicensedTest.
 */
package com.zenvobex.aar.lib;

import static org.junit.Assert.assertThrows;

import android.content.Context;

import com.zenvobex.aar.lib.iFram.LicenseException;
import com.zenvobex.aar.lib.internal.iFram.SqliteDataManagerImpl;
import com.zenvobex.aar.lib.internal.iFram.SyncManager.Download.UMDownloadManagerImpl;
import com.zenvobex.aar.lib.internal.iFram.SyncManager.Upload.UMUploadManagerImpl;
import com.zenvobex.aar.lib.internal.iFram.UserSessionImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class LicenseTest {

    @Test
    public void withoutLicenceEveryPublicConstructorThrows() {
        Context context = RuntimeEnvironment.getApplication();
        // Port 1 on loopback; neither this URL nor the null database arguments should ever be
        // used, because each constructor is expected to throw first.
        String url = "http://127.0.0.1:1/";
        assertThrows(LicenseException.class, () -> new SqliteDataManagerImpl(context, "app.db", null));
        assertThrows(LicenseException.class, () -> new UserSessionImpl(context, null, "Users", "ID", "Name", "UserName", "Password"));
        assertThrows(LicenseException.class, () -> new UMDownloadManagerImpl(context, null, url, "u", "p", new ArrayList<>(), true));
        // The leading boolean selects the older request parameter names, as
        // UMDownloadManagerImplTest shows; that form must be refused too.
        assertThrows(LicenseException.class, () -> new UMDownloadManagerImpl(true, context, null, url, "u", "p", new ArrayList<>(), true));
        assertThrows(LicenseException.class, () -> new UMUploadManagerImpl(context, null, url, "u", "p", new ArrayList<>()));
        assertThrows(LicenseException.class, () -> new UMUploadManagerImpl(true, context, null, url, "u", "p", new ArrayList<>()));
    }
}
