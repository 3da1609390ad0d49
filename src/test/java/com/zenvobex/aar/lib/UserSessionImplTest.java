/*
 * Tests the user session over a Users table given by openDb, whose UID, FullName, Login and Pass
 * column names are passed to the constructor. session() opens a new database and a new session on
 * each call. So when a second session still reports isLoggedIn, the login state must be kept
 * outside the session object. Other tests check that logout writes the registration flags in the
 * default SharedPreferences, and that Reload logs in from the UserName and Pass saved there.
 */
package com.zenvobex.aar.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenvobex.aar.lib.internal.iFram.UserSessionImpl;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class UserSessionImplTest extends LicensedTest {

    UserSessionImpl session() throws Exception {
        // Sara fills every extra column, with a doubled quote in her password (SQL for p'w) and a
        // two-byte BLOB. Omar fills only the four named columns.
        return new UserSessionImpl(context, openDb(
                "create table Users (UID TEXT, FullName TEXT, Login TEXT, Pass TEXT, SUID TEXT, JTID TEXT, CIID TEXT, BIID TEXT, SUNA TEXT, BDID TEXT, SUST TEXT, Photo BLOB)",
                "insert into Users values ('5', 'Sara', 'sara', 'p''w', '70', '2', '3', '4', 'Sara S', '6', '1', x'0102')",
                "insert into Users (UID, FullName, Login, Pass) values ('6', 'Omar', 'omar', 'secret')"),
                "Users", "UID", "FullName", "Login", "Pass");
    }

    @Test
    public void userLogsInAndStaysLoggedIn() throws Exception {
        UserSessionImpl session = session();
        // The password holds a quote, so it must be passed through to the lookup as it is.
        assertTrue(session.checkUserLogin("sara", "p'w"));
        assertEquals("5", session.UserID);
        assertEquals("Sara", session.Name);
        assertEquals("70|2|3|4|Sara S|6|1", String.join("|", session.SUID, session.JTID, session.CIID, session.BIID, session.SUNA, session.BDID, session.SUST));
        assertEquals("sara", session.getUserData("Login"));
        // The BLOB comes back as Base64: the bytes 01 02 give "AQI=". The text is trimmed, so any
        // trailing whitespace does not matter.
        assertEquals("AQI=", session.getUserData("Photo").trim());
        // No log message may contain the password.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> String.valueOf(log.msg).contains("p'w")));
        session.setLogin(true);
        assertTrue(session().isLoggedIn());
    }

    @Test
    public void wrongPasswordOrQuotedNameIsRefused() throws Exception {
        UserSessionImpl session = session();
        // Password matching is case-sensitive, so "Secret" fails against "secret".
        assertFalse(session.checkUserLogin("omar", "Secret"));
        // Quoted text that would widen an SQL condition is refused, and UserID stays null after
        // the failed attempts.
        assertFalse(session.checkUserLogin("omar' or '1'='1", "x' or '1'='1"));
        assertNull(session.UserID);
    }

    @Test
    public void logoutClearsLoginAndRegistrationSettings() throws Exception {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        UserSessionImpl session = session();
        // Round 0 tests Logout and round 1 tests LogoutForNewPassword, and the flags are set to
        // true again before each. getBoolean defaults to true here, so a flag reads false only if
        // logout stored false.
        for (int i = 0; i < 2; i++) {
            settings.edit().putBoolean("ISRegistrationSaved", true).putBoolean("ISRegistrationUploaded", true).commit();
            session.setLogin(true);
            if (i == 0)
                session.Logout(context);
            else
                session.LogoutForNewPassword(context);
            assertFalse(session.isLoggedIn());
            assertFalse(settings.getBoolean("ISRegistrationSaved", true));
            assertFalse(settings.getBoolean("ISRegistrationUploaded", true));
        }
    }

    @Test
    public void reloadLogsInWithSavedSettings() throws Exception {
        // Credentials saved under UserName and Pass are enough for Reload to log in Omar without
        // any arguments.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("UserName", "omar").putString("Pass", "secret").commit();
        UserSessionImpl session = session();
        session.Reload();
        assertEquals("6", session.UserID);
        assertEquals("Omar", session.Name);
    }
}
