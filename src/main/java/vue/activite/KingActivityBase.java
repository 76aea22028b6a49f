/*
 * Abstract base activity that links the service's named events to the screen, and lets subclasses
 * supply the views, pager and fragments. onEventReceived routes incoming events by name to the
 * keyboard and launcher fragments, dialogs, toasts, permission requests and module launches.
 * onClientEvent turns fragment events into outgoing notifyEvent calls. Panel changes update
 * synopticBitmaps and currentPanel, then post refreshMessage to messageHandler2, which rebuilds
 * panelContainer. The expected order is onCreate (reads the module list), setupContent (config,
 * torlaniaManager, overlay permission), then onResume, which registers the listener and sends the
 * init and resume events; onPause undoes the registration and empties the container.
 */
package vue.activite;

import app.shortcut.ShortcutRow;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import fr.evvolia.king.R;

import photo.incrust.CallListAdapter;

import app.config.AppConfig;

import app.call.TextWrapper;
import app.call.TimedAlertDialog;

import directory.Contact;
import directory.Folder;

import framework.affichage.desktop.EventLinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import app.log.LogListener;

import app.cache2.GlobalLogger;

import lantanix.VAct_Photos;

import bravatro.VAct_Registre_Patrouille;

import quarolix.VAct_Carto;

import melnevel.VAct_MainCourante;

import dalvitec.VAct_Temperature;

import evbetix.VAct_Zad;

import services.ServiceLocator;

import zennodor.ui.ModuleTilesFragment;
import zennodor.ui.ZennodorFragment;

import app.config3.ConfigStore;

import app.shortcut.ActionShortcut;

import app.torlania.DocumentationDownloadTask;
import app.torlania.ItemAdapter;
import app.torlania.TorlaniaAutoController;

import app.telephony.CallObject;
import app.telephony.Timeline;

import temperature.TemperatureCalculator;
import temperature.TemperatureData;

import app.tracker.GeolocData;

import vue.activite.fragments.VFrag_Keyboard_Dialpad;
import vue.activite.fragments.VFrag_Keyboard_Jalnevia;
import vue.activite.fragments.VFrag_Panel_Geoloc;

/**
 * Activité de base pour l'application Torlania.
 *
 */
public abstract class KingActivityBase extends ServiceActivity {

    /**
     * Controleur du torlania automatique.
     */
    protected TorlaniaAutoController torlaniaManager;
    // Surface d'affichage du torlania
    protected LinearLayout panelContainer;
    // Surface d'affichage du zennodor
    protected ZennodorFragment topometer;
    // Surface d'affichage du clavier de jalnevia
    protected LinearLayout jalneviaContainer;
    /**
     * Receives volume, folder, group, call, radio and klaxon updates from onEventReceived; every
     * use is null-checked, so such events arriving before a subclass assigns it are dropped.
     * showZennodor hides it and onBackPressed shows it again.
     */
    protected VFrag_Keyboard_Jalnevia jalneviaKeyboard;
    // Surface d'affichage du panneau de geolocalisation
    protected VFrag_Panel_Geoloc geolocFragment;
    // Surface d'affichage des pages du clavier et du launcher
    protected ViewPager viewPager;
    protected PagerAdapter pagerAdapter;
    protected int pageIndex;
    // Dialogue affichant la liste des synoptiques et des docs
    private AlertDialog synListDialog;
    // Dialogue affichant les appels absences enregistrés
    private AlertDialog absenceDialog;
    /**
     * Auto-close timer for the missed-call dialog; each new list cancels the previous timer before
     * scheduling its own, and closeAbsenceList cancels it on a manual close.
     */
    private Timer hideTimer;
    // Surface pour l'affichage des types de vues (page 1 & 2)
    protected BottomNavigationView bottomNavigation;
    // Panneaux inférieurs ouvrants (Synoptiques)
    protected BottomSheetBehavior sheetBehavior;
    /**
     * Message code for a panel redraw in messageHandler2; the group-change message uses the
     * literal 2 instead.
     */
    private final int refreshMessage = 1;
    // Code demande à l'overlay permission
    private final int overlayRequestCode = 100;
    /**
     * Set from the "maintenance" entry of the module list; onBuildMenu uses it to decide whether
     * menu items are shown.
     */
    protected boolean maintenanceMode = false;
    /**
     * True when at least one of four module ids is present, e.g. a list holding only
     * "maincourante" sets it while leaving maintenanceMode false.
     */
    protected boolean extraModulesActive = false;
    /**
     * Set at the end of setupContent and consumed by onResume, which resets it after sending
     * EVT_ACT_KING_INIT.
     */
    protected boolean initDone = false;
    /**
     * Becomes true once keyboard shortcut rows arrive; until then every onResume sends
     * EVT_ACT_KING_INIT again.
     */
    protected boolean clavierExtrasReceived = false;
    /** Radio line of the geoloc panel; the panel shows it by default. */
    protected boolean radioVisible = true;
    /**
     * True when the stored idaff is "king_tech"; together with the next flag it makes
     * onEventReceived skip the keyboard-related radio events.
     */
    private boolean kingTechMode = false;
    /**
     * Second flag read from idaff in setupContent; unlike kingTechMode it also blocks the
     * received-SDS popup. Since idaff holds one value, at most one of the two flags is true.
     */
    private boolean escotaMode = false;
    // Liste des fragments utilises par le pager
    protected VFrag_Keyboard_Dialpad[] dialpadFragments = new VFrag_Keyboard_Dialpad[2];
    /**
     * Two slots that receive the same tile module list and are saved under fragLauncherState0 and
     * fragLauncherState1.
     */
    protected ModuleTilesFragment[] launcherFragments = new ModuleTilesFragment[2];
    /**
     * Key into synopticBitmaps for the panel that refreshSynoptic attaches; CKA_CHGT_AFFICHAGE
     * switches it between the standard and roi keys.
     */
    private String currentPanel = "panel_torlania_auto_std";
    /**
     * Key of the panel shown before the last display-mode change; refreshSynoptic deactivates that
     * panel before attaching the current one.
     */
    private String previousPanel = "";
    // Liste des sélecteurs de layout (un torlania par mode d'affichage)
    protected final Map<String, EventLinearLayout> synopticBitmaps = new HashMap<>();

