/*
 * Static gate called at the start of licensed operations; getJsonFromTable throws LicenseException
 * when it returns false.
 */
package com.zenvobex.aar.lib.internal;

import android.content.Context;

/**
 * The library's licence check. No licence is issued with this project, so every app is refused
 * and every public constructor throws LicenseException.
 */
public class License {

    public static boolean CheckLicense(Context context) {
        return false;
    }
}
