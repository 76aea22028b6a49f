/*
 * Builds a settings screen for image and video capture: picking a source (internal camera, USB
 * through V4L2, or external), choosing front and rear cameras, setting image-sequence and dashcam
 * timings, picking a capture resolution, and setting sync, IP-send and KMZ options. Every control
 * reads its start value from ConfigStore and writes each change straight back, so nothing is saved
 * on exit. setupContent must bind the views before setupControls wires them. Choosing a source
 * rebuilds that source's camera list and spinners, then shows only its panel. The "items" extra in
 * the launching Intent decides which sections are visible.
 */
package configurations;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.log.LogListener;
import app.text.CommonUtils;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lantanix.CameraKing_V4L2;
import lantanix.VAct_Photos;

/**
 * Configuration des images.
 */
public class VAct_Configuration_Images extends EventFragmentActivity {

    /**
     * Same five keys that updateVisibility passes to VAct_Configuration.visibilityFor, one for
     * each section that can be shown or hidden.
     */
    protected static final String[] configKeys = new String[]{
            "activite_id",
            "btn_efface_image",
            "video_timer_synchro_file",
            "video_envoi_ip",
            "video_generate_kmz", };

    private Spinner sourceSpinner;
    private View internalConfView;
    private View v4l2ConfView;
    private Button cleanPicturesButton;
    private EditText timerSyncEdit;
    private CheckBox sendIpCheckBox;
    private CheckBox generateKmzCheckBox;
    private Spinner internalFrontCamSpinner;
    private Spinner internalRearCamSpinner;
    private EditText internalImgSeqIntervalEdit;
    private EditText internalImgSeqMaxDurationEdit;
    private Spinner v4l2FrontCamSpinner;
    private Spinner v4l2RearCamSpinner;
    private EditText v4l2DashcamDurationEdit;
    private EditText v4l2ImgSeqIntervalEdit;
    private EditText v4l2ImgSeqMaxDurationEdit;
    private Spinner v4l2VideoConfigSpinner;

    private LinearLayout sourcesLayout;
    private LinearLayout picturesButtonLayout;
    private LinearLayout timerSyncLayout;

    /**
     * Each array is parallel to the matching label list: position 0 holds "-1" for the disabled
     * entry, and position i holds the id stored when spinner entry i is picked.
     */
    private String[] internalCamIds;
    private String[] v4l2CamIds;

    private ArrayList<String> internalCamLabels;
    private ArrayList<String> v4l2CamLabels;

    /**
     * Spinner positions of the stored front and rear cameras, set while loading each camera list.
     * A position stays at its earlier value (0, the disabled entry, at first) when no listed
     * camera matches.
     */
    private int internalFrontIndex = 0;
    private int internalRearIndex = 0;
    private int v4l2FrontIndex = 0;
    private int v4l2RearIndex = 0;

    private ArrayAdapter<String> internalFrontAdapter;
    private ArrayAdapter<String> v4l2FrontAdapter;
    private ArrayAdapter<String> internalRearAdapter;
    private ArrayAdapter<String> v4l2RearAdapter;

    @Override
    protected String getStateId() {
        return null;
    }

    /**
     * With no "items" extra, nothing is changed and every section keeps the visibility set in the
     * layout.
     */
    private void updateVisibility(ArrayList<String> configItems) {
        if (configItems == null) return;
        sourcesLayout.setVisibility(VAct_Configuration.visibilityFor(configItems, "activite_id"));
        picturesButtonLayout.setVisibility(VAct_Configuration.visibilityFor(configItems, "btn_efface_image"));
        timerSyncLayout.setVisibility(VAct_Configuration.visibilityFor(configItems, "video_timer_synchro_file"));
        sendIpCheckBox.setVisibility(VAct_Configuration.visibilityFor(configItems, "video_envoi_ip"));
        generateKmzCheckBox.setVisibility(VAct_Configuration.visibilityFor(configItems, "video_generate_kmz"));
    }

    @Override
    protected void setupContent() {
        // bindViews must run first, because setupControls uses every field it assigns.
        bindViews();
        setupControls();
    }

