package net.elmemex.player;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin component that QplayDeviceManagerHandler names for DevicePolicyManager.
 */
public class DevAdminReceiver extends DeviceAdminReceiver {
}
