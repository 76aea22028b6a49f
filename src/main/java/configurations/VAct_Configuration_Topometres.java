/*
 * Edits the topometer settings: upper and lower threshold texts, a calculation reference chosen
 * from a three-entry resource array, and a volume bar tied to the music audio stream. Thresholds
 * and reference are loaded from ConfigStore in onResume and written back in onPause. The volume
 * bar instead sets the system volume on every change. A ContentObserver, registered only while the
 * screen is resumed, re-reads the music volume whenever system settings change, keeping the bar in
 * step with the stream.
 */
package configurations;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;

import app.cache2.Config;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import app.config3.ConfigStore;

import java.util.ArrayList;
import java.util.Map;

public class VAct_Configuration_Topometres extends EventFragmentActivity {
    private LinearLayout seuilHautLayout;
    private LinearLayout seuilBasLayout;
    private LinearLayout volumeLayout;
    private LinearLayout calculLayout;
    EditText seuilHautEdit;
    EditText seuilBasEdit;
    SeekBar volumeBar;
    Spinner referenceSpinner;
    /**
     * Created with the activity, registered in onResume and unregistered in onPause, so it reacts
     * only while the screen is in the foreground.
     */
    VolumeObserver settingsObserver = new VolumeObserver(new Handler());
    AudioManager audioManager;

    protected static final String[] topoKeys = new String[] {
        "topo_limite_seuil_haut",
        "topo_limite_seuil_bas",
        "zennodor_calcul_reference"
    };
    
    @Override
    protected void setupContent() {
        setContentView(R.layout.activite_configuration_zennodor);
        seuilHautEdit = (EditText) findViewById(R.id.Config_topo_editSeuilHaut);
        seuilBasEdit = (EditText) findViewById(R.id.Config_topo_editSeuilBas);
        volumeBar = (SeekBar) findViewById(R.id.Config_topo_volumebar);
        referenceSpinner = (Spinner) findViewById(R.id.Config_topo_comboCalculRef);
        seuilHautLayout = (LinearLayout) findViewById(R.id.Config_topo_layoutSeuilHaut);
        seuilBasLayout = (LinearLayout) findViewById(R.id.Config_topo_layoutSeuilBas);
        volumeLayout = (LinearLayout) findViewById(R.id.Config_topo_layoutVolumebar);
        calculLayout = (LinearLayout) findViewById(R.id.Config_topo_layoutCalculRef);

        // Hardware volume keys on this screen adjust the music stream, the same stream the bar
        // controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeBar.setMax(maxVolume);
        // The listener is attached after this call, so setting the initial progress writes neither
        // the volume nor the stored value.
        volumeBar.setProgress(currentVolume);
        volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every progress change, including those set by updateVolume, sets the music
                // stream volume with a sound and records the level under "zennodor_volume_value";
                // fromUser is not checked.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
                Config.setAltInt("zennodor_volume_value", progress);
            }
        });

        ArrayAdapter<CharSequence> refSpinnerAdapter = ArrayAdapter.createFromResource(this, R.array.zennodor_ref_calcul, android.R.layout.simple_spinner_item);
        refSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        referenceSpinner.setAdapter(refSpinnerAdapter);

        applyVisibility(getIntent().getStringArrayListExtra("items"));
    }
    
    @Override
    public void onEventReceived(Object sender, String eventId, Map<String, Object> payload) {
        
    }
    
    @Override
    public void releaseResources() {
        
    }
    
    @Override
    protected String getStateId() {
        return null;
    }

    private void applyVisibility(ArrayList<String> items) {
        if(items != null) {
            seuilHautLayout.setVisibility(VAct_Configuration.visibilityFor(items, "topo_limite_seuil_haut"));
            seuilBasLayout.setVisibility(VAct_Configuration.visibilityFor(items, "topo_limite_seuil_bas"));
            // The volume row follows the upper threshold row, so the two are shown or hidden
            // together.
            volumeLayout.setVisibility(seuilHautLayout.getVisibility());
            calculLayout.setVisibility(VAct_Configuration.visibilityFor(items, "zennodor_calcul_reference"));
        }
    }
    
    @Override
    protected void onPause() {
        getApplicationContext().getContentResolver().unregisterContentObserver(settingsObserver);
        // Threshold texts are stored exactly as typed, with no parsing.
        ConfigStore.setValueSilently("topo_limite_seuil_haut", seuilHautEdit.getText().toString());
        ConfigStore.setValueSilently("topo_limite_seuil_bas", seuilBasEdit.getText().toString());
        // When nothing is selected, the position is AdapterView.INVALID_POSITION (-1), which
        // indexToValue turns into "".
        ConfigStore.setValueSilently("zennodor_calcul_reference", indexToValue(referenceSpinner.getSelectedItemPosition()));
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
        // Unset keys fall back to "20" and "5" for the thresholds and to "0" for the reference.
        seuilHautEdit.setText(ConfigStore.getString("topo_limite_seuil_haut", "20"));
        seuilBasEdit.setText(ConfigStore.getString("topo_limite_seuil_bas", "5"));
        referenceSpinner.setSelection(valueToIndex(ConfigStore.getString("zennodor_calcul_reference", "0")));
        super.onResume();
    }
    
    // Keeps the volume bar in sync with system volume changes
    public class VolumeObserver extends ContentObserver {
        public VolumeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Runs for any change under Settings.System, not only volume changes, and simply
            // re-reads the current music volume.
            updateVolume();
        }
    }
    
    /**
     * Maps spinner positions 0 to 2 onto "0" to "2"; any other position gives "".
     */
    private String indexToValue(int position) {
        switch(position) {
            case 0: return "0";
            case 1: return "1";
            case 2: return "2";
        }
        return "";
    }
    
    private int valueToIndex(String value) {
        // Any value other than "0", "1" or "2", including "", selects position 0, so a stored ""
        // is saved back as "0" on the next pause.
        int position = 0;
        if(value.equalsIgnoreCase("0")) {
            position = 0;
        } else if (value.equalsIgnoreCase("1")) {
            position = 1;
        } else if (value.equalsIgnoreCase("2")) {
            position = 2;
        }
        return position;
    }
    
    private void updateVolume() {
        int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // setProgress triggers onProgressChanged when the level differs, which writes the same
        // level back to the stream and to the store.
        volumeBar.setProgress(currentVolume);
    }
}
