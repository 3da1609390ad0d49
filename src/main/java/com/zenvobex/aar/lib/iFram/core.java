/*
 * Small helpers for message text: getNumber formats an int with String.valueOf, and
 * getStringByName looks up a string resource by its name at run time.
 */
package com.zenvobex.aar.lib.iFram;

import android.content.Context;

public class core {

    /**
     * The number as it is shown in messages.
     */
    public static String getNumber(int Number) {
        return String.valueOf(Number);
    }

    /**
     * The string resource of that name, or "" when there is none.
     */
    public static String getStringByName(Context context, String Name) {
        int id = context.getResources().getIdentifier(Name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
