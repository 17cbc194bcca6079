package host;

import static android.os.Build.VERSION_CODES.O;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.util.Pair;

import androidx.core.app.JobIntentService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/**
 * Part of the Android host stand-in (Robolectric plays the device): Robolectric's JobScheduler
 * drops the work of an enqueued job, so this one keeps each work item, and runAll hands them to
 * their service's onHandleWork, as JobScheduler would on a device.
 */
@Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false, minSdk = O)
public class WorkQueue extends ShadowJobScheduler.ShadowJobSchedulerImpl {

    private static final List<Pair<ComponentName, Intent>> pending = new ArrayList<>();

    @Override
    @Implementation
    public int enqueue(JobInfo job, JobWorkItem work) {
        synchronized (pending) {
            pending.add(Pair.create(job.getService(), work.getIntent()));
        }
        return super.enqueue(job, work);
    }

    /** The work items enqueued and not yet run, oldest first. */
    public static List<Pair<ComponentName, Intent>> pending() {
        synchronized (pending) {
            return new ArrayList<>(pending);
        }
    }

    public static void clear() {
        synchronized (pending) {
            pending.clear();
        }
    }

    /**
     * Runs each queued item in its service, then the main looper's due work, until no item is
     * left; items queued meanwhile run too. Returns how many ran.
     */
    public static int runAll() {
        int count = 0;
        while (true) {
            Pair<ComponentName, Intent> item;
            synchronized (pending) {
                if (pending.isEmpty()) {
                    return count;
                }
                item = pending.remove(0);
            }
            try {
                Class<? extends Service> serviceClass = Class.forName(item.first.getClassName()).asSubclass(Service.class);
                Service service = Robolectric.buildService(serviceClass).create().get();
                Method onHandleWork = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                onHandleWork.setAccessible(true);
                onHandleWork.invoke(service, item.second);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not run work for " + item.first, e);
            }
            shadowOf(Looper.getMainLooper()).idle();
            count++;
        }
    }
}
