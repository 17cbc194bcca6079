/*
 * Reads the installed package's version name and code, the build type, the device model and the
 * Android ID into process-wide static fields. It also wraps a dotted version string and orders it
 * against another one by comparing each part as a number. GetBuildAndVersionInfo must run before
 * the static fields hold anything but empty or zero values, and each later call overwrites them
 * for every reader.
 */
package net.elmemex.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

/**
 * The installed app's version, build and device facts, and a dotted version that compares part by
 * part as numbers, so 2.2.32 is older than 2.2.100.
 */
public class AppVersion implements Comparable<AppVersion> {

    private static String LOG_TAG = AppVersion.class.getName();

    /**
     * Empty or zero until GetBuildAndVersionInfo fills them, and shared by every caller in the
     * process.
     */
    public static String QPAppversionName = "";
    public static int QPAppversionCode = 0;
    public static String QPAppversionBuildType = "";
    public static String QPHWModel = "";
    public static String androidDeviceId = "";

    private final String version;

    public AppVersion(String version) {
        this.version = version;
    }

    /**
     * Fills the static fields from the installed package, the build and the device.
     */
    public static void GetBuildAndVersionInfo(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            QPAppversionName = packageInfo.versionName;
            QPAppversionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The name and code keep their earlier values in this case, and the build type, model
            // and ID below are still read.
            QplayLogger.LogRemote(LOG_TAG, "Could not read the installed version.", e);
        }
        QPAppversionBuildType = BuildConfig.BUILD_TYPE;
        QPHWModel = Build.MODEL;
        androidDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getApplicationVersion(Context context) {
        // Refreshes every static field as a side effect and then returns only the version name.
        GetBuildAndVersionInfo(context);
        return QPAppversionName;
    }

    @Override
    public int compareTo(AppVersion other) {
        // Splits on a literal dot. Every part must be a decimal number, or Long.parseLong throws
        // NumberFormatException.
        String[] parts = version.split("\\.");
        String[] otherParts = other.version.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // Parts past the end of the shorter version count as 0, so "2.2" equals "2.2.0". For
            // "2.10" against "2.9.9", the first parts are 2 and 2, then 10 > 9 returns 1.
            long part = i < parts.length ? Long.parseLong(parts[i]) : 0;
            long otherPart = i < otherParts.length ? Long.parseLong(otherParts[i]) : 0;
            if (part != otherPart) {
                // Only the sign is returned, never the difference between the parts.
                return part < otherPart ? -1 : 1;
            }
        }
        return 0;
    }
}