    /**
     * Builds the internal camera list from the number of ids CameraManager reports, numbering
     * cameras by position rather than by the id strings it returns. For example, with two cameras
     * and a stored front id of 1, the ids are "-1", "0", "1" and internalFrontIndex becomes 2.
     */
    private void loadInternalCameras() {
        int frontCamId = ConfigStore.getInt("video_front_cam_id", -1);
        int rearCamId = ConfigStore.getInt("video_rear_cam_id", -1);
        CameraManager manager = (CameraManager)getSystemService(Context.CAMERA_SERVICE);
        int n = 0;
        try {
            // If the camera list can't be read, n stays 0 and the spinners offer only the disabled
            // entry.
            n = manager.getCameraIdList().length;
        } catch (CameraAccessException ex) {
            GlobalLogger.logError(LogListener.LogLevel.erreur, getClass().getName(), ex, "");
        }
        internalCamIds = new String[n + 1];
        internalCamLabels = new ArrayList<>(n + 1);

        internalCamIds[0] = "-1";
        internalCamLabels.add(0, getString(R.string.video_desactive));

        // Entry i stands for camera i - 1, because slot 0 is taken by the disabled entry.
        for (int i = 1; i <= n; i++) {
            internalCamIds[i] = "" + (i - 1);
            internalCamLabels.add(i, getString(R.string.video_camera_id) + (i - 1));

            if ((i - 1) == frontCamId) {
                internalFrontIndex = i;
            }
            if ((i - 1) == rearCamId) {
                internalRearIndex = i;
            }
        }
    }

    /**
     * Inflates the layout and binds every view. The per-source fields are looked up inside
     * internalConfView and v4l2ConfView, so those two must be found first.
     */
    private void bindViews() {
        setContentView(R.layout.activite_configuration_images);

        // Récupération des zones sélectionnées
        sourceSpinner = findViewById(R.id.Config_images_idActiviteSpinner);
        internalConfView = findViewById(R.id.Config_images_confInterneView);
        v4l2ConfView = findViewById(R.id.Config_images_confV4L2View);
        cleanPicturesButton = findViewById(R.id.Config_images_cleanPicturesButton);
        timerSyncEdit = findViewById(R.id.Config_images_editTempoSynchro);
        sendIpCheckBox = findViewById(R.id.Config_images_checkEnvoiIp);
        generateKmzCheckBox = findViewById(R.id.Config_images_checkGenerateKmz);

        // Sous-zones de la vue de configuration de la caméra intégrée
        internalFrontCamSpinner = internalConfView.findViewById(R.id.Config_videoInterne_frontCamIdSpinner);
        internalRearCamSpinner = internalConfView.findViewById(R.id.Config_videoInterne_rearCamIdSpinner);
        internalImgSeqIntervalEdit = internalConfView.findViewById(R.id.Config_image_imgSeqIntervalEditText);
        internalImgSeqMaxDurationEdit = internalConfView.findViewById(R.id.Config_image_imgSeqMaxDurationEditText);

        // Sous-zones de la vue de configuration des caméras externes
        v4l2FrontCamSpinner = v4l2ConfView.findViewById(R.id.Config_V4L2_frontCamIdSpinner);
        v4l2RearCamSpinner = v4l2ConfView.findViewById(R.id.Config_V4L2_rearCamIdSpinner);
        v4l2DashcamDurationEdit = v4l2ConfView.findViewById(R.id.Config_V4L2_dashcamDurationEditText);
        v4l2ImgSeqIntervalEdit = v4l2ConfView.findViewById(R.id.Config_V4L2_imgSeqIntervalEditText);
        v4l2ImgSeqMaxDurationEdit = v4l2ConfView.findViewById(R.id.Config_V4L2_imgSeqMaxDurationEditText);
        v4l2VideoConfigSpinner = v4l2ConfView.findViewById(R.id.Config_V4L2_videoConfigSpinner);

        // Layouts de visibilité
        sourcesLayout = findViewById(R.id.Config_images_layoutSources);
        picturesButtonLayout = findViewById(R.id.Config_images_layoutPicturesButton);
        timerSyncLayout = findViewById(R.id.Config_images_layoutTempoSynchro);

        // The caller lists in "items" the keys whose sections should show.
        Intent intent = getIntent();
        ArrayList<String> configItems = intent.getStringArrayListExtra("items");
        updateVisibility(configItems);
    }

