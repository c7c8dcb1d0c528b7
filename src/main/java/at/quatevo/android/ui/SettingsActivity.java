package at.quatevo.android.ui;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Named by the drawer, which shows "coming soon" before it is reached: an empty screen.
 */
public class SettingsActivity extends AppCompatActivity {
}
