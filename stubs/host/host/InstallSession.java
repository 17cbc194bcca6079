package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.util.Pair;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Part of the Android host stand-in: Robolectric answers a committed PackageInstaller session at
 * once and without a status, so this one keeps the session, and finishCommitted reports it as
 * installed with a success status, as the device's installer does.
 */
@Implements(PackageInstaller.Session.class)
public class InstallSession extends ShadowPackageInstaller.ShadowSession {

    private static final List<Pair<Integer, IntentSender>> committed = new ArrayList<>();

    @Override
    @Implementation
    protected void commit(IntentSender statusReceiver) {
        try {
            Field sessionId = ShadowPackageInstaller.ShadowSession.class.getDeclaredField("sessionId");
            sessionId.setAccessible(true);
            synchronized (committed) {
                committed.add(Pair.create((Integer) sessionId.get(this), statusReceiver));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sends each committed session's receiver a success; returns how many it reported. */
    public static int finishCommitted() {
        List<Pair<Integer, IntentSender>> sessions;
        synchronized (committed) {
            sessions = new ArrayList<>(committed);
            committed.clear();
        }
        PackageInstaller installer = RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller();
        for (Pair<Integer, IntentSender> session : sessions) {
            try {
                session.second.sendIntent(RuntimeEnvironment.getApplication(), 0, new Intent()
                        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                        .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, installer.getSessionInfo(session.first).getAppPackageName()),
                        null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return sessions.size();
    }
}
