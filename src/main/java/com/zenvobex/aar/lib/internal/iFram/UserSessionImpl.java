/*
 * Keeps a login flag in a SharedPreferences file and checks credentials against a caller-named
 * users table through a SqliteDataManager, after the constructor verifies License.CheckLicense.
 * checkUserLogin builds the query from the configured table and column names. On a match it fills
 * UserID, Name, the optional SUID-group fields and the UserData JSON object from the row. Reload
 * repeats that lookup using the UserName and Pass values kept by Setting. The login flag is
 * written only by setLogin and the two logout methods; checkUserLogin never sets it.
 */
package com.zenvobex.aar.lib.internal.iFram;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.zenvobex.aar.lib.iFram.LicenseException;
import com.zenvobex.aar.lib.iFram.Setting;
import com.zenvobex.aar.lib.iFram.SqliteDataManager;
import com.zenvobex.aar.lib.iFram.UserSession;
import com.zenvobex.aar.lib.internal.License;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class UserSessionImpl extends UserSession {
    static final String TAG = "UserSession";
    // Sharedpref file name
    private static final String PREF_NAME = "UserSession";

    // All Shared Preferences Keys
    private static final String KEY_IS_LOGGEDIN = "isLoggedIn";
    int PRIVATE_MODE = 0;
    // Shared Preferences
    SharedPreferences pref;
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    private SqliteDataManager _SqliteDataManager;
    private final Context context;
    /**
     * Set once in the constructor and inserted into the SQL text as they are, so they must be
     * valid table and column identifiers.
     */
    String UsersTableName, UserIDColumn, NameColumn, UserNameColumn, PasswordColumn;

    public UserSessionImpl(Context context, SqliteDataManager _SqliteDataManager, String UsersTableName, String UserIDColumn, String NameColumn, String UserNameColumn, String PasswordColumn) throws LicenseException {
        if (!License.CheckLicense(context))
            throw new LicenseException();
        this.context = context;
        this._SqliteDataManager = _SqliteDataManager;
        // The editor is created once and reused by setLogin and Logout; each commit writes
        // synchronously.
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
        this.UsersTableName = UsersTableName;
        this.UserIDColumn = UserIDColumn;
        this.NameColumn = NameColumn;
        this.UserNameColumn = UserNameColumn;
        this.PasswordColumn = PasswordColumn;
        // Starts empty, so until a matching checkUserLogin, getUserData returns "" for every key.
        UserData = new JSONObject();

    }

    /**
     * Opens its own preferences and editor from the given context instead of using the shared
     * fields, and reports a failure as a Toast rather than throwing; both logout methods also
     * clear the two registration flags through Setting.
     */
    public void LogoutForNewPassword(Context context) {
        try {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
            SharedPreferences.Editor editor = pref.edit();
            Setting.SaveBooleanSetting(context, "ISRegistrationSaved", false);
            Setting.SaveBooleanSetting(context, "ISRegistrationUploaded", false);
            editor.putBoolean(KEY_IS_LOGGEDIN, false);
            editor.commit();
        } catch (Exception ex) {
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGEDIN, false);
    }

    public void setLogin(boolean isLoggedIn) {
        editor.putBoolean(KEY_IS_LOGGEDIN, isLoggedIn);
        editor.commit();
    }

    public void Logout(Context context) {
        Setting.SaveBooleanSetting(context, "ISRegistrationSaved", false);
        Setting.SaveBooleanSetting(context, "ISRegistrationUploaded", false);
        editor.putBoolean(KEY_IS_LOGGEDIN, false);
        editor.commit();
        Log.d(TAG, "User login session modified!");
    }

    // Doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Each value is escaped and wrapped in quotes, so O'Brien becomes 'O''Brien'; a null value
     * becomes the text null inside the quotes. If the query fails, getCursor returns null and the
     * result is false.
     */
    public boolean checkUserLogin(String UserName, String Password) {
        //region Auth
        // Build the query
        Cursor cursor = _SqliteDataManager.getCursor("select * from " + UsersTableName + "  where " + UserNameColumn + "='" + escapeSql(UserName) + "' and " + PasswordColumn + "='" + escapeSql(Password) + "'");
        // A variable which will define whether the user exists or not
        boolean Result = false;
        // If the cursor returned is valid, then the user exists
        if (cursor != null && cursor.moveToFirst()) {
            // Every matching row is read in turn, so with duplicate user names the last row's
            // values remain in the fields and in UserData.
            Result = true;
            do {
                UserID = cursor.getString(cursor.getColumnIndex(UserIDColumn));
                Name = cursor.getString(cursor.getColumnIndex(NameColumn));
                try {
                    // Define a list of the column's names
                    List colName_list = Arrays.asList(cursor.getColumnNames());
                    // The SUID group is read only when the table has an SUID column; each of the
                    // other names still falls back to "" if its column is missing.
                    if (colName_list.contains("SUID")) {
                        SUID = getParmData(cursor, "SUID");
                        JTID = getParmData(cursor, "JTID");
                        CIID = getParmData(cursor, "CIID");
                        BIID = getParmData(cursor, "BIID");
                        SUNA = getParmData(cursor, "SUNA");
                        SUNA = getParmData(cursor, "SUNA");
                        BDID = getParmData(cursor, "BDID");
                        SUST = getParmData(cursor, "SUST");
                    }
                } catch (Exception Ex) {
                    Log.i(TAG, Ex.getMessage());
                }
                setUserData(cursor);
            } while (cursor.moveToNext());
        }

        // Close the cursor
        if (cursor != null)
            cursor.close();
        // Return the result as a boolean
        return Result;
        //endregion
    }

    /**
     * Returns "" when the column is absent or the read fails, but can return null when the column
     * holds SQL NULL.
     */
    String getParmData(Cursor cursor, String colName) {
        String data = "";
        try {
            List colName_list = Arrays.asList(cursor.getColumnNames());
            if (colName_list.contains(colName))
                data = cursor.getString(cursor.getColumnIndex(colName));
        } catch (Exception Ex) {
            Log.i(TAG, Ex.getMessage());
        }
        return data;
    }

    /**
     * A missing key makes JSONObject.getString throw, which is logged and turned into "".
     */
    public String getUserData(String UserKey) {
        try {
            return UserData.getString(UserKey);
        } catch (Exception e) {
            Log.i("getUserData-Ex", e.getMessage());
        }
        return "";
    }

    /**
     * Adds each column of the current row to UserData under its column name, replacing values from
     * an earlier row; an error in one column is logged and the loop moves on.
     */
    public void setUserData(Cursor cursor) {
        try {
            String value = "";
            Log.i("setUserData", "setUserData-StartLoad-Count=" + cursor.getColumnCount());
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                try {
                    int type;
                    if (cursor.getColumnName(i) != null) {
                        type = cursor.getType(i);
                        switch (type) {
                            case Cursor.FIELD_TYPE_BLOB:
                                if (cursor.getBlob(i) != null) {
                                    // Blobs are kept as Base64 text so they fit in the JSON
                                    // object; the DEFAULT flag inserts line breaks every 76 output
                                    // characters.
                                    value = Base64.encodeToString(cursor.getBlob(i), Base64.DEFAULT);
                                    UserData.put(cursor.getColumnName(i), value);
                                } else {
                                    value = "";
                                    UserData.put(cursor.getColumnName(i), value);
                                }
                                break;

                            default:
                                // Numbers and text are read as strings, and null or empty values
                                // are stored as "" so the key always exists.
                                if (!TextUtils.isEmpty(cursor.getString(i))) {
                                    Log.d("TAG_NAME", cursor.getColumnName(i));
                                    value = cursor.getString(i);
                                    UserData.put(cursor.getColumnName(i), value);
                                } else {
                                    value = "";
                                    UserData.put(cursor.getColumnName(i), value);
                                }
                                break;
                        }
                    }
                } catch (Exception Ex) {
                    Log.d("TAG_NAME", Ex.getMessage());
                }
            }
        } catch (Exception e) {
            Log.i("setUserData-Ex", e.getMessage());
        }

    }

    /**
     * Refreshes the user fields and UserData from the saved credentials but leaves the login flag
     * unchanged.
     */
    @Override
    public void Reload() {
        checkUserLogin(Setting.getSetting(context, "UserName"), Setting.getSetting(context, "Pass"));
    }
}
