package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import net.elmemex.player.MainActivity;
import net.elmemex.player.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Android's part in the start command, played by Robolectric: creates MainActivity as the
 * launcher would, runs the main looper and moves its clock on so that the command cycle runs every
 * 10 s of app time, hands enqueued work to the services (WorkQueue), lets AsyncTasks and local
 * broadcasts finish, reports committed installs as done (InstallSession), and prints the app's
 * log and, after each cycle, what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerSession {

    static final String CYCLES = "player.cycles";

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        int cycles = Integer.parseInt(System.getProperty(CYCLES, "3"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());

        for (int cycle = 1; cycle <= cycles; cycle++) {
            looper.idleFor(cycle == 1 ? Duration.ofMillis(10) : Duration.ofSeconds(10));
            do {
                WorkQueue.runAll();
                looper.idle();
            } while (InstallSession.finishCommitted() > 0);
            TextView connectInfo = activity.findViewById(R.id.text_connectinfo);
            String webView = activity.webView == null ? "none"
                    : activity.webView.getActiveUrl() + (activity.webView.getWebView().getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)");
            System.out.println("[screen] cycle " + cycle + ": connect text \"" + connectInfo.getText() + "\" "
                    + (connectInfo.getVisibility() == View.VISIBLE ? "(visible)" : "(hidden)") + "; WebView " + webView);
        }
    }
}
