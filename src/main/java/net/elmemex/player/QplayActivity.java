package net.elmemex.player;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

public class QplayActivity extends AppCompatActivity {

    /**
     * requestWindowFeature has to run before setContentView. Call this early in onCreate, and use
     * inAppHideSystemUI for later calls.
     */
    public void hideSystemUI() {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.inAppHideSystemUI();
    }

    public void inAppHideSystemUI() {
        // Set the sticky immersive flag.
        this.getSupportActionBar().hide();
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE // Keeps the content layout stable.
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // Sets the activity content to appear under the system navigation bars.
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // Sets the activity content to appear under the status bar.
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hides navigation bars
        | View.SYSTEM_UI_FLAG_FULLSCREEN // Hides status bars.
        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // Keeps the bars hidden after they are revealed by a swipe.
        );
    }
}
