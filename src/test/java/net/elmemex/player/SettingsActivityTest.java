/*
 * Checks that SettingsActivity shows the stored force-running minutes, saves an edited value,
 * stores an empty field as 0 instead of failing, and finishes when cancel is tapped.
 */
package net.elmemex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void showsSavesAndCancels() {
        Preferences preferences = new Preferences(RuntimeEnvironment.getApplication());
        preferences.setForceRunning(5);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        EditText minutes = activity.findViewById(R.id.force_running_edittext);
        // The field shows the stored 5 when the screen opens.
        assertEquals("5", minutes.getText().toString());

        minutes.setText("7");
        activity.findViewById(R.id.button_save_settings).performClick();
        assertEquals(7, preferences.getForceRunning());

        // An empty field saves as 0.
        minutes.setText("");
        activity.findViewById(R.id.button_save_settings).performClick();
        assertEquals(0, preferences.getForceRunning());

        // Cancel finishes the activity.
        activity.findViewById(R.id.button_cancel_settings).performClick();
        assertTrue(activity.isFinishing());
    }
}
