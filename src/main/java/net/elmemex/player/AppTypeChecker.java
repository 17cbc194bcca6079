package net.elmemex.player;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class AppTypeChecker {

    private static String LOG_TAG = AppTypeChecker.class.getCanonicalName();

    /**
     * True for a preinstalled app even after it has been updated, since FLAG_UPDATED_SYSTEM_APP
     * counts as well. A lookup failure on its own package yields false.
     */
    public static boolean isAppInSystemPartition(QplayActivity activity) {
        try {
            //Test if app is in system partition which means it is pre-installed.
            ApplicationInfo ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), 0);
            return (((ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0));
        } catch (PackageManager.NameNotFoundException e) {
            QplayLogger.LogRemote(LOG_TAG, "Exception occurred while testing if app is in system partition.", e);
            return false;
        }
    }

    public static boolean isSignedBySystem(QplayActivity activity) {
        try {

            PackageManager pm = activity.getPackageManager();
            // Only the first signature of each package is compared, this app's against the
            // "android" platform package's.
            PackageInfo appInfo = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo systemInfo = pm.getPackageInfo("android", PackageManager.GET_SIGNATURES);

            //Test if the Player package signature matches the system signature which means it's a system app.
            return (appInfo != null && appInfo.signatures != null && systemInfo.signatures[0].equals(appInfo.signatures[0]));

        } catch (PackageManager.NameNotFoundException e) {
            QplayLogger.LogRemote(LOG_TAG, "Exception occurred while testing if app is signed by system.", e);
            return false;
        }
    }

    public static boolean isPrivilegedApp(QplayActivity activity) {
        try {
            // Above UPSIDE_DOWN_CAKE this skips the check and returns false.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                ApplicationInfo ai = activity.getApplicationInfo();
                // isPrivilegedApp is looked up by reflection; any failure to find or invoke it is
                // logged and yields false.
                Method isPrivilegedApp = ApplicationInfo.class.getDeclaredMethod("isPrivilegedApp");
                return (Boolean) isPrivilegedApp.invoke(ai);
            }
        } catch (Exception e) {
            QplayLogger.LogRemote(LOG_TAG, "Exception occurred while testing if app is privileged app.", e);
            return false;
        }
        return false;
    }

    /**
     * Same flag test as isAppInSystemPartition, but it reads the activity's own ApplicationInfo
     * and so has no lookup that can fail.
     */
    public static boolean isSystemApp(QplayActivity activity) {
        //Test if app flags are set to system or if flag Updated system app is set.
        ApplicationInfo ai = activity.getApplicationInfo();
        return (ai.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /**
     * Paths are tried in order and stop at the first command that finds su.
     */
    public static boolean onRootedDevice() {
        return canExecuteCommand("/system/xbin/which su")
                || canExecuteCommand("/system/bin/which su")
                || canExecuteCommand("which su");
    }

    /**
     * Returns true when the command starts and exits with status 0; which exits non-zero when it
     * finds nothing. The process's output is not read.
     */
    private static boolean canExecuteCommand(String command) {
        boolean executedSuccessfully;
        try {
            Process process = Runtime.getRuntime().exec(command);
            executedSuccessfully = process.waitFor() == 0;
            process.destroy();
        } catch (Exception e) {
            executedSuccessfully = false;
        }

        return executedSuccessfully;
    }

    public static boolean isStoreVersion(Context context) {
        try {
            //Installer package names that indicate the app was installed from the store.
            List<String> storeStackPackageNames = Arrays.asList("com.android.vending", "com.google.android.feedback");

            //Retrieve the installer package
            String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            QplayLogger.LogRemote(LOG_TAG, "Checking if app is installed from store returned value: " + installerPackageName);

            if (installerPackageName != null) {
                return storeStackPackageNames.contains(installerPackageName);
            } else {
                return false;
            }

        } catch (Throwable e) {
            QplayLogger.LogRemote(LOG_TAG, "Failed checking if app is installed from store.", e);
            return false;
        }
    }

}
