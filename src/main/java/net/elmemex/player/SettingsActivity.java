/*
 * Settings screen that edits one integer preference, the force-running value. onCreate sets up the
 * layout and the button listeners and creates the Preferences object. onResume copies the stored
 * value into the text field each time the screen comes into view. Save writes the field back, and
 * Cancel leaves through the normal back behaviour.
 */
package net.elmemex.player;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class SettingsActivity extends QplayActivity {

    private static String LOG_TAG = SettingsActivity.class.getName();

    /**
     * Created in onCreate; onResume and the save listener read it, and both run after onCreate.
     */
    private Preferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        hideSystemUI();
        setContentView(R.layout.activity_settings);
        addListenersToButtons();

        preferences = new Preferences(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadPreferencesIntoUI();
    }

    private void loadPreferencesIntoUI(){
        EditText forceRunningEditText = findViewById(R.id.force_running_edittext);
        // Concatenating an empty string turns the int into text.
        forceRunningEditText.setText(preferences.getForceRunning() + "");
        // Selecting the whole value lets typed input replace it.
        forceRunningEditText.setSelection(0, forceRunningEditText.length());
    }

    private void addListenersToButtons() {
        Button buttonSave = findViewById(R.id.button_save_settings);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText forceRunningEditText = findViewById(R.id.force_running_edittext);
                // Save the entered value, otherwise set to 0.
                if(forceRunningEditText.getText().length()>0) {
                    // Non-empty text goes through Integer.parseInt, so it must be a decimal int;
                    // e.g. "15" stores 15. The screen stays open after saving.
                    preferences.setForceRunning(Integer.parseInt(forceRunningEditText.getText().toString()));
                }
                else{
                    preferences.setForceRunning(0);
                }
            }
        });

        Button buttonCancel = findViewById(R.id.button_cancel_settings);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is written to preferences, so unsaved edits are discarded.
                onBackPressed();
            }
        });
    }

}
