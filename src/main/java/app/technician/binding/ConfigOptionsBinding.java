/*
 * Binds a VAct_Configuration_Technicien.TechnicienSettings object to a screen of checkboxes in
 * both directions. On each rebind it copies the object's booleans into checked states and its int
 * values into view visibilities, and each checkbox's listener writes a user's tick back through
 * the matching setter. All views come from one 30-slot array resolved under the root, split
 * between the base class and two fields here. setViewModel, invalidateAll and property
 * notifications from the settings object record changes as bits in dirtyFlags. executeBindings
 * later takes those bits under a lock to choose which groups of views to refresh, and it attaches
 * the listeners only on the full rebind that the constructor requests.
 */
package app.technician.binding;

import adapters.CompoundButtonAdapter;
import android.databinding.DataBindingComponent;
import android.databinding.InverseBindingListener;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;

import configurations.VAct_Configuration_Technicien;

/**
 * Holds 28 inverse listeners, one per checkbox, and the dirty bit set. The view references and the
 * viewModel field read throughout are inherited through ConfigOptionsBindingBase.
 */
public class ConfigOptionsBinding extends ConfigOptionsBindingBase {

    /**
     * Null table passed to mapBindings as its last argument; nothing in this class ever fills it.
     */
    private static final SparseIntArray includedViewIds = null;

