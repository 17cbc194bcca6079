/*
 * Keeps one process-wide instance that records the device's hardware model and answers feature
 * questions from it, such as whether the Android settings button is shown. The model is picked
 * once, from Build.MODEL. Static helpers check whether a package is installed and manage which app
 * is the preferred home screen. The two launcher query methods read the preferred HOME activities.
 * When the answer is not the wanted one, they call resetPreferredLauncherAndOpenChooser so the
 * user can pick again.
 */
package net.elmemex.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class QplayFunctionManager {

    /**
     * Created on the first getInstance call and returned by every later one; nothing in this class
     * resets it.
     */
    private static QplayFunctionManager instance = null;
    /**
     * Fixed at construction; every instance query compares it against X96H.
     */
    private HardwareModel hardwareModel;

    public enum HardwareModel {
        DEFAULT, X96H
    }

    private static String LOG_TAG = QplayFunctionManager.class.getName();

    private QplayFunctionManager(HardwareModel hardwareModel) {
        this.hardwareModel = hardwareModel;
    }

    /**
     * The first call builds the instance from Build.MODEL and sends a notice through QplayLogger
     * by throwing and immediately catching a QplayException. Later calls return the stored object
     * without logging.
     */
    public static QplayFunctionManager getInstance(){
        
        if(instance != null){
            return instance;
        }

        try {
            instance = new QplayFunctionManager(parseHardwareModel(Build.MODEL));
            throw new QplayException("QplayFunctionManager instance is null, so a default instance was created.");
        } catch (QplayException e) {
            QplayLogger.LogRemote(LOG_TAG, e.getMessage());
        }

        return instance;
    }

    /**
     * Case-sensitive prefix test; model must not be null because startsWith is called on it. E.g.
     * "X96H-Pro" gives X96H, while "x96h" and "S905" give DEFAULT.
     */
    public static HardwareModel parseHardwareModel(String model){

        if(model.startsWith("X96H")){
            return HardwareModel.X96H;
        }
        else{
            return HardwareModel.DEFAULT;
        }
    }

    /**
     * True for DEFAULT only, so the button is hidden on X96H hardware.
     */
    public boolean showAndroidSettingsButton(){
        return !(HardwareModel.X96H == hardwareModel);
    }

    /**
     * Same test as isX96H, so X96H hardware counts as the production model.
     */
    public boolean isProductionModel(){
        return HardwareModel.X96H == hardwareModel;
    }

    /**
     * Reports whether the package manager knows the package, turning NameNotFoundException into
     * false.
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        try {
            context.getPackageManager().getApplicationInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return false;
    }

    public boolean isX96H() {
        return HardwareModel.X96H == hardwareModel;
    }

    /**
     * Enables our launcher component, opens the home chooser popup for the user to choose what app to select
     * as the launcher, and then resets the component to its default enabled state.
     */
    public static void resetPreferredLauncherAndOpenChooser(Context context) {
        PackageManager packageManager = context.getPackageManager();

        ComponentName componentName = new ComponentName(context, MainActivity.class);
        // MainActivity must be enabled so that it appears as a candidate in the home chooser.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Intent selector = new Intent(Intent.ACTION_MAIN);
        selector.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets the chooser start from a context that is not an activity.
        selector.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(selector);

        // startActivity returns without waiting for the user's choice, so the component goes back
        // to its manifest default right after the chooser is launched.
        packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
    }

    /**
     * Returns true when any preferred HOME activity belongs to this app's package. Otherwise it
     * has a side effect: it opens the home chooser through resetPreferredLauncherAndOpenChooser
     * before returning false, e.g. when no preferred home is set at all.
     */
    public boolean isMyAppLauncherDefault(Context context) {
        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        final String myPackageName = context.getPackageName();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        final PackageManager packageManager = context.getPackageManager();

        // A null package name asks for preferred activities of all packages; each matching
        // component is appended to activities.
        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }

        resetPreferredLauncherAndOpenChooser(context);

        return false;
    }

    /**
     * Returns true as soon as one preferred HOME activity belongs to another package. If the list
     * is empty or holds only this app's components, it opens the home chooser and returns false.
     */
    public boolean deSelectQplayAsLauncherDefault(Context context) {

        final IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);

        List<IntentFilter> filters = new ArrayList<IntentFilter>();
        filters.add(filter);

        final String myPackageName = context.getPackageName();
        List<ComponentName> activities = new ArrayList<ComponentName>();
        final PackageManager packageManager = context.getPackageManager();

        packageManager.getPreferredActivities(filters, activities, null);

        for (ComponentName activity : activities) {
            if (!myPackageName.equals(activity.getPackageName())) {
                return true;
            }
        }

        resetPreferredLauncherAndOpenChooser(context);

        return false;
    }
}