    /**
     * Shared by the internal and V4L2 interval fields, so both write the same key. An empty field
     * is not stored, so clearing it keeps the last saved value.
     */
    private TextWatcher imgSeqIntervalWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            String val = s.toString();
            if (val.length() > 0) {
                ConfigStore.setValueSilently("video_img_seq_int", val);
            }
        }
    };

    /**
     * Shared by both max-duration fields in the same way, and it also skips empty text.
     */
    private TextWatcher imgSeqMaxDurWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            String val = s.toString();
            if (val.length() > 0) {
                ConfigStore.setValueSilently("video_img_seq_max_dur", val);
            }
        }
    };

    /**
     * Each adapter gets its own copy of the labels, so changing one spinner's list never affects
     * the other.
     */
    private void setupInternalSpinners() {
        // Remplissage de la liste des identifiants de caméra du téléphone
        internalFrontAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<>(internalCamLabels));
        internalFrontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        internalFrontCamSpinner.setPrompt(getString(R.string.video_camera_avant));
        internalFrontCamSpinner.setAdapter(internalFrontAdapter);
        internalFrontCamSpinner.setSelection(internalFrontIndex);

        internalRearAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<>(internalCamLabels));
        internalRearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        internalRearCamSpinner.setPrompt(getString(R.string.video_camera_arriere));
        internalRearCamSpinner.setAdapter(internalRearAdapter);
        internalRearCamSpinner.setSelection(internalRearIndex);

        // The internal and V4L2 spinners write the same video_front_cam_id and video_rear_cam_id
        // keys. Which meaning applies depends on the chosen source.
        internalFrontCamSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ConfigStore.setValueSilently("video_front_cam_id", internalCamIds[i]);

                // Assure l'unicité des deux caméras
                if (internalRearCamSpinner.getSelectedItemPosition() == i) {
                    internalRearCamSpinner.setSelection(0);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        internalRearCamSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ConfigStore.setValueSilently("video_rear_cam_id", internalCamIds[i]);

                // Assure l'unicité des deux caméras
                if (internalFrontCamSpinner.getSelectedItemPosition() == i) {
                    internalFrontCamSpinner.setSelection(0);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // The start text is filled in before the watcher is attached, so loading it doesn't write
        // the value back.
        internalImgSeqIntervalEdit.setText(ConfigStore.getString("video_img_seq_int", ""));
        internalImgSeqIntervalEdit.addTextChangedListener(imgSeqIntervalWatcher);

        internalImgSeqMaxDurationEdit.setText(ConfigStore.getString("video_img_seq_max_dur", ""));
        internalImgSeqMaxDurationEdit.addTextChangedListener(imgSeqMaxDurWatcher);
    }

    /**
     * Same pattern as setupInternalSpinners for the V4L2 camera list, plus a dashcam duration
     * field and a resolution spinner.
     */
    private void setupV4l2Spinners() {
        v4l2FrontAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<>(v4l2CamLabels));
        v4l2FrontAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        v4l2FrontCamSpinner.setPrompt(getString(R.string.video_camera_avant));
        v4l2FrontCamSpinner.setAdapter(v4l2FrontAdapter);
        v4l2FrontCamSpinner.setSelection(v4l2FrontIndex);

        v4l2RearAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<>(v4l2CamLabels));
        v4l2RearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        v4l2RearCamSpinner.setPrompt(getString(R.string.video_camera_arriere));
        v4l2RearCamSpinner.setAdapter(v4l2RearAdapter);
        v4l2RearCamSpinner.setSelection(v4l2RearIndex);

        v4l2FrontCamSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ConfigStore.setValueSilently("video_front_cam_id", v4l2CamIds[i]);

                // Assure l'unicité des deux caméras
                if (v4l2RearCamSpinner.getSelectedItemPosition() == i) {
                    v4l2RearCamSpinner.setSelection(0);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        v4l2RearCamSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ConfigStore.setValueSilently("video_rear_cam_id", v4l2CamIds[i]);

                // Assure l'unicité des deux caméras
                if (v4l2FrontCamSpinner.getSelectedItemPosition() == i) {
                    v4l2FrontCamSpinner.setSelection(0);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        // Reads the field itself rather than s, which holds the same text. Empty text is skipped,
        // so the last saved duration is kept.
        TextWatcher dashcamWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String val = v4l2DashcamDurationEdit.getText().toString();
                if (val.length() > 0) {
                    ConfigStore.setValueSilently("video_dashcam_dur", val);
                }
            }
        };
        v4l2DashcamDurationEdit.setText(ConfigStore.getString("video_dashcam_dur", ""));
        v4l2DashcamDurationEdit.addTextChangedListener(dashcamWatcher);

        v4l2ImgSeqIntervalEdit.setText(ConfigStore.getString("video_img_seq_int", ""));
        v4l2ImgSeqIntervalEdit.addTextChangedListener(imgSeqIntervalWatcher);

        v4l2ImgSeqMaxDurationEdit.setText(ConfigStore.getString("video_img_seq_max_dur", ""));
        v4l2ImgSeqMaxDurationEdit.addTextChangedListener(imgSeqMaxDurWatcher);

        // The stored value is a position in the list below, so the order of entries is part of the
        // saved setting. With the default of 0, the spinner opens on 640x360 at 20 fps.
        int videoConfigId = ConfigStore.getInt("video_config_id", 0);

        Resolution[] list = new Resolution[] {
                new Resolution(640, 360, 20),
                new Resolution(640, 480, 20),
                new Resolution(800, 600, 15),
                new Resolution(800, 448, 15),
                new Resolution(960, 544, 15),
                new Resolution(1280, 720, 15),
        };

        final ResolutionAdapter resolutionAdapter = new ResolutionAdapter(this, list);

        v4l2VideoConfigSpinner.setPrompt(getString(R.string.video_conf_prompt));
        v4l2VideoConfigSpinner.setAdapter(resolutionAdapter);
        v4l2VideoConfigSpinner.setSelection(videoConfigId);
        // Saves the position and the chosen resolution's size and frame rate together. For
        // example, picking position 5 stores "5", "1280", "720" and "15".
        v4l2VideoConfigSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Resolution res = resolutionAdapter.getItem(i);
                ConfigStore.setValueSilently("video_config_id", "" + i);
                ConfigStore.setValueSilently("video_width", "" + res.width);
                ConfigStore.setValueSilently("video_height", "" + res.height);
                ConfigStore.setValueSilently("video_fps", "" + res.fps);
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    /**
     * Sets up the source spinner and the options shared by all sources: picture cleaning, sync
     * timer, IP sending and KMZ generation.
     */
    private void setupControls() {
        String[] items = new String[] {
                getString(R.string.video_source_type_interne),
                "USB",
                getString(R.string.video_source_type_externe)
        };

        int captureMode = VAct_Photos.getCaptureMode(this);
        int currentItem;

        // Maps the capture mode to a spinner position: mode 0 → 0 (internal), mode 3 → 1 (USB),
        // and any other mode → 2 (external).
        switch (captureMode) {
            case 0:
                currentItem = 0;
                break;
            case 3:
                currentItem = 1;
                break;
            default:
                currentItem = 2;
                break;
        }

        sourceSpinner.setPrompt(getString(R.string.video_source));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sourceSpinner.setAdapter(adapter);
        sourceSpinner.setSelection(currentItem);

        // Does the reverse of the mapping above when storing activite_id: position 0 → 0, 1 → 3, 2
        // → 1. Mode 1 therefore round-trips through position 2, while any other unmapped mode is
        // saved as 1 once its entry is selected.
        sourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int sourceId;
                switch (i) {
                    case 0:
                        // The camera list is reloaded on each selection, so it reflects the
                        // devices present at that moment.
                        loadInternalCameras();
                        setupInternalSpinners();
                        internalConfView.setVisibility(View.VISIBLE);
                        v4l2ConfView.setVisibility(View.GONE);
                        sourceId = 0;
                        break;
                    case 1:
                        loadV4l2Cameras();
                        setupV4l2Spinners();
                        internalConfView.setVisibility(View.GONE);
                        v4l2ConfView.setVisibility(View.VISIBLE);
                        sourceId = 3;
                        break;
                    // The external source has no settings panel, so both panels are hidden.
                    default:
                        internalConfView.setVisibility(View.GONE);
                        v4l2ConfView.setVisibility(View.GONE);
                        sourceId = 1;
                }
                ConfigStore.setValueSilently("activite_id", "" + sourceId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        cleanPicturesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CameraKing_V4L2.cleanPictures();
                // The toast uses the parent activity as its context.
                Toast.makeText(getParent(), "Dossier photos nettoyé", Toast.LENGTH_SHORT).show();
            }
        });

        // Empty text is not stored, so the last saved timer value stays until a non-empty value is
        // typed. The field starts at "0" when nothing is saved.
        TextWatcher friendWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String val = timerSyncEdit.getText().toString();
                if (val.length() > 0) {
                    ConfigStore.setValueSilently("video_timer_synchro_file", val);
                }
            }
        };
        timerSyncEdit.setText(ConfigStore.getString("video_timer_synchro_file", "0"));
        timerSyncEdit.addTextChangedListener(friendWatcher);

        // Both checkboxes start checked when nothing is saved. Each change is stored as the word
        // CommonUtils.booleanToFrenchWord returns for the state.
        sendIpCheckBox.setChecked(ConfigStore.getBoolean("video_envoi_ip", true));
        sendIpCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ConfigStore.setBooleanValue("video_envoi_ip", CommonUtils.booleanToFrenchWord(b), true);
            }
        });

        generateKmzCheckBox.setChecked(ConfigStore.getBoolean("video_generate_kmz", true));
        generateKmzCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                ConfigStore.setBooleanValue("video_generate_kmz", CommonUtils.booleanToFrenchWord(b), true);
            }
        });
    }

    /**
     * Builds the V4L2 camera list from the ids CameraKing_V4L2 reports. Unlike the internal list,
     * both labels and stored values use the real device ids. For example, ids [0, 2] with a stored
     * rear id of 2 give "-1", "0", "2" and v4l2RearIndex 2.
     */
    private void loadV4l2Cameras() {
        int[] tmpCamIds = CameraKing_V4L2.listCameras();
        int frontId = ConfigStore.getInt("video_front_cam_id", -1);
        int rearId = ConfigStore.getInt("video_rear_cam_id", -1);

        // Filtrage des caméras sur Asteroid Smart
        if (AppConfig.isParrotAsteroidSmart()) {
            List<Integer> intKeptCams = new ArrayList<>();
            for (int tmpCamId : tmpCamIds) {
                if ((tmpCamId < 3) || (tmpCamId > 8)) {
                    intKeptCams.add(tmpCamId);
                }
            }
            final int n = intKeptCams.size();
            tmpCamIds = new int[n];
            for (int idx = 0; idx < n; idx++) {
                tmpCamIds[idx] = intKeptCams.get(idx);
            }
        }
        v4l2CamIds = new String[tmpCamIds.length + 1];
        v4l2CamLabels = new ArrayList<>(tmpCamIds.length + 1);

        v4l2CamIds[0] = "-1";
        v4l2CamLabels.add(0, getString(R.string.video_desactive));

        for (int i = 1; i <= tmpCamIds.length; i++) {
            v4l2CamIds[i] = "" + tmpCamIds[i - 1];
            v4l2CamLabels.add(i, getString(R.string.video_camera_id) + tmpCamIds[i - 1]);

            if (tmpCamIds[i - 1] == frontId) {
                v4l2FrontIndex = i;
            }
            if (tmpCamIds[i - 1] == rearId) {
                v4l2RearIndex = i;
            }
        }
    }

    /**
     * One fixed capture mode: frame width and height in pixels, and frame rate.
     */
    private class Resolution {
        public final int width;
        public final int height;
        public final int fps;

        public Resolution(int width, int height, int fps) {
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }

    /**
     * Shows each Resolution as "width x height à fps fps", for example "640x360 à 20 fps". Layout
     * resource 0 is passed to the base class because both view methods are overridden and inflate
     * their own layouts.
     */
    private class ResolutionAdapter extends ArrayAdapter<Resolution> {
        private final LayoutInflater inflater;

        public ResolutionAdapter(Context context, Resolution[] objects) {
            super(context, 0, objects);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            Resolution res = this.getItem(position);
            if (convertView == null) {
                convertView = this.inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }
            ((TextView)convertView).setText(res.width + "x" + res.height + " à " + res.fps + " fps");
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Resolution res = this.getItem(position);
            if (convertView == null) {
                convertView = this.inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            ((TextView)convertView).setText(res.width + "x" + res.height + " à " + res.fps + " fps");
            return convertView;
        }
    }

    @Override
    public void releaseResources() {

    }

    @Override
    public void onEventReceived(Object source, String eventName, Map<String, Object> params) {
    }

}