    /**
     * Pattern shared by all 28 listeners: on a user toggle, read the box's current state and push
     * it into the matching setter of the settings object, so the checked state flows back from
     * view to model.
     */
    private InverseBindingListener firstToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = apksTechnicienCheckBox.isChecked();
            // The field is read when the toggle happens, not when the listener is attached, so
            // after setViewModel swaps the object the same listener writes to the new one without
            // being reinstalled.
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            // With no settings object bound the tick is dropped; the box keeps its new state on
            // screen until a 0x1 or 0x4 pass resets it to the default false.
            if (settings != null) {
                settings.setApksTechnicien(checked);
            }
        }
    };
    private InverseBindingListener secondToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = accesMaintenanceCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setAccesMaintenance(checked);
            }
        }
    };
    private InverseBindingListener thirdToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = accesMaintenanceBddCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setAccesMaintenanceBdd(checked);
            }
        }
    };
    private InverseBindingListener fourthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = accesMaintenanceCartoCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setAccesMaintenanceCarto(checked);
            }
        }
    };
    private InverseBindingListener fifthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = accesMaintenanceConnexionCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setAccesMaintenanceConnexion(checked);
            }
        }
    };
    private InverseBindingListener sixthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = accesMaintenanceGpsCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setAccesMaintenanceGps(checked);
            }
        }
    };
    private InverseBindingListener seventhToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = accesMaintenanceImagesCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setAccesMaintenanceImages(checked);
            }
        }
    };
    private InverseBindingListener eighthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = accesMaintenanceIoCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setAccesMaintenanceIo(checked);
            }
        }
    };
    private InverseBindingListener ninthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = accesMobiliteCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setAccesMobilite(checked);
            }
        }
    };
    private InverseBindingListener tenthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = accesMaintenanceObdCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setAccesMaintenanceObd(checked);
            }
        }
    };
    private InverseBindingListener eleventhToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = accesMaintenancePkCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setAccesMaintenancePk(checked);
            }
        }
    };
    private InverseBindingListener twelfthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = accesRadioSecondaireCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setAccesRadioSecondaire(checked);
            }
        }
    };
    private InverseBindingListener thirteenthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = accesMaintenanceTracesCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setAccesMaintenanceTraces(checked);
            }
        }
    };
    private InverseBindingListener fourteenthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = canStopWithoutPwdCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setCanStopWithoutPwd(checked);
            }
        }
    };
    private InverseBindingListener fifteenthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = canStopSystemCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setCanStopSystem(checked);
            }
        }
    };
    private InverseBindingListener sixteenthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = bipChgtSensCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setBipChgtSens(checked);
            }
        }
    };
    private InverseBindingListener seventeenthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = bipChgtVoieCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setBipChgtVoie(checked);
            }
        }
    };
    private InverseBindingListener eighteenthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = canDesactiveGpsCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setCanDesactiveGps(checked);
            }
        }
    };
    private InverseBindingListener nineteenthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = fullLogCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setFullLog(checked);
            }
        }
    };
    private InverseBindingListener twentiethToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = logKmlCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setLogKml(checked);
            }
        }
    };
    private InverseBindingListener twentyFirstToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = logSatellitesCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setLogSatellites(checked);
            }
        }
    };
    private InverseBindingListener twentySecondToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = skipMdpTechniqueCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setSkipMdpTechnique(checked);
            }
        }
    };
    private InverseBindingListener twentyThirdToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = resetBtCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setResetBt(checked);
            }
        }
    };
    private InverseBindingListener twentyFourthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = stayOnTopCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setStayOnTop(checked);
            }
        }
    };
    private InverseBindingListener twentyFifthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = torlaniaSearchPositionCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setTorlaniaSearchPosition(checked);
            }
        }
    };
    private InverseBindingListener twentySixthToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = startOnBootCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setStartOnBoot(checked);
            }
        }
    };
    private InverseBindingListener twentySeventhToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean checked = accesMaintenanceGeolocCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setAccesMaintenanceGeoloc(checked);
            }
        }
    };
    /**
     * Differs only in its target: the footer box (slot 29, held in this class) feeds
     * setWidgetWakelock, and on rebind is filled from getWidgetWakelock and
     * getWidgetWakelockIndex.
     */
    private InverseBindingListener footerToggleListener = new InverseBindingListener() {
        @Override
        public void onChange() {
            boolean footerCheckBoxB = footerCheckBox.isChecked();
            VAct_Configuration_Technicien.TechnicienSettings settings = viewModel;
            if (settings != null) {
                settings.setWidgetWakelock(footerCheckBoxB);
            }
        }
    };

    /**
     * Slot 0 of the binding array; nothing in executeBindings touches it, and only its tag is
     * reset in the constructor.
     */
    private final ScrollView scrollView;
    /**
     * Slot 29, the last of the 30; unlike the other 27 checkboxes it is held here rather than
     * passed to the base constructor.
     */
    private final CheckBox footerCheckBox;
    // 0x1: view model or its properties changed, 0x2: property 2 changed, 0x4: full rebind
    private long dirtyFlags = -1;

    /**
     * Resolves exactly 30 views (slots 0 to 29) under root and hands the array to the private
     * constructor; the count must be the highest slot index read there plus one.
     */
    public ConfigOptionsBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 30, null, includedViewIds));
    }

    private ConfigOptionsBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observable fields this binding tracks, matching the single
        // registration slot 0 used by setViewModel and checked in onFieldChange. The 28 views
        // after it are positional: their order, not their slot numbers, decides which base field
        // each lands in, so reordering either side cross-wires checkboxes, listeners and settings.
        super(bindingComponent, root, 1,
                (android.widget.CheckBox) bindings[4],
                (android.widget.CheckBox) bindings[14],
                (android.widget.CheckBox) bindings[18],
                (android.widget.CheckBox) bindings[24],
                (android.widget.CheckBox) bindings[17],
                (android.widget.CheckBox) bindings[20],
                (android.widget.CheckBox) bindings[22],
                (android.widget.CheckBox) bindings[25],
                (android.widget.CheckBox) bindings[27],
                (android.widget.CheckBox) bindings[23],
                (android.widget.CheckBox) bindings[21],
                (android.widget.CheckBox) bindings[26],
                (android.widget.CheckBox) bindings[16],
                (android.widget.CheckBox) bindings[11],
                (android.widget.CheckBox) bindings[10],
                (android.widget.CheckBox) bindings[5],
                (android.widget.CheckBox) bindings[6],
                (android.widget.CheckBox) bindings[9],
                (android.widget.CheckBox) bindings[12],
                (android.widget.CheckBox) bindings[7],
                (android.widget.CheckBox) bindings[8],
                (android.widget.CheckBox) bindings[1],
                (android.widget.CheckBox) bindings[3],
                (android.widget.CheckBox) bindings[13],
                (android.widget.CheckBox) bindings[28],
                (android.widget.LinearLayout) bindings[15],
                (android.widget.CheckBox) bindings[2],
                (android.widget.CheckBox) bindings[19]
        );
        // Every mapped view, including those stored by the base constructor, has its tag reset
        // here, after mapBindings has already produced the array.
        this.apksTechnicienCheckBox.setTag(null);
        this.accesMaintenanceCheckBox.setTag(null);
        this.accesMaintenanceBddCheckBox.setTag(null);
        this.accesMaintenanceCartoCheckBox.setTag(null);
        this.accesMaintenanceConnexionCheckBox.setTag(null);
        this.accesMaintenanceGpsCheckBox.setTag(null);
        this.accesMaintenanceImagesCheckBox.setTag(null);
        this.accesMaintenanceIoCheckBox.setTag(null);
        this.accesMobiliteCheckBox.setTag(null);
        this.accesMaintenanceObdCheckBox.setTag(null);
        this.accesMaintenancePkCheckBox.setTag(null);
        this.accesRadioSecondaireCheckBox.setTag(null);
        this.accesMaintenanceTracesCheckBox.setTag(null);
        this.canStopWithoutPwdCheckBox.setTag(null);
        this.canStopSystemCheckBox.setTag(null);
        this.bipChgtSensCheckBox.setTag(null);
        this.bipChgtVoieCheckBox.setTag(null);
        this.canDesactiveGpsCheckBox.setTag(null);
        this.fullLogCheckBox.setTag(null);
        this.logKmlCheckBox.setTag(null);
        this.logSatellitesCheckBox.setTag(null);
        this.skipMdpTechniqueCheckBox.setTag(null);
        this.resetBtCheckBox.setTag(null);
        this.stayOnTopCheckBox.setTag(null);
        this.torlaniaSearchPositionCheckBox.setTag(null);
        // The only non-checkbox from the base: a LinearLayout from slot 15 whose visibility alone
        // is bound, in the last block of executeBindings.
        this.maintenanceLayout.setTag(null);
        this.startOnBootCheckBox.setTag(null);
        this.accesMaintenanceGeolocCheckBox.setTag(null);
        this.scrollView = (android.widget.ScrollView) bindings[0];
        this.scrollView.setTag(null);
        this.footerCheckBox = (android.widget.CheckBox) bindings[29];
        this.footerCheckBox.setTag(null);
        // setRootTag attaches this binding to root so it can be found again from the view.
        setRootTag(root);
        // Replaces the initial all-ones flags with just 0x4; since 0x4 lies inside both the 0x5
        // and 0x7 masks, the first executeBindings reads every value, sets every box and installs
        // every listener.
        invalidateAll();
    }

    /**
     * Called when an observed object reports a change. fieldId is the registration slot, and only
     * slot 0 (the settings object registered by setViewModel) exists, so any other slot reports no
     * change; fieldId_ is the property id handed to markDirty.
     */
    @Override
    protected boolean onFieldChange(int fieldId, Object object, int fieldId_) {
        if (fieldId != 0) {
            return false;
        }
        // The cast holds because slot 0 is only ever registered with a TechnicienSettings, in
        // setViewModel.
        return markDirty((VAct_Configuration_Technicien.TechnicienSettings) object, fieldId_);
    }

    /**
     * Maps a property id of the settings object to a dirty bit and returns whether a rebind is
     * needed. Example: id 2 sets 0x2 and returns true, so the next pass updates only the
     * maintenance layout's visibility; id 5 returns false and nothing is scheduled.
     */
    private boolean markDirty(VAct_Configuration_Technicien.TechnicienSettings viewModel, int fieldId) {
        // Id 0 is handled like a change to the whole object: it sets 0x1, the same bit
        // setViewModel sets, which refreshes every checkbox and visibility.
        if (fieldId == 0) {
            // The lock guards dirtyFlags against the snapshot-and-clear in executeBindings running
            // at the same time.
            synchronized (this) {
                dirtyFlags |= 0x1L;
            }
            // A true result tells the caller that a rebind is needed.
            return true;
        } else if (fieldId == 2) {
            synchronized (this) {
                dirtyFlags |= 0x2L;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Swaps the bound settings object. It re-registers slot 0 first so change notifications follow
     * the new object, then stores it, marks 0x1, notifies observers of this binding and schedules
     * a pass.
     */
    @Override
    public void setViewModel(VAct_Configuration_Technicien.TechnicienSettings vm) {
        // Passing null removes the observer from the previous object; the next pass then leaves
        // every box unchecked and every bound visibility at 0.
        updateRegistration(0, vm);
        this.viewModel = vm;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        // Notifies observers of this binding itself, under property id 1, that the bound object
        // changed.
        notifyPropertyChanged(1);
        // Only 0x1 is set, so this pass does not re-attach listeners; they already read viewModel
        // at toggle time.
        super.requestRebind();
    }

    /**
     * Assigns rather than ORs: any pending 0x1 or 0x2 is replaced by 0x4. The result is the same
     * because 0x4 selects every block that either of them would.
     */
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x4L;
        }
        requestRebind();
    }

    /**
     * True while any bit is set, including the initial -1 before the constructor's invalidateAll.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * Applies pending changes in three groups keyed by the bits. Checkbox values and visibilities
     * are set on 0x1 or 0x4, listeners are installed on 0x4, and the maintenance layout's
     * visibility is set on any bit.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Takes and clears the flags in one locked step, so a change marked while the views are
        // being updated sets a fresh bit and triggers another pass instead of being wiped.
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Defaults kept when the settings object is null: on a 0x1 or 0x4 pass every box becomes
        // unchecked and every bound visibility 0, which is View.VISIBLE.
        boolean accesMaintenance = false;
        boolean accesMaintenanceBdd = false;
        boolean accesMaintenanceCarto = false;
        boolean accesMaintenanceConnexion = false;
        boolean accesMaintenanceGeoloc = false;
        boolean accesMaintenanceGps = false;
        boolean accesMaintenanceImages = false;
        boolean accesMaintenanceIo = false;
        int accesMaintenanceIndex = 0;
        boolean accesMaintenanceObd = false;
        boolean accesMaintenancePk = false;
        boolean accesMaintenanceTraces = false;
        boolean accesMobilite = false;
        boolean apksTechnicien = false;
        int apksTechnicienIndex = 0;
        boolean accesRadioSecondaire = false;
        boolean bipChgtSens = false;
        int bipChgtSensIndex = 0;
        boolean bipChgtVoie = false;
        int bipChgtVoieIndex = 0;
        boolean canDesactiveGps = false;
        boolean canStopWithoutPwd = false;
        int canStopWithoutPwdIndex = 0;
        boolean canStopSystem = false;
        int canStopSystemIndex = 0;
        boolean footerCheckBoxB = false;
        int footerCheckBoxIndex = 0;
        boolean fullLog = false;
        int fullLogIndex = 0;
        int hiddenVisibility = 0;
        boolean logKml = false;
        int logKmlIndex = 0;
        boolean logSatellites = false;
        int logSatellitesIndex = 0;
        int maintenanceVisibility = 0;
        boolean resetBt = false;
        int resetBtIndex = 0;
        boolean skipMdpTechnique = false;
        int skipMdpTechniqueIndex = 0;
        boolean startOnBoot = false;
        int startOnBootIndex = 0;
        boolean stayOnTop = false;
        int stayOnTopIndex = 0;
        boolean torlaniaSearchPosition = false;
        int torlaniaSearchPositionIndex = 0;

        // Local copy so every read in this pass sees the same object even if setViewModel runs
        // meanwhile.
        VAct_Configuration_Technicien.TechnicienSettings viewModel = this.viewModel;


        // Example: flags 0x2 enter here but fail the 0x5 test below, so only
        // getMaintenanceVisibility is read; flags 0x1 or 0x4 read everything.
        if ((dirtyFlags & 0x7L) != 0) {
            if ((dirtyFlags & 0x5L) != 0) {
                // A null object skips every getter, leaving the defaults declared above.
                if (viewModel != null) {
                    accesMaintenance = viewModel.getAccesMaintenance();
                    accesMaintenanceBdd = viewModel.getAccesMaintenanceBdd();
                    accesMaintenanceCarto = viewModel.getAccesMaintenanceCarto();
                    accesMaintenanceConnexion = viewModel.getAccesMaintenanceConnexion();
                    accesMaintenanceGeoloc = viewModel.getAccesMaintenanceGeoloc();
                    accesMaintenanceGps = viewModel.getAccesMaintenanceGps();
                    accesMaintenanceImages = viewModel.getAccesMaintenanceImages();
                    accesMaintenanceIo = viewModel.getAccesMaintenanceIo();
                    // Each ...Index value is later passed to setVisibility, so this code uses them
                    // as visibility codes.
                    accesMaintenanceIndex = viewModel.getAccesMaintenanceIndex();
                    accesMaintenanceObd = viewModel.getAccesMaintenanceObd();
                    accesMaintenancePk = viewModel.getAccesMaintenancePk();
                    accesMaintenanceTraces = viewModel.getAccesMaintenanceTraces();
                    accesMobilite = viewModel.getAccesMobilite();
                    apksTechnicien = viewModel.getApksTechnicien();
                    apksTechnicienIndex = viewModel.getApksTechnicienIndex();
                    accesRadioSecondaire = viewModel.getAccesRadioSecondaire();
                    bipChgtSens = viewModel.getBipChgtSens();
                    bipChgtSensIndex = viewModel.getBipChgtSensIndex();
                    bipChgtVoie = viewModel.getBipChgtVoie();
                    bipChgtVoieIndex = viewModel.getBipChgtVoieIndex();
                    canDesactiveGps = viewModel.getCanDesactiveGps();
                    canStopWithoutPwd = viewModel.getCanStopWithoutPwd();
                    canStopWithoutPwdIndex = viewModel.getCanStopWithoutPwdIndex();
                    canStopSystem = viewModel.getCanStopSystem();
                    canStopSystemIndex = viewModel.getCanStopSystemIndex();
                    footerCheckBoxB = viewModel.getWidgetWakelock();
                    footerCheckBoxIndex = viewModel.getWidgetWakelockIndex();
                    fullLog = viewModel.getFullLog();
                    fullLogIndex = viewModel.getFullLogIndex();
                    // Used only for canDesactiveGpsCheckBox; no Index value of that box's own is
                    // read.
                    hiddenVisibility = viewModel.getHiddenVisibility();
                    logKml = viewModel.getLogKml();
                    logKmlIndex = viewModel.getLogKmlIndex();
                    logSatellites = viewModel.getLogSatellites();
                    logSatellitesIndex = viewModel.getLogSatellitesIndex();
                    resetBt = viewModel.getResetBt();
                    resetBtIndex = viewModel.getResetBtIndex();
                    skipMdpTechnique = viewModel.getSkipMdpTechnique();
                    skipMdpTechniqueIndex = viewModel.getSkipMdpTechniqueIndex();
                    startOnBoot = viewModel.getStartOnBoot();
                    startOnBootIndex = viewModel.getStartOnBootIndex();
                    stayOnTop = viewModel.getStayOnTop();
                    stayOnTopIndex = viewModel.getStayOnTopIndex();
                    torlaniaSearchPosition = viewModel.getTorlaniaSearchPosition();
                    torlaniaSearchPositionIndex = viewModel.getTorlaniaSearchPositionIndex();
                }
            }
            // Read on every pass with any bit set, outside the 0x5 test, because bit 0x2 exists to
            // refresh just this value.
            if (viewModel != null) {
                maintenanceVisibility = viewModel.getMaintenanceVisibility();
            }
        }

        // Same 0x5 mask as the reads above, so values are only applied in a pass that has read
        // them.
        if ((dirtyFlags & 0x5L) != 0) {
            // Checked state and visibility are written per box in pairs, each visibility from that
            // box's own Index getter where one exists.
            CompoundButtonAdapter.setChecked(this.apksTechnicienCheckBox, apksTechnicien);
            this.apksTechnicienCheckBox.setVisibility(apksTechnicienIndex);
            CompoundButtonAdapter.setChecked(this.accesMaintenanceCheckBox, accesMaintenance);
            this.accesMaintenanceCheckBox.setVisibility(accesMaintenanceIndex);
            // The Bdd, Carto, Connexion, Gps, Images, Io, Mobilite, Obd, Pk, RadioSecondaire,
            // Traces and Geoloc boxes get a checked state only; this code never sets their
            // visibility.
            CompoundButtonAdapter.setChecked(this.accesMaintenanceBddCheckBox, accesMaintenanceBdd);
            CompoundButtonAdapter.setChecked(this.accesMaintenanceCartoCheckBox, accesMaintenanceCarto);
            CompoundButtonAdapter.setChecked(this.accesMaintenanceConnexionCheckBox, accesMaintenanceConnexion);
            CompoundButtonAdapter.setChecked(this.accesMaintenanceGpsCheckBox, accesMaintenanceGps);
            CompoundButtonAdapter.setChecked(this.accesMaintenanceImagesCheckBox, accesMaintenanceImages);
            CompoundButtonAdapter.setChecked(this.accesMaintenanceIoCheckBox, accesMaintenanceIo);
            CompoundButtonAdapter.setChecked(this.accesMobiliteCheckBox, accesMobilite);
            CompoundButtonAdapter.setChecked(this.accesMaintenanceObdCheckBox, accesMaintenanceObd);
            CompoundButtonAdapter.setChecked(this.accesMaintenancePkCheckBox, accesMaintenancePk);
            CompoundButtonAdapter.setChecked(this.accesRadioSecondaireCheckBox, accesRadioSecondaire);
            CompoundButtonAdapter.setChecked(this.accesMaintenanceTracesCheckBox, accesMaintenanceTraces);
            CompoundButtonAdapter.setChecked(this.canStopWithoutPwdCheckBox, canStopWithoutPwd);
            this.canStopWithoutPwdCheckBox.setVisibility(canStopWithoutPwdIndex);
            CompoundButtonAdapter.setChecked(this.canStopSystemCheckBox, canStopSystem);
            this.canStopSystemCheckBox.setVisibility(canStopSystemIndex);
            CompoundButtonAdapter.setChecked(this.bipChgtSensCheckBox, bipChgtSens);
            this.bipChgtSensCheckBox.setVisibility(bipChgtSensIndex);
            CompoundButtonAdapter.setChecked(this.bipChgtVoieCheckBox, bipChgtVoie);
            this.bipChgtVoieCheckBox.setVisibility(bipChgtVoieIndex);
            CompoundButtonAdapter.setChecked(this.canDesactiveGpsCheckBox, canDesactiveGps);
            // Uses hiddenVisibility rather than a per-box Index value.
            this.canDesactiveGpsCheckBox.setVisibility(hiddenVisibility);
            CompoundButtonAdapter.setChecked(this.fullLogCheckBox, fullLog);
            this.fullLogCheckBox.setVisibility(fullLogIndex);
            CompoundButtonAdapter.setChecked(this.logKmlCheckBox, logKml);
            this.logKmlCheckBox.setVisibility(logKmlIndex);
            CompoundButtonAdapter.setChecked(this.logSatellitesCheckBox, logSatellites);
            this.logSatellitesCheckBox.setVisibility(logSatellitesIndex);
            CompoundButtonAdapter.setChecked(this.skipMdpTechniqueCheckBox, skipMdpTechnique);
            this.skipMdpTechniqueCheckBox.setVisibility(skipMdpTechniqueIndex);
            CompoundButtonAdapter.setChecked(this.resetBtCheckBox, resetBt);
            this.resetBtCheckBox.setVisibility(resetBtIndex);
            CompoundButtonAdapter.setChecked(this.stayOnTopCheckBox, stayOnTop);
            this.stayOnTopCheckBox.setVisibility(stayOnTopIndex);
            CompoundButtonAdapter.setChecked(this.torlaniaSearchPositionCheckBox, torlaniaSearchPosition);
            this.torlaniaSearchPositionCheckBox.setVisibility(torlaniaSearchPositionIndex);
            CompoundButtonAdapter.setChecked(this.startOnBootCheckBox, startOnBoot);
            this.startOnBootCheckBox.setVisibility(startOnBootIndex);
            CompoundButtonAdapter.setChecked(this.accesMaintenanceGeolocCheckBox, accesMaintenanceGeoloc);
            // The footer box reflects getWidgetWakelock and getWidgetWakelockIndex.
            CompoundButtonAdapter.setChecked(this.footerCheckBox, footerCheckBoxB);
            this.footerCheckBox.setVisibility(footerCheckBoxIndex);
        }
        // Listeners are attached only on a full rebind, that is from the constructor or
        // invalidateAll; setViewModel alone never reaches this block.
        if ((dirtyFlags & 0x4L) != 0) {
            // Each box gets the inverse listener declared for it; the box named here and the box
            // read inside that listener must be the same checkbox, or ticks land in the wrong
            // setting.
            CompoundButtonAdapter.setListeners(this.apksTechnicienCheckBox, null, firstToggleListener);
            CompoundButtonAdapter.setListeners(this.accesMaintenanceCheckBox, null, secondToggleListener);
            CompoundButtonAdapter.setListeners(this.accesMaintenanceBddCheckBox, null, thirdToggleListener);
            CompoundButtonAdapter.setListeners(this.accesMaintenanceCartoCheckBox, null, fourthToggleListener);
            CompoundButtonAdapter.setListeners(this.accesMaintenanceConnexionCheckBox, null, fifthToggleListener);
            CompoundButtonAdapter.setListeners(this.accesMaintenanceGpsCheckBox, null, sixthToggleListener);
            CompoundButtonAdapter.setListeners(this.accesMaintenanceImagesCheckBox, null, seventhToggleListener);
            CompoundButtonAdapter.setListeners(this.accesMaintenanceIoCheckBox, null, eighthToggleListener);
            CompoundButtonAdapter.setListeners(this.accesMobiliteCheckBox, null, ninthToggleListener);
            CompoundButtonAdapter.setListeners(this.accesMaintenanceObdCheckBox, null, tenthToggleListener);
            CompoundButtonAdapter.setListeners(this.accesMaintenancePkCheckBox, null, eleventhToggleListener);
            CompoundButtonAdapter.setListeners(this.accesRadioSecondaireCheckBox, null, twelfthToggleListener);
            CompoundButtonAdapter.setListeners(this.accesMaintenanceTracesCheckBox, null, thirteenthToggleListener);
            CompoundButtonAdapter.setListeners(this.canStopWithoutPwdCheckBox, null, fourteenthToggleListener);
            CompoundButtonAdapter.setListeners(this.canStopSystemCheckBox, null, fifteenthToggleListener);
            CompoundButtonAdapter.setListeners(this.bipChgtSensCheckBox, null, sixteenthToggleListener);
            CompoundButtonAdapter.setListeners(this.bipChgtVoieCheckBox, null, seventeenthToggleListener);
            CompoundButtonAdapter.setListeners(this.canDesactiveGpsCheckBox, null, eighteenthToggleListener);
            CompoundButtonAdapter.setListeners(this.fullLogCheckBox, null, nineteenthToggleListener);
            CompoundButtonAdapter.setListeners(this.logKmlCheckBox, null, twentiethToggleListener);
            CompoundButtonAdapter.setListeners(this.logSatellitesCheckBox, null, twentyFirstToggleListener);
            CompoundButtonAdapter.setListeners(this.skipMdpTechniqueCheckBox, null, twentySecondToggleListener);
            CompoundButtonAdapter.setListeners(this.resetBtCheckBox, null, twentyThirdToggleListener);
            CompoundButtonAdapter.setListeners(this.stayOnTopCheckBox, null, twentyFourthToggleListener);
            CompoundButtonAdapter.setListeners(this.torlaniaSearchPositionCheckBox, null, twentyFifthToggleListener);
            CompoundButtonAdapter.setListeners(this.startOnBootCheckBox, null, twentySixthToggleListener);
            CompoundButtonAdapter.setListeners(this.accesMaintenanceGeolocCheckBox, null, twentySeventhToggleListener);
            CompoundButtonAdapter.setListeners(this.footerCheckBox, null, footerToggleListener);
        }
        // Any of the three bits lands here; in a 0x2-only pass this is the only view touched. With
        // a null settings object the layout is set to 0, View.VISIBLE.
        if ((dirtyFlags & 0x7L) != 0) {
            this.maintenanceLayout.setVisibility(maintenanceVisibility);
        }
    }
}
