/*
 * Abstract holder of the current user's fields and a JSON object of user data; subclasses
 * implement Reload to refill them.
 */
package com.zenvobex.aar.lib.iFram;

import org.json.JSONObject;

/**
 * The logged-in user, filled from the app's users table.
 */
public abstract class UserSession {
    public String UserID;
    public String Name;
    public String SUID;
    public String JTID;
    public String CIID;
    public String BIID;
    public String SUNA;
    public String BDID;
    public String SUST;
    public JSONObject UserData;

    public abstract void Reload();
}