    /**
     * When true, back presses take the default path and skip the sheet, keyboard-container and
     * tiles steps.
     */
    protected boolean backLocked;

    // Handler utilise pour les mises a jour de l'affichage
    protected final Handler messageHandler2 = new Handler() {
        // Override handler's default behavior
        @Override
        public void handleMessage(Message msg) {
            // Code 1 rebuilds the panel and code 2 opens the mode-change dialog from the message
            // bundle; other codes are ignored. Posting to this handler runs the view work on the
            // thread the handler was created on.
            switch (msg.what) {
                case refreshMessage:
                    // Mise a jour de la surface d'affichage du torlania
                    refreshSynoptic();
                    break;
                // Posted only by sendGroupChange; its bundle carries "groupe" (group name) and
                // "modeAuto".
                case 2:
                    Bundle m = msg.getData();
                    showModeChangeDialog(m);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Asks the user to confirm a switch of the named group to automatic or manual mode, and
     * reports the answer as EVT_ACT_KING_MOBILITE_VALIDE_CHANGE with a Boolean state.
     */
    private void showModeChangeDialog(Bundle m) {
        String groupe = m.getString("groupe");
        boolean modeAuto = m.getBoolean("modeAuto");

        String txt;
        // The message text depends on the target mode, with the group name inserted as a format
        // argument.
        if (modeAuto) {
            txt = getString(R.string.mobilite_content_msg_chgt_auto, groupe);
        } else {
            txt = getString(R.string.mobilite_content_msg_chgt_manuel, groupe);
        }

        // The countdown dialog gets 30 * 1000 = 30000 as its duration, and its three callbacks all
        // end in the same outgoing event.
        final CountdownDialog cd = new CountdownDialog(this,
                getString(R.string.mobilite_title_msg_chgt), txt,
                getString(R.string.mobilite_msg_btn_ok),
                getString(R.string.mobilite_msg_btn_cancel), 30 * 1000, new CountdownDialog.DialogCallback() {

            @Override
            public void onPositive(CountdownDialog dialog) {
                notifyEventWithArgs("EVT_ACT_KING_MOBILITE_VALIDE_CHANGE",
                        "EVT_ACT_KING_MOBILITE_VALIDE_CHANGE_PARAM_STATE", Boolean.TRUE);
            }

            @Override
            public void onNegative(CountdownDialog dialog) {
                notifyEventWithArgs("EVT_ACT_KING_MOBILITE_VALIDE_CHANGE",
                        "EVT_ACT_KING_MOBILITE_VALIDE_CHANGE_PARAM_STATE", Boolean.FALSE);
            }

            @Override
            public void onTimeout(CountdownDialog dialog) {
                // The tag holds modeAuto, so an expired dialog answers yes to a switch to
                // automatic and no to a switch to manual. The cast unboxes the Boolean stored by
                // setTag below.
                if ((boolean) dialog.getTag()) {
                    onPositive(dialog);
                } else {
                    onNegative(dialog);
                }
            }
        });
        // Preselects the positive button for a switch to automatic, which matches the answer that
        // onTimeout will give.
        cd.setPositiveSelected(modeAuto);
        // The tag must be set before show, because onTimeout reads and unboxes it.
        cd.setTag(modeAuto);
        cd.show();
    }

    /**
     * A null temperature record is ignored; the position record is passed on unchecked.
     */
    private void showTemperature(TemperatureData temperatureData, GeolocData pr) {
        // Affichage de la boite de dialogue
        if (temperatureData != null) {
            TemperatureCalculator.showDetails(getSupportFragmentManager(), temperatureData, pr);
        }
    }

    /**
     * Dismisses only a dialog that exists and is showing, so calling it twice, or from both the
     * timer and a row action, is harmless.
     */
    private void hideAbsenceDialog() {
        if (absenceDialog != null && absenceDialog.isShowing()) {
            absenceDialog.dismiss();
        }
    }

    /**
     * Cancels the pending auto-close first so the timer doesn't fire after the user has already
     * closed the list, then dismisses.
     */
    private void closeAbsenceList() {
        if (hideTimer != null) hideTimer.cancel();

        hideAbsenceDialog();
    }

    /**
     * Runs only from messageHandler2. The order matters: deactivate the previous panel, empty the
     * container, activate the current panel, detach it from any former parent, then add it.
     * Example: after a switch from the standard to the roi panel, the standard layout gets
     * setActif(false) and the roi layout gets setActif(true) and is attached. With no container,
     * nothing changes.
     */
    private void refreshSynoptic() {
        if (panelContainer != null) {
            // Desactive le torlania precedent
            EventLinearLayout elastPano = synopticBitmaps.get(previousPanel);
            // If previousPanel equals currentPanel, the same layout is deactivated here and
            // reactivated just below.
            if (elastPano != null) elastPano.setActif(false);

            // Suppression de la vue du layout conteneur
            panelContainer.removeAllViews();
            // Active le panel de torlania courant
            EventLinearLayout els = synopticBitmaps.get(currentPanel);
            // A missing key leaves the container empty, because all views were removed above.
            if (els != null) {
                els.setActif(true);

                // Vide le parent eventuel de la vue avant de la rattacher au conteneur
                LinearLayout parent = (LinearLayout) els.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }

                panelContainer.addView(els);
                panelContainer.invalidate();
            }
        }
    }

    /**
     * Shows the missed calls in a list dialog: the negative button only closes it, the positive
     * one asks the service to clear the notifications, and row actions delete or call an entry and
     * then close the list. The dialog closes itself after 10000 ms.
     */
    private void showAbsenceCalls(final List<Timeline> appelsManquesList) {
        AlertDialog.Builder build = new AlertDialog.Builder(this);
        build.setTitle(R.string.king_aff_appel_absence_title);
        final CallListAdapter adapter = new CallListAdapter(this);
        adapter.setItems(appelsManquesList);
        // No item listener, because row clicks go through the adapter's CallActionListener set
        // below.
        build.setAdapter(adapter, null);

        build.setNegativeButton(R.string.act_king_fermer, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Rien a faire
            }
        });
        build.setPositiveButton(R.string.act_king_clear_appel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Supprime les notifications
                notifyEvent("EVT_ACT_KING_CLEAR_APPEL_ABSENCE_NOTIFICATION");
            }
        });
        // Both row actions send their event first, then cancel the timer and dismiss the dialog.
        adapter.setListener(new CallListAdapter.CallActionListener() {
            @Override
            public void onDelete(Timeline timeline) {
                // Supprime l'appel de la liste
                notifyEventWithArgs("EVT_ACT_KING_REMOVE_APPEL_ABSENCE",
                        "EVT_ACT_KING_REMOVE_APPEL_ABSENCE_PARAM_APPEL", timeline);
                closeAbsenceList();
            }

            @Override
            public void onCall(Timeline timeline) {
                // Launch call
                notifyEventWithArgs("EVT_ACT_KING_LAUNCH_CALL", "EVT_ACT_KING_LAUNCH_CALL_PARAM_TYPE", "groupe",
                        "EVT_ACT_KING_LAUNCH_CALL_PARAM_NUM", timeline.getLabel());
                closeAbsenceList();
            }
        });

        // The dialog is shown before its buttons are looked up, because an AlertDialog creates its
        // button views only when it is shown.
        absenceDialog = build.create();
        absenceDialog.show();

        // Mise a jour des icones
        Button btn = ((Button) absenceDialog.findViewById(android.R.id.button1));
        Drawable img = getResources().getDrawable(R.drawable.appel_absence_delete);
        btn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        btn = ((Button) absenceDialog.findViewById(android.R.id.button2));
        img = getResources().getDrawable(R.drawable.appel_absence_exit);
        btn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);

        // Lance un timer qui fermera automatiquement la boite de dialogue
        if (hideTimer != null) hideTimer.cancel();
        hideTimer = new Timer("hideListeAppAbsenceTimer");
        // The task runs on the Timer's own thread after 10000 ms, dismisses the dialog if it is
        // still showing and clears the timer reference.
        hideTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                hideAbsenceDialog();
                hideTimer = null;
            }
        },
        /* Delai avant fermeture (en millisecondes) */
                10000);
    }

    /**
     * Packs the group name and target mode into message 2 so that showModeChangeDialog runs
     * through messageHandler2; groupe must be non-null because its name is read here.
     */
    private void sendGroupChange(Contact groupe, boolean modeAuto) {
        // Preparation du message pour le Handler
        Message m = new Message();
        m.what = 2;
        // Preparation des parametres du message
        Bundle b = new Bundle();
        b.putString("groupe", groupe.getName());
        b.putBoolean("modeAuto", modeAuto);
        m.setData(b);
        // Envoi du message
        messageHandler2.sendMessage(m);
    }

    /**
     * Affiche la boite de dialogue de selection d'un torlania
     *
     * @param adapter L'adapter avec la liste des synoptiques a afficher
     */
    private synchronized void showSynList2(final ItemAdapter adapter) {

        // Returns early while a list is already showing, so repeated SHOW_SYN_DIALOG events don't
        // stack dialogs; the method is synchronized so the check and the assignment below happen
        // together.
        if (synListDialog != null && synListDialog.isShowing()) {
            return;
        }
        TimedAlertDialog.Builder builder = new TimedAlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.act_king_torlania));
        // Closing with the button and the timeout both report ACT_KING_SYN_DIALOG_CLOSED; the
        // sender passed here is the anonymous listener, not the activity.
        builder.setNegativeButton(getResources().getString(R.string.act_king_fermer), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                torlaniaManager.onEvent(this, "ACT_KING_SYN_DIALOG_CLOSED", null);
            }
        });
        builder.setTimeoutWithListener(10, new TimedAlertDialog.OnTimeoutListener() {
            @Override
            public void onTimeout() {
                torlaniaManager.onEvent(this, "ACT_KING_SYN_DIALOG_CLOSED", null);
            }
        });

        // Ecouteur déclenché au clic sur un element
        builder.setAdapter(adapter,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A tap starts a download of the tapped item's text; a non-empty result
                        // path reports EVT_ACT_KING_SYN_DIALOG_OPEN_DOC, and an empty one reports
                        // the dialog as closed.
                        new DocumentationDownloadTask(KingActivityBase.this, new DocumentationDownloadTask.DownloadListener() {
                            @Override
                            public void onResult(String chemin) {
                                if (chemin.length() > 0) {
                                    torlaniaManager.onEvent(this, "EVT_ACT_KING_SYN_DIALOG_OPEN_DOC", null);
                                } else {
                                    torlaniaManager.onEvent(this, "ACT_KING_SYN_DIALOG_CLOSED", null);
                                }
                            }
                        }).execute(adapter.getText(which));
                    }
                }
        );

        // A failure to create or show the dialog is only logged at error level; no close event is
        // sent in that case.
        try {
            // create the dialog
            synListDialog = builder.create();
            // display the box
            synListDialog.show();
        } catch (Exception e) {
            GlobalLogger.log(LogListener.LogLevel.erreur, "VActKing::showSynList() - Impossible d'ouvrir la liste des infos");
        }
    }

    /**
     * Ouvre l'activité chargée
     *
     * @param activite Classe de l'activité à ouvrir
     */
    private void launchActivity(Class<?> activite) {
        startActivity(new Intent(this, activite));
    }

    /**
     * With the topometer fragment present, the view is shown inside this screen: in portrait the
     * panel is hidden and the sheet collapsed (state 4 is BottomSheetBehavior.STATE_COLLAPSED), in
     * landscape the pager is hidden, then jalneviaContainer is shown and the keyboard fragment
     * hidden. onBackPressed reverses these steps. Without the fragment, a separate activity opens.
     */
    private void showZennodor() {
        if (topometer != null) {
            int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (panelContainer != null)
                    panelContainer.setVisibility(View.GONE);
                if (sheetBehavior != null)
                    sheetBehavior.setState(4);

            } else {
                if (viewPager != null)
                    viewPager.setVisibility(View.GONE);
            }
            // jalneviaContainer is used without a null check, so a subclass that sets topometer
            // must also set this container.
            jalneviaContainer.setVisibility(View.VISIBLE);

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

            if (jalneviaKeyboard != null)
                fragmentTransaction.hide(jalneviaKeyboard);

            fragmentTransaction.commit();
        } else {
            startActivity(new Intent(this, VAct_Zennodor.class));
        }
    }

    @Override
    protected void onModulesReceived(ArrayList<String> modulesList) {
        // modulesList must be non-null. Example: a list holding only "maintenance" sets
        // maintenanceMode to true and extraModulesActive to false.
        maintenanceMode = modulesList.contains("maintenance");
        extraModulesActive = modulesList.contains("suivigeo") ||
                modulesList.contains("maincourante") ||
                modulesList.contains("codeevent") ||
                modulesList.contains("jalnevia");
    }

    @Override
    protected void onBuildMenu(Menu menu, MenuOptions options) {
        options.showItems = maintenanceMode;
    }

    protected void askPermissions(String[] strings, int requestCode) {
        ActivityCompat.requestPermissions(this, strings, requestCode);
    }

    /**
     * ShowKeyboard moves the pager to page 1 and ShowTiles to page 2, both with animation;
     * ConfigAccess forwards the "mdp" value through sendMessage. A null params map makes
     * ConfigAccess do nothing, and other actions are ignored.
     */
    protected void handleInternalAction(ActionShortcut.ShortcutAction action, Map<String, String> params) {
        switch (action) {
            case ShowKeyboard:
                if (viewPager != null) viewPager.setCurrentItem(1, true);
                break;
            case ShowTiles:
                if (viewPager != null) viewPager.setCurrentItem(2, true);
                break;
            case ConfigAccess:
                if (params != null) sendMessage(params.get("mdp"));
                break;
        }
    }

    @Override
    protected void setupContent() {
        // Returns before any initialisation while the store isn't ready, which leaves initDone
        // false and torlaniaManager unset.
        if (!ConfigStore.isInitialized()) return;

        // Inits
        String idaff = ConfigStore.getStoredString("idaff", "");
        kingTechMode = idaff.equals("king_tech");
        escotaMode = idaff.equals("king_escota");

        // Satellite logging needs both log_satellites set to true and GPS_TYPE equal to its
        // default 0.
        if (ConfigStore.getBoolean("log_satellites", false) && ConfigStore.getInt("GPS_TYPE", 0) == 0)
            registerGpsListener();

        // Recupere une reference sur le module de gestion du torlania
        torlaniaManager = (TorlaniaAutoController) ServiceLocator.getInstance().getModule("gestionsynoptiqueauto");
        // Demande une autorisation pour les widgets
        if (AppConfig.isAllowedName("widget")) {
            // From API 23 drawing overlays needs an explicit grant. If it is missing, the settings
            // screen opens and its result comes back through onActivityResult; otherwise the hook
            // is called at once with true.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    Intent overlayIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(overlayIntent, overlayRequestCode);
                } else // si la permission est déjà présente
                    onOverlayPermission(true);
            } else // pour les versions antérieures à l'API 23
                onOverlayPermission(true);
        }
        // Set even when the overlay settings screen was just launched, so the next onResume sends
        // EVT_ACT_KING_INIT.
        initDone = true;
    }

    /**
     * From API 23 the listener is registered only when both location permissions are granted;
     * otherwise nothing is registered. On each status change it copies the satellites, sorts them
     * by SNR in descending order and logs those used in the fix.
     */
    protected void registerGpsListener() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M ||
                (android.support.v4.content.ContextCompat.checkSelfPermission(KingActivityBase.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.content.ContextCompat.checkSelfPermission(KingActivityBase.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            locationManager.addGpsStatusListener(new GpsStatus.Listener() {
                @Override
                public void onGpsStatusChanged(int event) {
                    // Passing null makes getGpsStatus return a new status object on each call.
                    GpsStatus status = locationManager.getGpsStatus(null);
                    if (status != null) {
                        Iterable<GpsSatellite> sats = status.getSatellites();
                        Iterator<GpsSatellite> satI = sats.iterator();
                        List<GpsSatellite> satlist = new ArrayList<GpsSatellite>();
                        while (satI.hasNext())
                            satlist.add(satI.next());

                        // Tri par SNR decroissant
                        Collections.sort(satlist, new Comparator<GpsSatellite>() {
                            @Override
                            public int compare(GpsSatellite gpsSatellite1, GpsSatellite gpsSatellite2) {
                                // Reversed comparison, so the highest SNR comes first and equal
                                // SNRs keep their relative order under the stable sort.
                                if (gpsSatellite1.getSnr() > gpsSatellite2.getSnr())
                                    return -1;
                                if (gpsSatellite1.getSnr() < gpsSatellite2.getSnr())
                                    return 1;
                                return 0;
                            }
                        });

                        // Mount the display string
                        String msg = "";
                        for (GpsSatellite sat : satlist) {
                            if (sat.usedInFix())
                                msg = msg + " Sat" + sat.getPrn() + " SNR" + sat.getSnr();
                        }
                        // Logs only when at least one satellite is used in the fix; substring(1)
                        // drops the leading space. Example: PRN 5 at SNR 30.0 and PRN 12 at SNR
                        // 42.0 give "Sat12 SNR42.0 Sat5 SNR30.0", logged at info level with code
                        // 3.
                        if (msg.length() > 0)
                            GlobalLogger.logWithCode(LogListener.LogLevel.info, msg.substring(1), 3);
                    }
                }
            });
        }
    }

    protected void launchModule(String idModule) {
        // "photo" and "zennodor" are handled without a target class. Unknown ids are ignored, and
        // the id must be non-null.
        if (idModule.equals("photo"))
            openPhotos();
        else if (idModule.equals("zennodor"))
            showZennodor();
        else {
            // The remaining ids map one to one to activity classes; for example "carnetbord" opens
            // VAct_Registre_Patrouille, and an id with no match leaves cible null so nothing
            // starts.
            Class<?> cible = null;
            if (idModule.equals("cartographie"))
                cible = VAct_Carto.class;
            else if (idModule.equals("maincourante"))
                cible = VAct_MainCourante.class;
            else if (idModule.equals("cmdpanneau"))
                cible = VAct_CmdPanneau.class;
            else if (idModule.equals("temperature"))
                cible = VAct_Temperature.class;
            else if (idModule.equals("zad"))
                cible = VAct_Zad.class;
            else if (idModule.equals("carnetbord"))
                cible = VAct_Registre_Patrouille.class;
            if (cible != null) launchActivity(cible);
        }
    }

    @Override
    public void releaseResources() {
    }

    /**
     * Empty hook that subclasses can override; it receives the connection state after each
     * EVT_CKA_INFO_RADIO handled by onEventReceived.
     */
    protected void onRadioInfo(Boolean isActive) {
    }

    /**
     * Empty hook that subclasses can override; it receives the overlay grant state from
     * setupContent or onActivityResult.
     */
    protected void onOverlayPermission(boolean permission) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // On API 23 and later, the overlay request goes to the hook with the current grant state,
        // whatever the result code. Request code 1 is consumed here without reaching the
        // superclass, and all other codes are passed on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                requestCode == overlayRequestCode)
            onOverlayPermission(Settings.canDrawOverlays(this));
        else if (requestCode != 1)
            super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        // With backLocked set, the default back behaviour runs and none of the steps below apply.
        if (backLocked) {
            super.onBackPressed();
        } else {
            // Back first deals with the sheet, then closes the keyboard container and restores
            // what showZennodor hid. In widget mode it leaves the activity, and otherwise it
            // returns to the tiles page instead.
            if (sheetBehavior != null && sheetBehavior.getState() == 3) {
                // State 3 is BottomSheetBehavior.STATE_EXPANDED; an open sheet is collapsed to
                // state 4 and the press goes no further.
                sheetBehavior.setState(4);
            } else if (jalneviaContainer != null && jalneviaContainer.getVisibility() == View.VISIBLE) {
                jalneviaContainer.setVisibility(View.GONE);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                if (jalneviaKeyboard != null)
                    fragmentTransaction.show(jalneviaKeyboard);
                fragmentTransaction.commit();
                if (viewPager != null)
                    viewPager.setVisibility(View.VISIBLE);
                // The panel is made visible only if it was GONE, which covers the portrait case of
                // showZennodor.
                if (panelContainer != null && panelContainer.getVisibility() == View.GONE) {
                    panelContainer.setVisibility(View.VISIBLE);
                }
            } else if (AppConfig.isAllowedName("widget")) {
                super.onBackPressed();
            } else {
                // Without widget mode, back never leaves the activity from here; it switches the
                // pager to the tiles page.
                handleInternalAction(ActionShortcut.ShortcutAction.ShowTiles, null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recuperation du tableau des modules a partir de l'intention
        Intent intent = getIntent();
        // The "modules" extra must be present, because onModulesReceived reads the list without a
        // null check.
        onModulesReceived(intent.getStringArrayListExtra("modules"));
    }

    @Override
    protected void onPause() {
        // Unregisters so that events stop arriving while paused, and detaches the panel view; the
        // next refresh attaches it again.
        super.onPause();
        if (torlaniaManager != null) {
            torlaniaManager.removeListener(this);
        }
        if (panelContainer != null) {
            panelContainer.removeAllViews();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again, then reports the list dialog as closed so that the list is rebuilt.
        if (torlaniaManager != null) {
            torlaniaManager.addListener(this);
            // Ferme d'eventuels dialogues de liste de torlania afin de forcer la mise a jour de la liste
            torlaniaManager.onEvent(this, "ACT_KING_SYN_DIALOG_CLOSED", null);
        }
        // Sends init when setupContent has finished since the last resume, or as long as keyboard
        // extras have not arrived. Example: once setupContent has run and extras have arrived, the
        // first resume sends init and later resumes don't.
        if (initDone || !clavierExtrasReceived) {
            initDone = false;
            notifyEvent("EVT_ACT_KING_INIT");
        }
        // Prevenir le service que l'activite revient de pause
        notifyEvent("EVT_ACT_KING_RESUME");
        // Teste si la configuration existe
        if (ConfigStore.getStoredString("username", "").equals(""))
            sendMessage("mdpforcedconf");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves each non-null pager fragment under a fixed key so the manager can restore it;
        // putFragment throws IllegalStateException for a fragment the manager doesn't hold, and
        // that exception ends the remaining puts here.
        try {
            if (dialpadFragments != null) {
                if (dialpadFragments[0] != null)
                    getSupportFragmentManager().putFragment(outState, "fragKeyboardState0", dialpadFragments[0]);
                if (dialpadFragments[1] != null)
                    getSupportFragmentManager().putFragment(outState, "fragKeyboardState1", dialpadFragments[1]);
            }
            if (launcherFragments != null) {
                if (launcherFragments[0] != null)
                    getSupportFragmentManager().putFragment(outState, "fragLauncherState0", launcherFragments[0]);
                if (launcherFragments[1] != null)
                    getSupportFragmentManager().putFragment(outState, "fragLauncherState1", launcherFragments[1]);
            }

        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getStateId() {
        return "calculking";
    }

    /**
     * Choices go to ItemSelectedListener; the cancel button has no listener and only dismisses,
     * and the timeout value 10 is passed on to TimedAlertDialog.
     */
    protected void showSelectionList(String title, final TextWrapper[] items) {
        TimedAlertDialog.Builder builder = new TimedAlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setItems(items, new ItemSelectedListener(items));
        builder.setPositiveButton(getResources().getString(R.string.cancel_text), null);
        builder.setTimeout(10);
        // display the box
        builder.show2();
    }

    protected void showSdsReceived(String callerId, String sdsContent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(null);
        // The text is the localized prefix, the caller id, a newline and a space, then the
        // content; string concatenation prints a null part as "null".
        builder.setMessage(getResources().getString(R.string.act_king_sds_recu) +
                callerId + "\n " + sdsContent);
        builder.setPositiveButton(R.string.act_king_fermer, null);
        builder.show();
    }

    @Override
    public void onEventReceived(Object sender, String event, Map<String, Object> extras) {
        // Branches that return handle their event directly; only KING_SET_PANEL and
        // CKA_CHGT_AFFICHAGE fall through to the refresh posted at the end. Some names are
        // compared ignoring case and others exactly.
        if (event.equalsIgnoreCase("KING_SET_PANEL")) {
            // The whole map is replaced, so panels missing from the new map disappear; the extra
            // must be a map of panel keys to layouts.
            synopticBitmaps.clear();
            synopticBitmaps.putAll((Map<String, EventLinearLayout>) extras.get("KING_MAJ_SYNOPT_PARAM_BITMAP"));
        } else if (event.equalsIgnoreCase("SHOW_SYN_DIALOG")) {
            // Dans le cas du module Torlania Auto
            ItemAdapter adapter = (ItemAdapter) extras.get("GSYN_SHOW_SYN_DIALOG_PARAM_ADAPTER");
            showSynList2(adapter);
            return;
        } else if (event.equals("EVT_CKA_LAUNCH_MODULE")) {
            String idModule = (String) extras.get("EVT_CKA_LAUNCH_MODULE_PARAM_ID_MODULE");
            launchModule(idModule);
            return;
        } else if (event.equals("EVT_CKA_DO_ACTION_INTERNE")) {
            ActionShortcut action = (ActionShortcut) extras.get("EVT_CKA_DO_ACTION_INTERNE_PARAM_OBJECT");
            handleInternalAction(action.getAction(), action.getValues());
            return;
        } else if (event.equalsIgnoreCase("EVT_CKA_SHOW_NOTIFY")) {
            // The duration is passed straight to Toast.makeText, which takes Toast.LENGTH_SHORT or
            // Toast.LENGTH_LONG.
            int len = (Integer) extras.get("EVT_CKA_SHOW_NOTIFY_PARAM_DUREE");
            Toast toast = Toast.makeText(this, (String) extras.get("EVT_CKA_SHOW_NOTIFY_PARAM_VALUE"), len);
            toast.show();
            return;
        } else if (!escotaMode && !kingTechMode && event.equals("GPH_VOLUME_INFO")) {
            Integer vol = (Integer) extras.get("GPH_VOLUME_INFO_PARAM_VALUE");
            // demande a l'utilisateur de la part de l'automate
            Integer userVol = (Integer) extras.get("EVT_GPH_VOLUME_INFO_PARAM_VALUE_ASKED");
            if (jalneviaKeyboard != null)
                jalneviaKeyboard.onVolumeChanged(vol, userVol);
            return;
        } else if (!escotaMode && !kingTechMode && event.equals("GPH_FOLDERS_LIST")) {
            List<Folder> liste = (List<Folder>) extras.get("GPH_FOLDERS_LIST_PARAM_VALUE");
            if (jalneviaKeyboard != null)
                jalneviaKeyboard.requestFolderList(liste);
            return;
        } else if (!escotaMode && !kingTechMode && event.equals("GPH_GROUPS_LIST")) {
            List liste = (List) extras.get("GPH_GROUPS_LIST_PARAM_VALUE");
            if (jalneviaKeyboard != null)
                jalneviaKeyboard.requestGroupList(liste);
            return;
        } else if (!escotaMode && !kingTechMode && event.equals("GPH_FOLDER_INFO")) {
            Folder folder = (Folder) extras.get("GPH_FOLDER_INFO_VALUE");
            if (jalneviaKeyboard != null)
                jalneviaKeyboard.setCurrentFolder(folder);
            return;
        } else if (!escotaMode && !kingTechMode && event.equals("GPH_GROUPE_INFO")) {
            Contact activeGroupe = (Contact) extras.get("GPH_GROUPE_INFO_VALUE");
            Contact askedGroupe = (Contact) extras.get("EVT_GPH_GROUPE_INFO_VALUE_ASK");
            if (jalneviaKeyboard != null)
                jalneviaKeyboard.setActiveGroup(activeGroupe, askedGroupe);
            return;
        } else if (!escotaMode && !kingTechMode && event.equals("EVT_GRS_NOTIFIE_INFO_GROUPE")) {
            Contact groupe = (Contact) extras.get("GPH_GROUPE_INFO_VALUE");
            if (jalneviaKeyboard != null)
                jalneviaKeyboard.setCallGroup(groupe);
            return;
        } else if (event.equals("CKA_CLAVIER_EXTRAS_BTN")) {
            Map<Integer, ShortcutRow> extra = (Map<Integer, ShortcutRow>) extras.get("CKA_CLAVIER_EXTRAS_BTN_PARAM_LIST");
            // Both dialpads get the same map, and the flag stops onResume from sending init again.
            if (dialpadFragments != null) {
                if (dialpadFragments[0] != null)
                    dialpadFragments[0].setShortcuts(extra);
                if (dialpadFragments[1] != null)
                    dialpadFragments[1].setShortcuts(extra);
            }
            clavierExtrasReceived = true;
            return;
        } else if (event.equals("CKA_TUILES_EXTRAS")) {
            List liste = (List) extras.get("CKA_TUILES_EXTRAS_PARAM_LIST");
            if (launcherFragments != null) {
                if (launcherFragments[0] != null)
                    launcherFragments[0].setModules(liste);
                if (launcherFragments[1] != null)
                    launcherFragments[1].setModules(liste);
            }
            return;
        } else if (event.equals("CKA_SHOW_SELECTION_LIST")) {
            String title = (String) extras.get("CKA_SHOW_SELECTION_LIST_PARAM_ITLE");
            List<TextWrapper> items = (List<TextWrapper>) extras.get("CKA_SHOW_SELECTION_LIST_PARAM_LIST");
            // The list becomes an array because the dialog's items and ItemSelectedListener work
            // on arrays.
            TextWrapper[] itemsArray = items.toArray(new TextWrapper[0]);
            showSelectionList(title, itemsArray);
            return;
        } else if (!escotaMode && event.equalsIgnoreCase("GPH_SDS_RECEIVED")) {
            String callerId = (String) extras.get("GPH_CALLER_ID");
            String content = (String) extras.get("GPH_SDS_MESSAGE");
            showSdsReceived(callerId, content);
            return;
        } else if (event.equalsIgnoreCase("GAP_APPEL_ETABLIE") ||
                event.equalsIgnoreCase("GAP_APPEL_ENTRANT") ||
                event.equalsIgnoreCase("GAP_APPEL_SORTANT") ||
                event.equalsIgnoreCase("GAP_LOCUTEUR_ON") ||
                event.equalsIgnoreCase("GAP_LOCUTEUR_OFF") ||
                event.equalsIgnoreCase("GAP_FIN_COM")) {
            // Call events are consumed in both display modes, but they reach the keyboard only
            // outside them.
            if (!escotaMode && !kingTechMode) {
                CallObject co = (CallObject) extras.get("GPH_CALL_OBJECT");
                if (jalneviaKeyboard != null)
                    jalneviaKeyboard.onJalneviaEvent(co);
            }
            return;
        } else if (event.equalsIgnoreCase("EVT_GAP_KLAXON_INFO")) {
            boolean klaxon = (boolean) extras.get("EVT_GAP_KLAXON_INFO_STATE");
            if (jalneviaKeyboard != null)
                jalneviaKeyboard.setKlaxonChecked(klaxon);
            return;
        } else if (event.equalsIgnoreCase("EVT_CK_SHOW_APPEL_ABSENCE_LIST")) {
            final List<Timeline> list = (List<Timeline>) extras.get("EVT_CK_SHOW_APPEL_ABSENCE_LIST_PARAM_LIST");
            showAbsenceCalls(list);
            return;
        } else if (!escotaMode && !kingTechMode && event.equalsIgnoreCase("EVT_CKA_INFO_RADIO")) {
            // Information pour le panneau de geolocalisation
            String type = (String) extras.get("EVT_CKA_INFO_RADIO_PARAM_NO_RADIO");
            Boolean connecte = (Boolean) extras.get("EVT_CKA_INFO_RADIO_PARAM_CONNECTION_STATE");
            if (geolocFragment != null)
                geolocFragment.setStatus(type, connecte);
            if (jalneviaKeyboard != null)
                jalneviaKeyboard.setShowFoldersAllowed(type, connecte);
            // The hook runs after the geoloc and keyboard fragments have been updated.
            onRadioInfo(connecte);
            return;
        } else if (event.equalsIgnoreCase("CKA_CHGT_AFFICHAGE")) {
            int mode = (int) extras.get("CKA_CHGT_AFFICHAGE_PARAM_TYPE");
            // Swap entre les layouts
            previousPanel = currentPanel;
            // A mode equal to TorlaniaAutoController.instanceCount selects the standard panel,
            // and any other value selects the roi panel. The old name is kept in previousPanel so
            // the next refresh can deactivate it.
            currentPanel = mode == TorlaniaAutoController.instanceCount ? "panel_torlania_auto_std" : "panel_torlania_auto_roi";
        } else if (event.equals("NOTIFICATION_RAPPORT")) {
            int message = (int) extras.get("NOTIFICATION_RAPPORT_ID_TEXT");
            Toast toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.show();
            return;
        } else if (event.equals("EVT_CKA_SHOW_ASK_AUTORISATION")) {
            // The extra is a semicolon-separated list, e.g. "a;b" becomes {"a", "b"}, and is
            // requested with code 0.
            String[] perms = ((String) extras.get("EVT_CKA_SHOW_ASK_AUTORISATION_PARAM_LIST")).split(";");
            askPermissions(perms, 0);
            return;
        } else if (event.equalsIgnoreCase("EVT_CKA_SHOW_TEMPERATURE")) {
            showTemperature((TemperatureData) extras.get("EVT_CKA_SHOW_TEMPERATURE_PARAM_TEMP"), (GeolocData) extras.get("EVT_CKA_SHOW_TEMPERATURE_PARAM_PR"));
            return;
        } else if (event.equals("EVT_GMO_CHANGEMENT_GROUPE")) {
            // The mode extra is unboxed from Boolean to boolean for sendGroupChange.
            sendGroupChange((Contact) extras.get("EVT_GMO_CHANGEMENT_GROUPE_PARAM_GROUPE"),
                    (Boolean) extras.get("EVT_GMO_CHANGEMENT_GROUPE_PARAM_MODE"));
            return;
        } else {
            return;
        }
        // Reached only after a panel-map or display-mode change; the redraw runs through
        // messageHandler2 rather than directly.
        messageHandler2.sendEmptyMessage(refreshMessage);
    }

    protected void openPhotos() {
        Intent intent = new Intent(this, VAct_Photos.class);
        // The photo activity receives AppConfig.buildFileName(false) as its idMission extra.
        intent.putExtra("idMission", AppConfig.buildFileName(false));
        startActivity(intent);
    }

    @Override
    public void onClientEvent(Object sender, String event, Map<String, Object> extra) {
        // Events without arguments only set task and are sent at the end, e.g.
        // EVT_FRAG_KEYBOARD_DECROCHER becomes notifyEvent("EVT_ACT_KING_APRR_DECROCHER"); events
        // with arguments are renamed and sent at once. Unknown events leave task null and send
        // nothing.
        String task = null;
        if (event.equalsIgnoreCase("EVT_FRAG_KEYBOARD_SHOW_FOLDERS"))
            task = "ACT_KING_APRR_GET_FOLDERS";
        else if (event.equalsIgnoreCase("EVT_FRAG_KEYBOARD_SHOW_GROUPS")) {
            notifyEventWithArgs("ACT_KING_APRR_GET_GROUPS", "ACT_KING_APRR_GET_GROUPS_PARAM_FOLDER_ID",
                    extra.get("EVT_FRAG_KEYBOARD_SHOW_GROUPS_PARAM_FOLDER_ID"));
            return;
        } else if (event.equalsIgnoreCase("EVT_FRAG_KEYBOARD_MUTE_VOLUME")) {
            notifyEventWithArgs("ACT_KING_APRR_MUTE_VOLUME", "ACT_KING_APRR_MUTE_VOLUME_PARAM",
                    extra.get("EVT_FRAG_KEYBOARD_MUTE_VOLUME_PARAM"));
            return;
        } else if (event.equalsIgnoreCase("EVT_FRAG_KEYBOARD_CHANGE_VOLUME")) {
            notifyEventWithArgs("ACT_KING_APRR_CHANGE_VOLUME", "ACT_KING_APRR_CHANGE_VOLUME_PARAM_UP",
                    extra.get("EVT_FRAG_KEYBOARD_CHANGE_VOLUME_PARAM_UP"));
            return;
        } else if (event.equalsIgnoreCase("EVT_FRAG_KEYBOARD_CHANGE_VOLUME_VALUE")) {
            notifyEventWithArgs("EVT_ACT_KING_APRR_CHANGE_VOLUME_VALUE", "EVT_ACT_KING_APRR_CHANGE_VOLUME_PARAM_VALUE",
                    extra.get("EVT_FRAG_KEYBOARD_CHANGE_VOLUME_PARAM_VALUE"));
            return;
        } else if (event.equalsIgnoreCase("EVT_FRAG_KEYBOARD_CHANGE_GROUP")) {
            notifyEventWithArgs("EVT_ACT_KING_APRR_CHANGE_GROUP", "EVT_ACT_KING_APRR_CHANGE_GROUP_PARAM_GROUP",
                    extra.get("EVT_FRAG_KEYBOARD_CHANGE_GROUP_PARAM_GROUP"));
            return;
        } else if (event.equalsIgnoreCase("EVT_FRAG_KEYBOARD_RACCOURCI_PRESSED")) {
            notifyEventWithArgs("EVT_ACT_KING_APRR_KEYBOARD_RACCOURCI_PRESSED", "EVT_ACT_KING_APRR_KEYBOARD_RACCOURCI_PRESSED_PARAM_VALUE",
                    extra.get("EVT_FRAG_KEYBOARD_RACCOURCI_PRESSED_PARAM_VALUE"),
                    "EVT_ACT_KING_APRR_KEYBOARD_RACCOURCI_PRESSED_PARAM_CLICK_TYPE",
                    extra.get("EVT_FRAG_KEYBOARD_RACCOURCI_PRESSED_PARAM_CLICK_TYPE"));
            return;
        } else if (event.equalsIgnoreCase("EVT_FRAG_KEYBOARD_DECROCHER"))
            task = "EVT_ACT_KING_APRR_DECROCHER";
        else if (event.equalsIgnoreCase("EVT_FRAG_KEYBOARD_RACCROCHER"))
            task = "EVT_ACT_KING_APRR_RACCROCHER";
        else if (event.equalsIgnoreCase("EVT_FRAG_KEYBOARD_LAUNCH_CALL")) {
            notifyEventWithArgs("EVT_ACT_KING_LAUNCH_CALL",
                    "EVT_ACT_KING_LAUNCH_CALL_PARAM_TYPE", extra.get("EVT_FRAG_KEYBOARD_LAUNCH_CALL_PARAM_TYPE"),
                    "EVT_ACT_KING_LAUNCH_CALL_PARAM_NUM", extra.get("EVT_FRAG_KEYBOARD_LAUNCH_CALL_PARAM_NUM"));
            return;
        } else if (event.equalsIgnoreCase("EVT_FRAG_KEYBOARD_CHANGE_KLAXON_VALUE")) {
            // The klaxon event keeps its name and is passed on with the fragment's whole map.
            notifyEventWithParams("EVT_FRAG_KEYBOARD_CHANGE_KLAXON_VALUE", extra);
            return;
        } else if (event.equalsIgnoreCase("EVT_CKA_INFO_RADIO")) {
            // Unlike the service version in onEventReceived, this radio event updates only the
            // geoloc panel, and not the keyboard or the onRadioInfo hook.
            String type = (String) extra.get("EVT_CKA_INFO_RADIO_PARAM_NO_RADIO");
            Boolean connecte = (Boolean) extra.get("EVT_CKA_INFO_RADIO_PARAM_CONNECTION_STATE");
            if (geolocFragment != null)
                geolocFragment.setStatus(type, connecte);
            return;
        }
        if (task != null)
            notifyEvent(task);
    }

    /**
     * Serves a fixed array of pages in the order given; FragmentPagerAdapter keeps each page's
     * fragment in the manager once created.
     */
    public class FixedPagerAdapter extends FragmentPagerAdapter {

        private final Fragment[] pages;

        public FixedPagerAdapter(FragmentManager fm, Fragment... pages) {
            super(fm);
            this.pages = pages;
        }

        @Override
        public Fragment getItem(int position) {
            // position must be below pages.length, as getCount reports.
            return pages[position];
        }

        @Override
        public int getCount() {
            return pages.length;
        }
    }

    /**
     * Four pages drawn alternately from two arrays: 0 is firstPages[0], 1 is secondPages[0], 2 is
     * firstPages[1] and 3 is secondPages[1]. Each array needs at least two entries.
     */
    protected class TabsPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {

        private final Fragment[] firstPages;
        private final Fragment[] secondPages;

        public TabsPagerAdapter(FragmentManager fm, Fragment[] firstPages, Fragment[] secondPages) {
            super(fm);
            this.firstPages = firstPages;
            this.secondPages = secondPages;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return firstPages[0];
                case 1:
                    return secondPages[0];
                case 2:
                    return firstPages[1];
                case 3:
                    return secondPages[1];
            }
            // Positions outside 0 to 3 also return secondPages[1]; getCount keeps the pager inside
            // that range.
            return secondPages[1];
        }

        @Override
        public int getCount() {
            return 4;
        }
    }

    protected class ItemSelectedListener implements DialogInterface.OnClickListener {

        private final TextWrapper[] items;

        public ItemSelectedListener(TextWrapper[] items) {
            this.items = items;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Dialog buttons report negative values, such as DialogInterface.BUTTON_POSITIVE which
            // is -1, so this check passes only row taps, which are sent with the activity and the
            // chosen item.
            if ((which > -1) && (which < items.length))
                notifyEventWithArgs("EVT_ACT_KING_APRR_ITEM_SELECTED", "EVT_ACT_KING_APRR_ITEM_SELECTED_PARAM_ACTIVITY", KingActivityBase.this,
                        "EVT_ACT_KING_APRR_ITEM_SELECTED_PARAM_ITEM", items[which]);
        }
    }


}
