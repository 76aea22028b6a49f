/*
 * Start-up screen that obtains permissions, starts MainService and then reacts to the service's
 * broadcasts until it can open the configured main screen. onCreate registers for MainService
 * events and calls checkPermissions, whose outcome reaches messageHandler through
 * sendPermissionResult. Success starts the service after a short delay; failure stops it. The
 * service then asks for credentials, reports its init state or sends an error text. An
 * authenticated init leads through showRecommendation to startTargetActivity, which opens the
 * chosen screen and finishes this activity.
 */
package fr.evvolia.king;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.cache2.GlobalLogger;

import app.config.AppConfig;

import app.config.MenuController;

import app.config3.ConfigStore;

import app.event.ActionReceiver;

import app.event.LocalBroadcastHelper;

import app.event.ReceiverListener;

import app.init.InitMessage;

import app.log.LogListener.LogLevel;

import android.support.v4.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import vue.activite.VAct_King_Apks;
import vue.activite.VAct_King_Empty;
import vue.activite.VAct_King_Escota;
import vue.activite.VAct_King_Tiles_Horizontal;
import vue.activite.VAct_King_Tiles_Vertical;
import vue.activite.VAct_King_Tiles_Vertical_2;
import vue.activite.VAct_Patrouilleur;
import vue.activite.aprr.VAct_King_Aprr;
import vue.activite.technicien.VAct_King_Technicien;

public class LaunchActivity extends Activity implements ReceiverListener {
	private final int permissionRequestCode = 1;
	private final int activityRequestCode = 1;
	private LocalBroadcastHelper eventBus;
	/**
	 * Previous EVT_SERVICE_INIT payload. onAction compares against it so that dialogs and the next
	 * screen fire only when the auth state or identifier changes.
	 */
	private InitMessage lastInitInfo;
	private Dialog authDialog;
	private boolean dialogShowing = false;

