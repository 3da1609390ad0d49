/*
 * Checked exception thrown by licence-guarded entry points such as getJsonFromTable.
 */
package com.zenvobex.aar.lib.iFram;

/**
 * Thrown when the app holds no licence for the library.
 */
public class LicenseException extends Exception {

    public LicenseException() {
        super("No licence for this app");
    }
}
