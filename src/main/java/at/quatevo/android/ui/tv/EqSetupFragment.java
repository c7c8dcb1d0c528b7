/*
 * Shows and edits the audio equalizer, bass boost, master volume and system DSP switch for the
 * playback session. Their state lives in static fields of mcpVars and in the Equalizer and
 * BassBoost objects shared on the application object. onCreateView builds one vertical seek bar
 * per band and a preset spinner ordered as Default, the custom presets stored as JSON, the
 * platform presets, then Custom. Selection, bar and checkbox handlers update that state, raise
 * mcpVars.setEQ and call SaveEQ. SaveEQ writes the band levels as CSV and the flags to the
 * settings preferences. applyEQ then pushes them to the effects or, with system DSP on, broadcasts
 * the open-session intent instead.
 */
package at.quatevo.android.ui.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import at.quatevo.android.R;
import at.quatevo.android.playback.Playback;
import at.quatevo.android.utils.TvHelper;
import at.quatevo.android.utils.Utils;
import at.quatevo.android.utils.mcpVars;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The spinner and mcpVars.EQpresetPos share one index space. 0 is Default and 1..N are the N
 * custom presets. N+1..N+M are the M platform presets, used as usePreset(position - 1 - N). The
 * last entry, N+M+1, is Custom, and an EQpresetPos of -1 also means Custom.
 */
public class EqSetupFragment extends Fragment implements View.OnClickListener {
    View rootView;
    private LinearLayout mLinearLayout;
    private Spinner spinner;
    /**
     * Mirrors the system DSP switch and is read again by the delayed step in
     * onEnableSystemDSPClick.
     */
    private boolean dspEnabled;
    private Activity activity;
    /**
     * Count of platform presets, taken from the equalizer in onCreateView and used by setupPresets
     * to list their names.
     */
    private short mNumberOfPresets = 0;
    /**
     * Custom presets loaded from the EQPresets preference. Each element holds a title and an eq
     * string of comma-separated band levels ending in a comma.
     */
    JSONArray custom_presets = new JSONArray();
    /**
     * One seek bar per equalizer band, indexed like the bands, whose progress is the band level
     * minus the lowest level of the range. It stays null if the equalizer could not be created.
     */
    private SeekBar[] bars;
    /**
     * Fetched from the activity on the first master volume change and reused afterwards.
     */
    private MediaControllerCompat controller;
    Playback pb;

    public EqSetupFragment() {
    }

