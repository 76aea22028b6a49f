/*
 * Broadcast receiver that starts the app on boot, on a StandBy wake-up or on internal actions, and
 * installs self-updates. onReceive first checks whether MainService is already running, then
 * dispatches on the intent action. Most branches launch LaunchActivity, while START_SERVICE_ACTION
 * starts MainService alone. The update branch moves the APK into the update directory and checks
 * that it carries this app's package name and signatures. It then runs a generated shell script
 * through su to install the APK and relaunch the app.
 */
package fr.evvolia.king;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import app.config.AppConfig;

import app.text.CommonUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class BootLoader extends BroadcastReceiver {
	String standByAction = "com.parrot.asteroid.StandBy";
	String reasonExtra = "reason";
	String buttonOffValue = "buttonOff";
	String keyOffValue = "keyOff";
	String frontPanelOffValue = "FrontPanelOff";

	/**
	 * Compares fully qualified class names against every running service the ActivityManager
	 * reports.
	 */
	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (service.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}

	private boolean isSignedLikeThisApp(Context ctx, File apk) {
		PackageManager pm = ctx.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
		// Rejects an archive that can't be parsed, names another package or has no signatures.
		// Arrays.equals then requires the same signatures, in the same order, as the installed
		// app.
		if (archive == null || !ctx.getPackageName().equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void installUpdate(Context ctx, String apkFileName) {
		File file = new File(apkFileName);
		if (file.exists()) {
			// The new name drops the last character of the incoming file name, so "king.apk~"
			// becomes "king.apk" in the update directory. Any older file with that name is deleted
			// first.
			String dest = AppConfig.updateTmpDirectory + file.getName().substring(0, file.getName().length() - 1);
			File destFile = new File(dest);
			if (destFile.exists()) {
				destFile.delete();
			}
			// The file is moved before the signature check, so an APK that fails the check stays
			// in the update directory and nothing is installed.
			if (file.renameTo(destFile) && isSignedLikeThisApp(ctx, destFile)) {
				try {
					// The script is written only when it is absent, and is reused after that. It
					// installs the APK passed as $1 with replacement, starts LaunchActivity and
					// deletes the APK.
					if (!new File(AppConfig.updateTmpDirectory + "appupdate.sh").exists()) {
						AppConfig.ensureDirectory(AppConfig.updateTmpDirectory);
						StringBuilder updateScriptBuilder = new StringBuilder();
						updateScriptBuilder.append("pm install -r $1\n");
						updateScriptBuilder.append("am start -n fr.evvolia.king/.LaunchActivity\n");
						updateScriptBuilder.append("rm $1\n");
						CommonUtils.writeTextFile(AppConfig.updateTmpDirectory + "appupdate.sh", updateScriptBuilder.toString());
					}
					// the path is single-quoted so that the shell treats it as one plain argument
					String commandLine = "sh " + AppConfig.updateTmpDirectory + "appupdate.sh '"
							+ destFile.getPath().replace("'", "'\\''") + "'";
					Runtime.getRuntime().exec(new String[] { "su", "-c", commandLine });
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void launchActivity(Context ctx) {
		Intent iActivite = new Intent(ctx, LaunchActivity.class);
		iActivite.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(iActivite);
	}

	private void startMainService(Context ctx) {
		Intent iService = new Intent(ctx, MainService.class);
		iService.putExtra("service_only", true);
		// From Android O the service must be started as a foreground service. The service_only
		// extra is set to true for MainService to read.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			ctx.startForegroundService(iService);
		} else {
			ctx.startService(iService);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Computed once up front. The boot, StandBy and START_SERVICE branches act only when the
		// service isn't running.
		boolean serviceRunning = BootLoader.isServiceRunning(context, "fr.evvolia.king.MainService");
		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
			// Chargement du service au boot android
			AppConfig.initDirectories(context);
			// Directories are initialised before confDirectory is read. At boot the app starts
			// only if the start_on_boot marker file exists.
			File serviceBootFile = new File(AppConfig.confDirectory + "start_on_boot");
			if (serviceBootFile.exists() && !serviceRunning) {
				System.out.println("Lancement du service King par l'evenement de boot standard");
				launchActivity(context);
				return;
			}
		} else if (intent.getAction().equals("fr.evvolia.king.START_KING_ACTION")) {
			System.out.println("Lancement du service King par l'evenement interne");
			launchActivity(context);
			return;
		} else if (intent.getAction().equals("fr.evvolia.king.MAJ_KING_ACTION")) {
			System.out.println("Maj de king");
			String apkFileName = intent.getStringExtra("fr.evvolia.king.MAJ_KING_EXTRAS_APKPATH");
			installUpdate(context, apkFileName);
			return;
		} else if (intent.getAction().equals(standByAction)) {
			Bundle extras = intent.getExtras();
			// Only a StandBy broadcast with no extras launches the app; PanelGeolocService treats
			// one with extras as a shutdown.
			if (extras == null && !serviceRunning) {
				System.out.println("Lancement du service King par l'evenement Parrot");
				launchActivity(context);
			}
		} else if (intent.getAction().equals("fr.evvolia.king.START_SERVICE_ACTION")) {
			if (!serviceRunning) {
				System.out.println("Lancement du service King seul par l'evenement Fiche Accident");
				startMainService(context);
			}
		}
	}
}