	/**
	 * Created with the default constructor while the activity is built on the main thread, so it
	 * runs on the main looper. It is the single entry point for both permission outcomes: arg1 1
	 * starts the service, and anything else exits.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1) {
				if(msg.arg1 == 1) {
					startMainServiceDelayed();
				} else {
					exitApp();
				}
			}
		}
		
	};
	
	/**
	 * The dialog closes only through its two buttons. Validate sends the login and password to
	 * MainService as EVT_REP_AUTH, and cancel stops the app. Both clear authDialog, which
	 * showRecommendation checks before opening the next screen.
	 */
	private void showAuthDialog() {
		authDialog = new Dialog(this);
		authDialog.setCancelable(false);
		authDialog.setContentView(R.layout.dialogue_authentification);
		authDialog.setTitle(R.string.launchact_demande_validation);
		ImageButton raz = (ImageButton) authDialog.findViewById(R.id.DialogAuth_btnValider);
		raz.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String idd = ((EditText) authDialog.findViewById(R.id.DialogAuth_editLogin)).getText().toString();
				String mdp = ((EditText) authDialog.findViewById(R.id.DialogAuth_editMdp)).getText().toString();
				eventBus.send("EVT_REP_AUTH", "AUTH_LOGIN", idd, "AUTH_PASSWORD", mdp);
				authDialog.setCancelable(true);
				authDialog.dismiss();
				dialogShowing = false;
				authDialog = null;
			}

		});
		ImageButton annuler = (ImageButton) authDialog.findViewById(R.id.DialogAuth_btnAnnuler);
		annuler.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				authDialog.setCancelable(true);
				authDialog.dismiss();
				authDialog = null;
				dialogShowing = false;
				exitApp();
			}

		});
		dialogShowing = true;
		authDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		authDialog.show();
	}

	private void checkPermissions() {
		List<String> permissions = new LinkedList<String>();
		boolean gpsPermission = false;
		// Below Android M nothing is checked, so the list stays empty and the result is reported
		// as granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
				gpsPermission = true;
			}
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_BACKGROUND_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				permissions.add(android.Manifest.permission.ACCESS_BACKGROUND_LOCATION);
				gpsPermission = true;
			}
		}
		if (permissions.size() > 0) {
			// When a location permission is missing, an explanation dialog is shown first. The
			// system request follows only after its OK button is pressed.
			if (gpsPermission) {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setCancelable(false);
				alertDialog.setMessage(R.string.activation_gps_notification);
				alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(LaunchActivity.this, permissions.toArray(new String[0]), permissionRequestCode);
					}
				});
				alertDialog.show();
			} else {
				ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), permissionRequestCode);
			}
		} else {
			// Nothing is missing, so success is posted straight to messageHandler.
			sendPermissionResult(true);
		}
	}
	
	private void exitApp() {
		MenuController.stopService(this);
	}
	
	private void showRecommendation(final ArrayList<String> modules) {
		final String darnier_lancement = ConfigStore.getString("dernier_lancement", null);
		// A missing "dernier_lancement" value means first launch. A warning dialog must then be
		// acknowledged before the next screen opens.
		if (darnier_lancement == null) {
			// si premiere fois, affichage de recommandation
			final View dialogView = LayoutInflater.from(this).inflate(R.layout.dialogue_recommandation, null);
			AlertDialog.Builder alert_attention = new AlertDialog.Builder(this);
			alert_attention.setCancelable(false);
			alert_attention.setTitle(R.string.launchact_mise_garde);
			alert_attention.setIcon(android.R.drawable.ic_dialog_info);
			alert_attention.setView(dialogView);

			alert_attention.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startTargetActivity(modules);
				}
			});
			alert_attention.show();
		} else if(authDialog == null) {
			startTargetActivity(modules);
		} else {
			// surement un dialog en cours
			GlobalLogger.log(LogLevel.warn, "initActivite -> Un dialogue est deja en cours.");
		}
		// enregistre la date de lancement
		SimpleDateFormat form = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// The timestamp is saved in every case, so the first-launch warning appears once even when
		// no screen was opened.
		String message = form.format(new Date());
		ConfigStore.setValueSilently("dernier_lancement", message);
	}

	private void startMainServiceDelayed() {
		Thread startThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Waits 100 ms off the main thread before starting the service. If the wait is
					// interrupted, the interruption is logged and the service is still started.
					Thread.sleep(100);
				} catch(InterruptedException e) {
					AppLogger.logExceptionInfoCode(LogLevel.erreur, getClass().getName(), e, " Erreur dans la boucle d'attente de la thread de demarrage du service", 0);
				}
				Intent mainServiceIntent = new Intent(LaunchActivity.this, MainService.class);
				startService(mainServiceIntent);
			}
			
		}, "Thread start service");
		startThread.start();
	}
	
	private void startTargetActivity(ArrayList<String> modules) {
		Intent activiteChoisie;
		// The "idaff" value is matched case-insensitively. An empty or unknown value falls back to
		// VAct_Patrouilleur.
		String changevue = ConfigStore.getStoredString("idaff", "");
		if (changevue.equalsIgnoreCase("king_escota")) {
			activiteChoisie = new Intent(LaunchActivity.this, VAct_King_Escota.class);
		} else if (changevue.equalsIgnoreCase("king_aprr")) {
			activiteChoisie = new Intent(LaunchActivity.this, VAct_King_Aprr.class);
		} else if (changevue.equalsIgnoreCase("king_tech")) {
			activiteChoisie = new Intent(LaunchActivity.this, VAct_King_Technicien.class);
		} else if (changevue.equalsIgnoreCase("king_main_tile")) {
			activiteChoisie = new Intent(LaunchActivity.this, VAct_King_Tiles_Horizontal.class);
		} else if (changevue.equalsIgnoreCase("king_empty")) {
			activiteChoisie = new Intent(LaunchActivity.this, VAct_King_Empty.class);
		} else if (changevue.equalsIgnoreCase("king_tile_2")) {
			activiteChoisie = new Intent(LaunchActivity.this, VAct_King_Tiles_Vertical.class);
		} else if (changevue.equalsIgnoreCase("king_tile_verticale_2")) {
			activiteChoisie = new Intent(LaunchActivity.this, VAct_King_Tiles_Vertical_2.class);
		} else if (changevue.equalsIgnoreCase("king_apks")) {
			activiteChoisie = new Intent(LaunchActivity.this, VAct_King_Apks.class);
		} else {
			activiteChoisie = new Intent(LaunchActivity.this, VAct_Patrouilleur.class);
		}
		activiteChoisie.putStringArrayListExtra("modules", modules);
		startActivity(activiteChoisie);
		// Once the chosen screen is started, this launcher is removed from the back stack.
		finish();
	}
	
	private void sendPermissionResult(boolean permissionResult) {
		Message msg = new Message();
		msg.what = 1;
		msg.arg1 =(permissionResult?1:0);
		messageHandler.sendMessage(msg);
	}
	
	private void showAuthError(String serverUrl) {
		// Unregistering first means no further MainService broadcasts reach this activity while
		// the dialog leads to exit.
		eventBus.unregister(MainService.class);
		AlertDialog.Builder alert_attention = new AlertDialog.Builder(this);
		alert_attention.setTitle(R.string.launchact_erreur_auth);
		alert_attention.setCancelable(false);
		alert_attention.setMessage(getString(R.string.launchact_erreur_auth_desc) + AppConfig.getAuthErrorMessage(this, serverUrl));
		alert_attention.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				exitApp();
			}
		});
		alert_attention.show();
	}
	
	private void showInitError() {
		// As in showAuthError, service events stop arriving before the error dialog is shown.
		eventBus.unregister(MainService.class);
		AlertDialog.Builder alert_attention = new AlertDialog.Builder(this);
		alert_attention.setTitle(R.string.launchact_erreur_init);
		alert_attention.setCancelable(false);
		alert_attention.setMessage(R.string.launchact_erreur_init_desc);
		alert_attention.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				exitApp();
			}
		});
		alert_attention.show();
	}
	
	
	/**
	 * Unlike the other error dialogs, this one keeps the event registration. Its button still
	 * stops the app.
	 */
	private void showError(String msg) {
		AlertDialog.Builder alert_attention = new AlertDialog.Builder(this);
		alert_attention.setCancelable(false);
		alert_attention.setTitle(R.string.launchact_erreur);
		alert_attention.setIcon(android.R.drawable.ic_dialog_info);
		alert_attention.setMessage(msg);
		alert_attention.setPositiveButton(R.string.launchact_terminer, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				exitApp();
			}
		});
		alert_attention.show();
	}
	
	@Override
	public synchronized void onAction(ActionReceiver action) {
		if(action.matchesClass(MainService.class)) {
			if(action.matchesAction("EVT_DEM_AUTH")) {
				showAuthDialog();
			} else if(action.matchesAction("EVT_SERVICE_INIT")) {
				InitMessage infos = (InitMessage) action.getExtra("INIT_OBJECT");
				if(infos.isInitialized()) {
					// The auth error is shown only for the first init message, or when the auth
					// state changes to unauthenticated. Example: two unauthenticated messages in a
					// row show one dialog.
					if(lastInitInfo == null || lastInitInfo.isAuthenticated() != infos.isAuthenticated()) {
						if(!infos.isAuthenticated()) {
							showAuthError(infos.getAuthError());
						}
					}
					if(infos.isAuthenticated()) {
						// The next screen opens for the first authenticated message, or when the
						// identifier changes. A repeat with the same identifier does nothing.
						if(lastInitInfo == null || !lastInitInfo.getIdentifier().equals(infos.getIdentifier())) {
							showRecommendation(infos.getModules());
						}
					}
					// Only successful inits are remembered. A failed one shows the init error and
					// leaves lastInitInfo as it was.
					lastInitInfo = infos;
				} else {
					showInitError();
				}
			} else if(action.matchesAction("EVT_SERVICE_ERREUR_INIT")) {
				String erreur = (String) action.getExtra("ERREUR_INIT_TEXT");
				showError(erreur);
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String pName = AppConfig.getAppsName(this);
		setContentView(R.layout.activite_launch);
		((TextView) findViewById(R.id.Launch_lblTitre)).setText(pName);
		((TextView) findViewById(R.id.Launch_lblDesc)).setText(R.string.desc_application);
		eventBus = new LocalBroadcastHelper(getClass(), this, this);
		eventBus.register(MainService.class);
		checkPermissions();
	}

	@Override
	protected void onDestroy() {
		// An auth dialog still open here is dismissed so it doesn't outlive the activity.
		if(authDialog != null) {
			authDialog.dismiss();
		}
		eventBus.unregister(MainService.class);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == permissionRequestCode) {
			boolean validationRes = true;
			// Only WRITE_EXTERNAL_STORAGE decides the result, so denied location permissions don't
			// stop start-up. Example: storage granted and fine location denied gives true. An
			// empty result array also gives true.
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				validationRes &= (grantResults[i] == PackageManager.PERMISSION_GRANTED);
				}
			}
			sendPermissionResult(validationRes);
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