    /**
     * Installs the layout's toolbar as the action bar and shows the up arrow; the host activity
     * must be an AppCompatActivity or the casts throw.
     */
    private void setupActionBar(View root) {
        // Set up the toolbar.
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Returns the equalizer kept on the application object; it is null after applyEQ has released
     * it because EQ was switched off.
     */
    private Equalizer getEqualizer()
    {
        return ((mcpVars)getActivity().getApplication()).mEqualizer;
    }

    /**
     * Builds the screen and applies a stored platform preset. Any exception or VerifyError while
     * creating the equalizer or its UI shows a toast and leaves the screen 200 ms later through
     * onBackPressed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.eq, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        activity = getActivity();
        // Hardware volume keys adjust the music stream while this screen is shown.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The DSP row stays visible only when some activity can handle the effect control panel
        // intent.
        if (!isCallable(new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL))) {
            rootView.findViewById(R.id.llDSP).setVisibility(View.GONE);
        }

        // The master volume row is kept only in TV UI mode.
        if (!TvHelper.isTvUiMode(activity)) {
            rootView.findViewById(R.id.llMasterVolume).setVisibility(View.GONE);

        }

        rootView.findViewById(R.id.cbEnableBassBoost).setOnClickListener(this);
        rootView.findViewById(R.id.btnSetupDSP).setOnClickListener(this);
        rootView.findViewById(R.id.cbEnableEQ).setOnClickListener(this);
        rootView.findViewById(R.id.cbEnableSystemDSP).setOnClickListener(this);
        rootView.findViewById(R.id.btnToggleCustomPreset).setOnClickListener(this);


        // The stored position is read before the UI is built, because setupEqualizerFxAndUI,
        // setupPresets and the checks below all read mcpVars.EQpresetPos.
        mcpVars.EQpresetPos = (short) Utils.getEQPreset(mcpVars.getPrefsSettings(activity));
        rootView.findViewById(R.id.spiPresets).setEnabled(mcpVars.EQEnabled);

        mLinearLayout = rootView.findViewById(R.id.llBands);
        spinner = rootView.findViewById(R.id.spiPresets);

        try {
            // The equalizer lives on the application object, so applyEQ and later openings reuse
            // it; a session id of 0 is passed as 1 when creating it.
            if(((mcpVars)getActivity().getApplication()).mEqualizer == null)
                ((mcpVars)getActivity().getApplication()).mEqualizer = new Equalizer(0, mcpVars.audioSessionId == 0 ? 1 : mcpVars.audioSessionId);

            // Both counts are taken before building the UI, and bars must be allocated before
            // setupEqualizerFxAndUI fills it.
            mNumberOfPresets = getEqualizer().getNumberOfPresets();
            bars = new SeekBar[getEqualizer().getNumberOfBands()];

            setupEqualizerFxAndUI();
            setupPresets();
            ((CheckBox) rootView.findViewById(R.id.cbEnableEQ)).setChecked(mcpVars.EQEnabled);

            // Custom (-1) skips this block, and so does Default (0), which fails the check below.
            // Only a stored platform preset is applied here; for example, with 2 custom presets a
            // stored 4 calls usePreset(1).
            if (!(mcpVars.EQpresetPos == -1)) {
                // Custom presets (1..N) get their levels when the spinner selects them.
                if (mcpVars.EQpresetPos > custom_presets.length()) {
                    try {
                        // A stored position past the built-in presets falls back to the first
                        // one, i.e. usePreset(0). Example: with no custom and 10 built-in presets,
                        // a stored 12 gives 11 >= 10, so it becomes 1.
                        if ((mcpVars.EQpresetPos - 1 - custom_presets.length()) >= mNumberOfPresets) {
                            mcpVars.EQpresetPos = (short) (custom_presets.length() + 1);
                        }

                        // Each band is first written back with its own current level and then the
                        // preset is applied; applyEQ uses the same sequence.
                        for (short i = 0; i < getEqualizer().getNumberOfBands(); i++) {
                            getEqualizer().setBandLevel(i, getEqualizer().getBandLevel(i));
                        }

                        getEqualizer().usePreset((short) (mcpVars.EQpresetPos - 1 - custom_presets.length()));
                        // A successful apply resets the failure counter. It is a static field, so
                        // it counts across repeated openings of the screen.
                        mcpVars.EQSetPresetError = 0;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // Failures one to ten close the screen again after 200 ms. The eleventh
                        // resets the counter, hides the preset picker and selects Custom instead
                        // of leaving.
                        mcpVars.EQSetPresetError++;
                        if (mcpVars.EQSetPresetError > 10) {
                            mcpVars.EQSetPresetError = 0;
                            Toast.makeText(
                                    activity,
                                    R.string.eq_presets_na,
                                    Toast.LENGTH_SHORT).show();
                            rootView.findViewById(R.id.tvSelectPreset).setVisibility(View.GONE);
                            rootView.findViewById(R.id.spiPresets).setVisibility(View.GONE);
                            // Selecting the last entry lets the listener installed by setupPresets
                            // switch the state to Custom.
                            spinner.setSelection(spinner.getCount() - 1);
                        } else {
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.onBackPressed();
                                }
                            }, 200);
                        }
                    }
                }
            }

        /*Bassboost*/
            ((SeekBar) rootView.findViewById(R.id.sbBassBoost)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Bass boost strength is the bar progress times ten, so progress 50 stores 500.
                // Programmatic changes only mark setEQ, while user drags also save and apply.
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        mcpVars.BassBoostValue = (short) (seekBar.getProgress() * 10);
                        mcpVars.setEQ = true;
                        if (fromUser) SaveEQ();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });


            /*Master*/
            ((SeekBar) rootView.findViewById(R.id.sbMaster)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        if (controller == null)
                            controller = MediaControllerCompat.getMediaController(getActivity());
                        // The progress is passed directly as the session's absolute volume, with
                        // no flags.
                        controller.setVolumeTo(progress, 0);

                        mcpVars.setEQ = true;
                        if (fromUser) SaveEQ();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            ((SeekBar) rootView.findViewById(R.id.sbBassBoost)).setProgress(mcpVars.BassBoostValue / 10);
            ((CheckBox) rootView.findViewById(R.id.cbEnableBassBoost)).setChecked(mcpVars.BassBoostEnabled);

        } catch (Exception|VerifyError ex) {
            // VerifyError is caught as well, so a class verification failure here also ends in the
            // toast and back navigation.
            ex.printStackTrace();
            Toast.makeText(
                    activity,
                    R.string.eq_na,
                    Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.onBackPressed();
                }
            }, 200);
        }

        // Restore system DSP state
        ((Switch) rootView.findViewById(R.id.cbEnableSystemDSP)).setChecked(mcpVars.DSPEnabled);
        // Called with save false, so restoring the switch neither writes DSPEnabled again nor
        // opens the control panel. Its delayed step still calls SaveEQ.
        onEnableSystemDSPClick(rootView.findViewById(R.id.cbEnableSystemDSP), false);
        setupActionBar(rootView);
        return rootView;
    }

    /**
     * Starts the platform audio effect control panel. If starting it fails, a toast is shown and
     * the DSP switch is turned off through onEnableSystemDSPClick, which then saves DSPEnabled as
     * false.
     */
    public void OpenAudioControlPanel(View v) {
        try {
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);

            // The package name and session id are attached only for a positive session id.
            if (mcpVars.audioSessionId > 0) {
                intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getActivity().getPackageName());
                intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mcpVars.audioSessionId);
            }

            startActivityForResult(intent, 0);
        } catch (Exception ex) {
            Toast.makeText(activity, "No system DSP found", Toast.LENGTH_LONG).show();
            ((Switch) getActivity().findViewById(R.id.cbEnableSystemDSP)).setChecked(false);
            onEnableSystemDSPClick(getActivity().findViewById(R.id.cbEnableSystemDSP));
        }
    }

    /**
     * True when at least one activity resolves for the intent with MATCH_DEFAULT_ONLY.
     */
    private boolean isCallable(Intent intent) {

        List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        return list.size() > 0;
    }

    /**
     * Rebuilds the spinner entries and its selection listener. It runs again after each custom
     * preset is saved or deleted, reloading custom_presets from preferences each time.
     */
    private void setupPresets() {
        List<String> list = new ArrayList<>();
        list.add(getString(R.string.default_));
        SharedPreferences p = mcpVars.getPrefsSettings(activity);
        try {
            // A JSON parse failure is logged and custom_presets keeps its previous content, so the
            // platform presets are still listed.
            custom_presets = new JSONArray(p.getString("EQPresets", "[]"));
            for (int i = 0; i < custom_presets.length(); i++) {
                list.add(custom_presets.optJSONObject(i).optString("title"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The built-in names need an equalizer, also after applyEQ released it because EQ is off.
        if (getEqualizer() == null)
            ((mcpVars)getActivity().getApplication()).mEqualizer = new Equalizer(0, mcpVars.audioSessionId == 0 ? 1 : mcpVars.audioSessionId);
        // Platform preset names follow the custom ones, matching the index mapping used by
        // usePreset(position - 1 - N).
        for (short i = 0; i < mNumberOfPresets; i++) {
            list.add(getEqualizer().getPresetName(i));
        }
        list.add(getString(R.string.custom));
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, list);

        spinner.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.tvSelectPreset).setVisibility(View.VISIBLE);
        spinner.setAdapter(spinnerArrayAdapter);

        // A stored -1 (Custom) selects the last entry.
        if (mcpVars.EQpresetPos >= 0)
            spinner.setSelection(mcpVars.EQpresetPos);
        else
            spinner.setSelection(spinner.getCount() - 1);

        // determine if preset is custom and should be able to be deleted
        if (spinner.getSelectedItemPosition() > 0 &&
                spinner.getSelectedItemPosition() < custom_presets.length() + 1) {
            // Example: with two custom presets, only positions 1 and 2 show the save/delete
            // toggle.
            rootView.findViewById(R.id.btnToggleCustomPreset).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.btnToggleCustomPreset).setVisibility(View.INVISIBLE);
        }

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Fires on each selection, including programmatic ones from setSelection. It applies
            // the chosen entry to the equalizer, moves the bars and saves.
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The position is kept because the Custom branch sets EQpresetPos to -1 only while
                // setBarValues runs. Afterwards EQpresetPos is the spinner index again. Since
                // Custom is the last index, SaveEQ and applyEQ still read the bar and CSV levels
                // for it.
                final short pos = (short) position;
                mcpVars.EQpresetPos = (short) position;
                if (position == 0) { // Selected preset "Default"
                    // Default sets every band to 0, a flat curve. With no equalizer (EQ off)
                    // nothing is changed or saved.
                    if (getEqualizer() == null) return;
                    short bands = getEqualizer().getNumberOfBands();
                    for (short i = 0; i < bands; i++) {
                        getEqualizer().setBandLevel(i, (short) 0);
                    }
                    rootView.findViewById(R.id.btnToggleCustomPreset).setVisibility(View.INVISIBLE);
                } else if (position == spinner.getCount() - 1) { // Selected custom eq
                    mcpVars.EQpresetPos = -1;
                    ((TextView) rootView.findViewById(R.id.btnToggleCustomPreset)).setText(R.string.ic_save);
                    rootView.findViewById(R.id.btnToggleCustomPreset).setVisibility(View.VISIBLE);
                } else if (position > 0 && position < custom_presets.length() + 1) { // Selected custom preset
                    short bands = getEqualizer().getNumberOfBands();
                    // The stored eq string is split on commas, and Java drops the trailing empty
                    // piece, so "300,0,-200," gives three levels, one per band.
                    String[] lvls = custom_presets.optJSONObject(position - 1).optString("eq").split(",");
                    for (short i = 0; i < bands; i++) {
                        getEqualizer().setBandLevel(i, (short) Integer.parseInt(lvls[i]));
                    }
                    rootView.findViewById(R.id.btnToggleCustomPreset).setVisibility(View.VISIBLE);
                    ((TextView) rootView.findViewById(R.id.btnToggleCustomPreset)).setText(R.string.ic_delete);
                } else { // Selected built-in equalizer preset
                    try {
                        // Example: with 2 custom presets, position 5 calls usePreset(2).
                        getEqualizer().usePreset((short) (position - 1 - custom_presets.length()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    rootView.findViewById(R.id.btnToggleCustomPreset).setVisibility(View.INVISIBLE);

                }
                // Where a bar's progress changes, its listener writes that level to the equalizer
                // with fromUser false, so nothing is saved from there.
                setBarValues();
                mcpVars.setEQ = true;
                mcpVars.EQpresetPos = pos;
                SaveEQ();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });
    }

    /**
     * Moves the bars to the current levels: for Custom (-1) from the stored CSV, otherwise from
     * the equalizer's live band levels. A CSV with fewer entries than bands, or a released
     * equalizer, throws; the error is logged and the update stops.
     */
    private void setBarValues() {
        try {
            if (mcpVars.EQpresetPos == -1) {
                if (mcpVars.EQcsv.length() > 0) {
                    short minEQLevel = getEqualizer().getBandLevelRange()[0];

                    String[] bands = mcpVars.EQcsv.split(",");
                    for (short i = 0; i < getEqualizer().getNumberOfBands(); i++) {
                        bars[i].setProgress(Short.parseShort(bands[i]) - minEQLevel);
                    }
                }
            } else {
                short minEQLevel = getEqualizer().getBandLevelRange()[0];
                for (short i = 0; i < getEqualizer().getNumberOfBands(); i++) {
                    bars[i].setProgress(getEqualizer().getBandLevel(i) - minEQLevel);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds one column per band into llBands: the lowest level label, a bar turned vertical, the
     * highest level label and the band's centre frequency. Each bar's listener writes its band
     * level to the equalizer whenever the progress changes.
     */
    private void setupEqualizerFxAndUI() {
        // Overall min Eq level
        final short minEQLevel = getEqualizer().getBandLevelRange()[0];

        final short maxEQLevel = getEqualizer().getBandLevelRange()[1];
        // Stored levels from EQBands set the initial bar positions when not empty. An empty string
        // splits into one empty piece, hence the length check below.
        String[] bands = mcpVars.EQcsv.split(",");

        for (short i = 0; i < getEqualizer().getNumberOfBands(); i++) {
            final int band = i;
            // Create vertical layout for this band
            LinearLayout l = new LinearLayout(mLinearLayout.getContext());
            l.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            l.setOrientation(LinearLayout.VERTICAL);
            l.setGravity(Gravity.CENTER_HORIZONTAL);
            // Create different TextView elements
            TextView lowlabel = new TextView(mLinearLayout.getContext());
            lowlabel.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            // Levels are in millibels, so dividing by 100 gives whole decibels; for example, -1500
            // shows "-15 dB".
            lowlabel.setText(String.valueOf(minEQLevel / 100) + " dB");
            TextView hilabel = new TextView(mLinearLayout.getContext());
            hilabel.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            hilabel.setText(String.valueOf(maxEQLevel / 100) + " dB");
            LinearLayout.LayoutParams tparams = new LinearLayout.LayoutParams(Utils.convertDpToPixel(getActivity(), 260), ViewGroup.LayoutParams.MATCH_PARENT);
            tparams.weight = 1;

            bars[i] = new SeekBar(mLinearLayout.getContext());
            // Rotated by 270 degrees so that the lowest level sits at the bottom; the fixed 260 dp
            // width becomes its visual height.
            bars[i].setRotation(270);
            bars[i].setLayoutParams(tparams);
            // Progress runs from 0 to max minus min. With a range of -1500..1500 the max is 3000,
            // and a level of 0 sits at progress 1500.
            bars[i].setMax(maxEQLevel - minEQLevel);

            if (mcpVars.EQcsv.length() > 0)
                bars[i].setProgress(Short.parseShort(bands[i]) - minEQLevel);
            else
                bars[i].setProgress(getEqualizer().getBandLevel(i) - minEQLevel);

            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    try {
                        // Progress is turned back into a level by adding the minimum; for example,
                        // progress 1800 gives 300 millibels.
                        getEqualizer().setBandLevel((short) band, (short) (seekBar.getProgress() + minEQLevel));
                        // A user drag switches the picker to Custom, so SaveEQ takes the hand-set
                        // levels from the bars rather than from a preset.
                        if (fromUser) {
                            mcpVars.EQpresetPos = -1;
                            spinner.setSelection(spinner.getCount() - 1);
                        }
                        mcpVars.setEQ = true;
                        if (fromUser) SaveEQ();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // Add textviews and seekbar to main layout
            l.addView(lowlabel);
            l.addView(bars[i]);
            l.addView(hilabel);
            TextView unitLabel = new TextView(mLinearLayout.getContext());
            unitLabel.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            unitLabel.setGravity(Gravity.CENTER_HORIZONTAL);
            unitLabel.setPadding(0, Utils.convertDpToPixel(getActivity(), 16), 0, 0);
            unitLabel.setTypeface(unitLabel.getTypeface(), Typeface.BOLD);
            // getCenterFreq returns milliHertz, and dividing by 1000 gives Hz; for example, 60000
            // shows "60 Hz".
            unitLabel.setText(getEqualizer().getCenterFreq(i) / 1000 + " Hz");
            l.addView(unitLabel);

            mLinearLayout.addView(l);
        }
    }

    /**
     * Stores the EQ checkbox state, matches the preset picker to it and recreates the equalizer if
     * it had been released, then saves and applies.
     */
    public void onEnableEQClick(View v) {
        mcpVars.EQEnabled = ((CheckBox) v).isChecked();
        mcpVars.setEQ = true;

        rootView.findViewById(R.id.spiPresets).setEnabled(mcpVars.EQEnabled);
        if (mcpVars.EQEnabled && getEqualizer() == null) ((mcpVars)getActivity().getApplication()).mEqualizer = new Equalizer(0, mcpVars.audioSessionId);

        SaveEQ();
    }

    /**
     * Stores the bass boost checkbox state, then saves and applies it.
     */
    public void onEnableBassBoostClick(View v) {
        mcpVars.BassBoostEnabled = ((CheckBox) v).isChecked();
        mcpVars.setEQ = true;
        SaveEQ();
    }

    public void onEnableSystemDSPClick(View v) {
        onEnableSystemDSPClick(v, true);
    }

    /**
     * With system DSP on, the EQ and bass boost controls are disabled and their flags cleared at
     * once. 500 ms later the flags are restored from the checkboxes and DSPEnabled is set. The EQ
     * panel and the DSP setup button are swapped with animations, and SaveEQ applies the result.
     * With save true, the switch state is persisted, and turning DSP on opens the control panel
     * after 200 ms.
     */
    public void onEnableSystemDSPClick(View v, final boolean save) {
        dspEnabled = ((Switch) v).isChecked();
        mcpVars.BassBoostEnabled = !dspEnabled && ((CheckBox) rootView.findViewById(R.id.cbEnableBassBoost)).isChecked();
        mcpVars.EQEnabled = !dspEnabled && ((CheckBox) rootView.findViewById(R.id.cbEnableEQ)).isChecked();
        spinner.setEnabled(!dspEnabled);
        rootView.findViewById(R.id.sbBassBoost).setEnabled(!dspEnabled);
        rootView.findViewById(R.id.cbEnableEQ).setEnabled(!dspEnabled);
        rootView.findViewById(R.id.cbEnableBassBoost).setEnabled(!dspEnabled);
        try {
            // bars is null when equalizer creation failed in onCreateView; the catch lets the
            // method go on.
            for (SeekBar s : bars) s.setEnabled(!dspEnabled);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The delayed step reads the checkboxes again, so their state at the end of the 500 ms is
        // what gets stored.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (rootView != null && rootView.findViewById(R.id.btnSetupDSP) != null)
                            rootView.findViewById(R.id.btnSetupDSP).setEnabled(dspEnabled);
                    }
                });

                try {
                    mcpVars.BassBoostEnabled = ((CheckBox) rootView.findViewById(R.id.cbEnableBassBoost)).isChecked();
                    mcpVars.EQEnabled = ((CheckBox) rootView.findViewById(R.id.cbEnableEQ)).isChecked();
                    mcpVars.DSPEnabled = dspEnabled;
                    if (dspEnabled) {
                        Utils.hide(rootView.findViewById(R.id.scrEQ), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                        Utils.show(rootView.findViewById(R.id.btnSetupDSP), AnimationUtils.loadAnimation(getActivity(), R.anim.item_slide_fade));
                    } else {
                        Utils.show(rootView.findViewById(R.id.scrEQ), AnimationUtils.loadAnimation(getActivity(), R.anim.item_slide_fade));
                        Utils.hide(rootView.findViewById(R.id.btnSetupDSP), AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
                    }
                    mcpVars.setEQ = true;
                    SaveEQ();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }, 500);
        mcpVars.setEQ = true;
        if (save) {
            SharedPreferences.Editor spe = mcpVars.getPrefsSettings(activity).edit();
            spe.putBoolean("DSPEnabled", dspEnabled);
            spe.apply();
            if (dspEnabled)
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    OpenAudioControlPanel(rootView);
                }
            }, 200);
        }
    }

    /**
     * Writes the current EQ state to the settings preferences and calls applyEQ. Band levels are
     * saved as EQBands only while an equalizer exists; the flags, preset position and bass boost
     * value are written every time.
     */
    private void SaveEQ() {
        SharedPreferences.Editor spe = mcpVars.getPrefsSettings(activity).edit();

        if (getEqualizer() != null) {
            short bands = getEqualizer().getNumberOfBands();

            try {
                String csv = "";
                short minEQLevel = getEqualizer().getBandLevelRange()[0];
                // Loop though bands and append to csv
                for (short i = 0; i < bands; i++) {
                    // Positions 0 up to the last but one read the live equalizer levels. Custom,
                    // whether stored as -1 or as the last index, reads the bars instead. Each
                    // level gets a trailing comma, giving for example "300,0,-200,".
                    if ((mcpVars.EQpresetPos >= 0) && (mcpVars.EQpresetPos < spinner.getAdapter().getCount() - 1))
                        csv += getEqualizer().getBandLevel(i) + ",";
                    else
                        csv += (bars[i].getProgress() + minEQLevel) + ",";
                }
                // EQcsv is updated before applyEQ, which reads it on its CSV path.
                mcpVars.EQcsv = csv;

                spe.putString("EQBands", mcpVars.EQcsv);
                applyEQ();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // These keys are written even without an equalizer, so the flags and the bass boost value
        // persist while EQ is off.
        spe.putBoolean("EQEnabled", mcpVars.EQEnabled);
        spe.putInt("EQPreset", mcpVars.EQpresetPos);

        spe.putBoolean("BassBoostEnabled", mcpVars.BassBoostEnabled);
        spe.putInt("BassBoostValue", mcpVars.BassBoostValue);
        spe.apply();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Dispatches clicks by view id and then calls applyEQ, which only acts while setEQ is set.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cbEnableBassBoost) {
            onEnableBassBoostClick(v);
        } else if (v.getId() == R.id.btnSetupDSP) {
            OpenAudioControlPanel(v);
        } else if (v.getId() == R.id.cbEnableEQ) {
            onEnableEQClick(v);
        } else if (v.getId() == R.id.cbEnableSystemDSP) {
            onEnableSystemDSPClick(v);
        } else if (v.getId() == R.id.btnToggleCustomPreset) {
            // The toggle's label decides the action: the delete icon text removes the selected
            // custom preset, and any other text opens the save dialog.
            if (((TextView) v.findViewById(R.id.btnToggleCustomPreset)).getText().toString().equals(getString(R.string.ic_delete))) {
                onDeletePreset(v);
            } else {
                onSavePreset(v);
            }
        }
        applyEQ();
    }

    /**
     * Removes the custom preset at the selected spinner position minus one, persists the array and
     * rebuilds the spinner.
     */
    public void onDeletePreset(View v) {
        Utils.remove(custom_presets, spinner.getSelectedItemPosition() - 1);
        SharedPreferences.Editor spe = mcpVars.getPrefsSettings(activity).edit();
        spe.putString("EQPresets", custom_presets.toString());
        spe.apply();
        Toast.makeText(activity, R.string.removed, Toast.LENGTH_SHORT).show();
        setupPresets();
    }

    /**
     * Asks for a title and, on OK, appends the current levels as a new custom preset. Live
     * equalizer levels are used when EQpresetPos is 0 or more, and bar levels when it is -1.
     */
    public void onSavePreset(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.preset_title);

        final EditText input = new EditText(activity);
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = input.getText().toString();
                // With EQ switched off the effect is released, and there are no levels to save.
                if (getEqualizer() == null) return;
                short bands = getEqualizer().getNumberOfBands();

                try {
                    SharedPreferences.Editor spe = mcpVars.getPrefsSettings(activity).edit();

                    JSONObject obj = new JSONObject();
                    String eq = "";
                    short minEQLevel = getEqualizer().getBandLevelRange()[0];
                    // Loop though bands and append to csv
                    for (short i = 0; i < bands; i++) {
                        if (mcpVars.EQpresetPos >= 0)
                            eq += getEqualizer().getBandLevel(i) + ",";
                        else
                            eq += (bars[i].getProgress() + minEQLevel) + ",";
                    }
                    obj.put("title", title);
                    obj.put("eq", eq);
                    custom_presets.put(obj);

                    spe.putString("EQPresets", custom_presets.toString());
                    spe.apply();
                    Toast.makeText(activity, R.string.saved, Toast.LENGTH_SHORT).show();
                    // Points the selection at the new preset: with two existing presets the new
                    // one is array index 2, and its spinner position is 3, the new length.
                    mcpVars.EQpresetPos = (short)custom_presets.length();
                    setupPresets();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Broadcasts the platform open or close effect control session intent for
     * mcpVars.audioSessionId and this package, telling effect control apps about the session.
     */
    private void setupAudioEffect(boolean open) {
        if(open){
            Intent intent = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mcpVars.audioSessionId);
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getActivity().getPackageName());
            getActivity().sendBroadcast(intent);
        }else {
            Intent intent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, mcpVars.audioSessionId);
            intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getActivity().getPackageName());
            getActivity().sendBroadcast(intent);
        }

    }

      /**
       * Pushes the saved state to the audio effects, and only while setEQ is set. With system DSP
       * on, it broadcasts the open-session intent and leaves setEQ set. Otherwise it closes the
       * session, clears setEQ, releases effects that were switched off, recreates any that are on
       * and sets their levels. Errors are logged and skip the remaining steps.
       */
      private void applyEQ() {
        if (mcpVars.setEQ) {
            if(mcpVars.DSPEnabled){
                setupAudioEffect(true);
            }else {
                Utils.l("setEqualiser");
                setupAudioEffect(false);
                try{
                    Utils.l("afx:applyEQ");
                    // Cleared before the effect calls; after a failure below, applyEQ does nothing
                    // more until a handler sets the flag again.
                    mcpVars.setEQ = false;

                    if (getEqualizer() != null) {
                        getEqualizer().setEnabled(mcpVars.EQEnabled);
                        // A disabled equalizer is released and removed from the application
                        // object, which is why other methods check getEqualizer for null.
                        if(!mcpVars.EQEnabled) {
                            getEqualizer().release();
                            ((mcpVars)getActivity().getApplication()).mEqualizer = null;
                        }
                    }
                    if (((mcpVars)getActivity().getApplication()).mBassBoost != null) {
                        ((mcpVars)getActivity().getApplication()).mBassBoost.setEnabled(mcpVars.BassBoostEnabled);
                        if(!mcpVars.BassBoostEnabled) {
                            ((mcpVars)getActivity().getApplication()).mBassBoost.release();
                            ((mcpVars)getActivity().getApplication()).mBassBoost = null;
                        }
                    }

                    if (mcpVars.EQEnabled) {
                        Utils.l("afx:setEQ");
                        if (getEqualizer() == null)
                            ((mcpVars)getActivity().getApplication()).mEqualizer = new Equalizer(0, mcpVars.audioSessionId == 0 ? 1 : mcpVars.audioSessionId);

                        // Position 0 ("Default"), a built-in preset's position (after the custom
                        // presets), or an empty CSV selects the preset path. "Default" leaves the
                        // levels as they are. Otherwise the CSV levels are applied per band.
                        if ((mcpVars.EQpresetPos == 0 || (mcpVars.EQpresetPos > custom_presets.length() && mcpVars.EQpresetPos - custom_presets.length() <= ((mcpVars)getActivity().getApplication()).mEqualizer.getNumberOfPresets())) || mcpVars.EQcsv.length() <= 0) {
                            // Example with 2 custom and 5 platform presets: positions 3 to 7 are
                            // platform presets, so 3 calls usePreset(0). The Custom entry at 8
                            // gives 8 - 2 = 6 > 5 and takes the CSV path.
                            if (mcpVars.EQpresetPos > custom_presets.length()){
                                for (short i = 0; i < getEqualizer().getNumberOfBands(); i++) {
                                    getEqualizer().setBandLevel(i, getEqualizer().getBandLevel(i));
                                }
                                getEqualizer().usePreset((short) (mcpVars.EQpresetPos - 1 - custom_presets.length()));
                            }
                        } else {
                            String[] bands = mcpVars.EQcsv.split(",");
                            for (short i = 0; i < getEqualizer().getNumberOfBands(); i++) {
                                getEqualizer().setBandLevel(i, Short.parseShort(bands[i]));
                            }
                        }
                        getEqualizer().setEnabled(mcpVars.EQEnabled);
                    }

                    // Bass boost is created on first use and receives the stored strength, for
                    // example 500 from bar progress 50.
                    if (mcpVars.BassBoostEnabled) {
                        Utils.l("afx:setBB");
                        if (((mcpVars)getActivity().getApplication()).mBassBoost == null) ((mcpVars)getActivity().getApplication()).mBassBoost = new BassBoost(0, mcpVars.audioSessionId);
                        ((mcpVars)getActivity().getApplication()).mBassBoost.setEnabled(mcpVars.BassBoostEnabled);
                        ((mcpVars)getActivity().getApplication()).mBassBoost.setStrength(mcpVars.BassBoostValue);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }


}
