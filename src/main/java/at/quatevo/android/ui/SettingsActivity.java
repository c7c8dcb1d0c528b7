package at.quatevo.android.ui;

import androidx.appcompat.app.AppCompatActivity;

// SKELETON (named only)
public class SettingsActivity extends AppCompatActivity {
}
