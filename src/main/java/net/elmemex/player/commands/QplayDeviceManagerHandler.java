/*
 * Wraps DevicePolicyManager calls that let the player act as device admin and device owner. These
 * cover requesting admin rights, listing its own package for lock task mode, entering and leaving
 * that kiosk mode, and hiding or showing other installed apps. DevicePolicyManagerCheckStatus
 * should run before enableKioskMode, because it adds the package to the lock task list that
 * isLockTaskPermitted checks. The kioskEnabled flag records only changes made through this class,
 * and toggleKioskMode relies on it.
 */
package net.elmemex.player.commands;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import net.elmemex.player.DevAdminReceiver;
import net.elmemex.player.QplayActivity;
import net.elmemex.player.QplayFunctionManager;
import net.elmemex.player.QplayLogger;
import net.elmemex.player.R;

public class QplayDeviceManagerHandler {

    private final static String LOG_TAG = QplayDeviceManagerHandler.class.getName();
    private QplayActivity qplayActivity;
    private DevicePolicyManager devicePolicyManager = null;
    private ComponentName deviceAdmin = null;
    /**
     * Becomes true only after startLockTask succeeds here and false after stopLockTask here. Lock
     * task started or ended elsewhere is not reflected.
     */
    private boolean kioskEnabled = false;

    public QplayDeviceManagerHandler(QplayActivity qplayActivity) {
        this.qplayActivity = qplayActivity;
        deviceAdmin = new ComponentName(qplayActivity, DevAdminReceiver.class);
        devicePolicyManager = (DevicePolicyManager) qplayActivity.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public void DevicePolicyManagerCheckStatus() {
        // On X96H devices without admin rights, the request dialog is opened. Other devices go
        // straight on to the owner check.
        if (!devicePolicyManager.isAdminActive(deviceAdmin)) { // is app not device admin?
            if (QplayFunctionManager.getInstance().isX96H()) {
                makeOurAppDeviceAdminApp();
                Toast.makeText(qplayActivity.getApplicationContext(), qplayActivity.getString(R.string.not_device_admin), Toast.LENGTH_SHORT).show();
                QplayLogger.LogRemote(LOG_TAG, qplayActivity.getString(R.string.not_device_admin));
            }
        }

        if (devicePolicyManager.isDeviceOwnerApp(qplayActivity.getPackageName())) {
            // Only a device owner may set lock task packages. Listing this package is what later
            // makes isLockTaskPermitted true in enableKioskMode.
            devicePolicyManager.setLockTaskPackages(deviceAdmin, new String[]{qplayActivity.getPackageName()});
        } else {
            Toast.makeText(qplayActivity.getApplicationContext(), qplayActivity.getString(R.string.not_device_owner), Toast.LENGTH_SHORT).show();
            QplayLogger.LogRemote(LOG_TAG, qplayActivity.getString(R.string.not_device_owner));
        }
    }

    public void clearQplayAsDeviceOwnerApp() {
        // Uses a fixed package name, not getPackageName. Once the owner role is cleared for this
        // app, the owner check above shows not_device_owner.
        devicePolicyManager.clearDeviceOwnerApp("net.elmemex.player");
    }

    public void enableKioskMode(boolean enabled) {
        try {
            if (enabled) {
                // When lock task is not permitted, kioskEnabled stays false, so the next toggle
                // tries to enable again.
                if (devicePolicyManager.isLockTaskPermitted(qplayActivity.getPackageName())) {
                    qplayActivity.startLockTask();
                    kioskEnabled = true;
                } else {
                    Toast.makeText(qplayActivity.getApplicationContext(), qplayActivity.getString(R.string.kiosk_not_permitted), Toast.LENGTH_SHORT).show();
                    QplayLogger.LogRemote(LOG_TAG, "Kiosk mode not permitted");
                }
            } else {
                qplayActivity.stopLockTask();
                kioskEnabled = false;
                QplayLogger.LogRemote(LOG_TAG, "Entering Kiosk mode");
            }
        } catch (Exception e) {
            // If starting or stopping lock task throws, the error is logged and kioskEnabled keeps
            // its previous value.
            QplayLogger.LogRemote(LOG_TAG, "Problem occurred entering kiosk mode.", e);
        }
    }

    public void toggleKioskMode() {
        enableKioskMode(!kioskEnabled);
    }

    /**
     * Disable a app from the device
     */
    public void disableApp(String packageName) throws SecurityException {
        // Does nothing for a package that is not installed. setApplicationHidden needs the owner
        // role and throws SecurityException otherwise, which reaches the caller.
        if (QplayFunctionManager.isAppInstalled(qplayActivity.getApplicationContext(), packageName)) {
            deviceAdmin = new ComponentName(qplayActivity, DevAdminReceiver.class);
            DevicePolicyManager mDPM =
                    (DevicePolicyManager) qplayActivity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDPM.setApplicationHidden(deviceAdmin, packageName, true);
        }
    }

    /**
     * Enable a previously disabled app.
     */
    public void enableApp(String packageName) {
        // Reverses disableApp by unhiding the package. The same installed check and owner
        // requirement apply.
        if (QplayFunctionManager.isAppInstalled(qplayActivity.getApplicationContext(), packageName)) {
            deviceAdmin = new ComponentName(qplayActivity, DevAdminReceiver.class);
            DevicePolicyManager mDPM =
                    (DevicePolicyManager) qplayActivity.getSystemService(Context.DEVICE_POLICY_SERVICE);
            mDPM.setApplicationHidden(deviceAdmin, packageName, false);
        }
    }

    /**
     * Opens a dialog requesting Admin rights for our application
     */
    public void makeOurAppDeviceAdminApp() {
        deviceAdmin = new ComponentName(qplayActivity, DevAdminReceiver.class);
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, deviceAdmin);
        // Request code 0 identifies the reply in the activity's onActivityResult. The outcome of
        // the dialog is not checked here.
        qplayActivity.startActivityForResult(intent, 0);
    }
}
