/*
 * Asks the package manager for the package's info with no extra flags. A NameNotFoundException is
 * the not-installed answer, and any normal return counts as installed.
 */
package com.lorrono.aesadsnetwork.c;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether a package is installed on this device
 */
public class AppInstallChecker {

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
