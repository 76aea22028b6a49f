/*
 * Drives the global action bar menu. setupMenu restyles the items, and onMenuItemSelected routes
 * each choice to the quit dialog, the configuration screen, the maintenance screen or the about
 * screen. Configuration, maintenance and service stop are guarded by a password dialog unless the
 * technical password is skipped. Typed text is hashed and compared with hashes held in static
 * fields that loadPasswords fills from ConfigStore. A match calls onAuthResult with the request
 * code, which is the menu id, or 1004 for stop. Static helpers stop the service, schedule a
 * restart through AlarmManager, or broadcast a power-off request.
 */
package app.config;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;

import app.cache2.GlobalLogger;
import app.calc.ConfigDefinitionLoader;
import app.config3.ConfigStore;
import app.log.LogListener;
import app.text.CommonUtils;

import configurations.VAct_Configuration;

import fr.evvolia.king.BootLoader;
import fr.evvolia.king.MainService;
import fr.evvolia.king.R;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Set;

import services.ServiceLocator;

import maintenance.VAct_Maintenance;

import vue.activite.VAct_APropos;

/**
 * Controller de l'Action Bar MENU globale.
 */
public class MenuController {

	/** Mot de passe vers la configuration. */
	public static String configPassword = "";
	/**
	 * Empty until loadPasswords runs. These fields hold hashes, never clear text, because
	 * askPassword compares them against CommonUtils.hash of the input.
	 */
	private static String maintenancePassword = "";
	private static String exitPassword = "";

	/**
	 * Hosts every dialog and starts every screen opened from this menu.
	 */
	private final Activity activity;

	/**
	 * Construction.
	 * 
	 * @param activity
	 *            Activite support du menu.
	 */
	public MenuController(Activity activity) {
		this.activity = activity;
	}

	/**
	 * True unless AppConfig reports the technical password as skipped. It gates both configuration
	 * and maintenance.
	 */
	private boolean needsPassword() {
		return !AppConfig.isMdpTechniqueSkipped();
	}

	/**
	 * Finishing the activity as well as stopping MainService closes the screen together with the
	 * service.
	 */
	public static void stopService(Context context) {
		Intent intent = new Intent(context, MainService.class);
		context.stopService(intent);
		if (context instanceof Activity) {
			((Activity) context).finish();
		}
	}

	/**
	 * Moves the item's icon into its title as an ImageSpan, then clears the real icon so it is not
	 * drawn twice.
	 */
	private void applyMenuIcon(MenuItem item) {
		Drawable icon = item.getIcon();
		if (icon == null) {
			icon = new ColorDrawable(Color.TRANSPARENT);
		}
		// ImageSpan sizes and draws from the drawable's bounds, and getSize returns rect.right as
		// the span width.
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		ImageSpan imageSpan = new ImageSpan(icon, DynamicDrawableSpan.ALIGN_BOTTOM) {

			// A weak cache avoids calling getDrawable on every measure pass while still letting
			// the drawable be reclaimed.
			private WeakReference<Drawable> mDrawableRef;
			// Kept across calls so that, when the icon is shorter than the text line, the last
			// values from a taller case are reused. Both start at 0.
			private int savedHeight = 0;
			private int savedDescent = 0;

			private Drawable getCachedDrawable() {
				WeakReference<Drawable> wr = mDrawableRef;
				Drawable mDrawable = null;
				if (wr != null) {
					mDrawable = wr.get();
				}
				if (mDrawable == null) {
					mDrawable = getDrawable();
					mDrawableRef = new WeakReference<Drawable>(mDrawable);
				}
				return mDrawable;
			}

			@Override
			public int getSize(Paint paint,
			                   CharSequence text,
			                   int start,
			                   int end,
			                   Paint.FontMetricsInt fm) {
				Drawable mDrawable = getCachedDrawable();
				Rect rect = mDrawable.getBounds();
				if (fm != null) {
					int drawableHeight = rect.bottom;
					// Recalcul de total - descent
					if (rect.bottom - (fm.descent - fm.ascent) >= 0) {
						savedDescent = fm.descent;
						savedHeight = rect.bottom - (fm.descent - fm.ascent);
					}
					int centerY = savedHeight / 2 + savedDescent;
					fm.descent = centerY;
					fm.bottom = centerY;
					centerY = -drawableHeight + centerY;
					fm.ascent = centerY;
					fm.top = centerY;
				}

				return rect.right;
			}

		};
		// Six leading spaces leave room for the icon. The span replaces characters 1 and 2,
		// keeping one space before the icon and three after it.
		SpannableStringBuilder ssb = new SpannableStringBuilder("      " + item.getTitle());
		ssb.setSpan(imageSpan, 1, 3, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		item.setTitle(ssb);
		item.setIcon(null);
	}

	/**
	 * Each read falls back to a built-in hash when nothing is stored. The configuration and exit
	 * defaults are the same string.
	 */
	public static void loadPasswords() {
		configPassword = ConfigStore.getStoredString(
				"config_pwd",
				"eaa1ad6882d9d7c165069730a2a3d73dc4293e890e14ba11d90b7008771c43a3");
		maintenancePassword = ConfigStore.getStoredString(
				"maint_pwd",
				"88ea4a827219e4c219f8c906bbc7c3c0c6b3c8410060742b1e284c98b21747f7");
		exitPassword = ConfigStore.getStoredString(
				"exit_pwd",
				"eaa1ad6882d9d7c165069730a2a3d73dc4293e890e14ba11d90b7008771c43a3");
	}

	/**
	 * FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending restart, so only the
	 * latest delay counts. An RTC alarm fires on wall-clock time but does not wake the device.
	 */
	public static void scheduleRestart(Context context, int delay) {
		Intent intentAlarm = new Intent("fr.evvolia.king.START_KING_ACTION");
		intentAlarm.setClass(context, BootLoader.class);

		// Créer l'objet PendingIntent représentant cette intention
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentAlarm,
		                                                         PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		// Après le délai, lancer
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, pendingIntent);
		// The alarm is set before stopping, so the broadcast still reaches BootLoader after the
		// service and activity end.
		stopService(context);
	}

	/**
	 * requestCode is handed back to onAuthResult on success. passwords lists every accepted hash.
	 */
	private void askPassword(final int requestCode, final String[] passwords) {
		AlertDialog.Builder alert = new AlertDialog.Builder(activity);

		alert.setTitle(activity.getResources().getString(R.string.password));

		// Set an EditText view to get user input
		final EditText passwordInput = new EditText(activity);
		passwordInput.setHint(activity.getResources().getString(R.string.password));
		passwordInput.setInputType(InputType.TYPE_CLASS_TEXT |
				                           InputType.TYPE_TEXT_VARIATION_PASSWORD);
		alert.setView(passwordInput);

		alert.setPositiveButton(activity.getResources().getString(R.string.valider),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String passwordUser = CommonUtils.hash(passwordInput.getText().toString(),
								CommonUtils.customHashAlgorithm);

						// The match uses equals on whole hashes. The matching hash, not the typed
						// text, is what reaches onAuthResult.
						if (Arrays.asList(passwords).contains(passwordUser)) {
							onAuthResult(requestCode, passwordUser);
						}
						else {
							// A wrong password only shows a message. The input dialog is gone, so
							// the user must reopen the menu to retry.
							AlertDialog.Builder alert = new AlertDialog.Builder(activity);
							alert.setMessage(activity.getResources().getString(R.string.mdp_incorrect));
							alert.setPositiveButton(activity.getResources().getString(R.string.ok), null);
							alert.show();
						}
					} // end onClick
				}); // end setPositiveButton

		alert.setNegativeButton(activity.getResources().getString(R.string.cancel_text),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Canceled.
					}
				});

		AlertDialog dialog = alert.create();

		passwordInput.requestFocus();
		// Together with requestFocus, this opens the soft keyboard as soon as the dialog shows.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		dialog.show();
	}

	/**
	 * Each receiver that matches the action is addressed explicitly by setting its component on
	 * the reused intent. If no receiver matches, nothing is sent.
	 */
	public static void powerOff(Context context) {
		Intent intent = new Intent("fr.evvolia.koariosystemapp.POWER_OFF");
		for (ResolveInfo resolveInfo : context.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			ActivityInfo activityInfo = resolveInfo.activityInfo;
			intent.setComponent(
					new ComponentName(activityInfo.packageName, activityInfo.name)
			);
			context.sendBroadcast(intent);
		}
	}

	public void exitApp() {
		stopService(activity);
	}

	public void showQuitDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(R.string.menu_quitter);

		// With this option, the choices are stop (0), restart (1) and reboot (2), and cancel is
		// last. Cancel falls to the default branch and does nothing.
		if (ConfigStore.getBoolean("can_stop_system", false)) {
			String[] menuChoices = new String[]{activity.getResources().getString(R.string.arreter_service) + " Wayking",
					activity.getResources().getString(R.string.redemarrer_service) + " Wayking",
					activity.getResources().getString(R.string.redemarrer_systeme),
					activity.getResources().getString(R.string.cancel_text)
			};

			alertDialogBuilder.setItems(menuChoices, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Read at click time, so a changed setting applies without rebuilding the
					// dialog.
					boolean canStopWithoutPwd = ConfigStore.getBoolean("can_stop_without_pwd", false);

					switch (which) {
						case 0:
							if (!canStopWithoutPwd) {
								// 1004 : demande d'arret du service
								askPassword(1004, new String[]{exitPassword});
							}
							else {
								exitApp();
							}
							break;
						case 1:
							// The service stops now and BootLoader is broadcast 2000 ms later.
							restartAfterDelay(2000); // 2 secondes
							break;
						case 2:
							rebootSystem();
							break;
						default:
					}
				}
			});
		}
		else {
			// Without the option, the reboot choice is absent and index 2 is cancel, which hits
			// the default branch.
			String[] menuChoices = new String[]{activity.getResources().getString(R.string.arreter_service) + " Wayking",
					activity.getResources().getString(R.string.redemarrer_service) + " Wayking",
					activity.getResources().getString(R.string.cancel_text)
			};

			alertDialogBuilder.setItems(menuChoices, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					boolean canStopWithoutPwd = ConfigStore.getBoolean("can_stop_without_pwd", false);

					switch (which) {
						case 0:
							if (!canStopWithoutPwd) {
								askPassword(1004, new String[]{exitPassword});
							}
							else {
								exitApp();
							}
							break;
						case 1:
							restartAfterDelay(2000); // 2 secondes
							break;
						default:
					}
				}
			});
		}
		alertDialogBuilder.show();
	}

	public int getMenuResource() {
		return R.menu.menu_main;
	}

	/**
	 * Every item is restyled. Maintenance is hidden only outside configuration mode, and a later
	 * updateMaintenanceMenu call can show it again.
	 */
	public void setupMenu(Menu menu, boolean isConfigMode) {
		for (int i = 0; i < menu.size(); i++) {
			applyMenuIcon(menu.getItem(i));
		}
		if (!isConfigMode) {
			MenuItem maintenanceItem = menu.findItem(R.id.menu_maintenance);

			if (maintenanceItem != null) {
				maintenanceItem.setVisible(false);
			}
		}
	}

	public void onMenuItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_quitter:
				showQuitDialog();
				break;
			case R.id.menu_configuration:
				if (needsPassword()) {
					// toArray fills an array one slot longer than the set, leaving a trailing
					// null, which is then overwritten. For example, 2 keys give [k1, k2, null],
					// which becomes [k1, k2, configPassword].
					Set configPasswords = ((ConfigDefinitionLoader) ServiceLocator.getInstance().getModule(
							"gestiondefconf")).getKeys();
					String[] passwords = (String[]) configPasswords.toArray(
							new String[configPasswords.size() + 1]);
					// Le mot de passe de configuration complete la liste
					passwords[passwords.length - 1] = configPassword;
					askPassword(item.getItemId(), passwords);
				} else {
					// With the password skipped, the configuration screen receives an empty "mdp"
					// extra.
					openConfiguration("");
				}
				break;
			case R.id.menu_maintenance:
				if (needsPassword()) {
					askPassword(item.getItemId(), new String[]{maintenancePassword});
				} else {
					openMaintenance();
				}
				break;
			case R.id.menu_a_propos:
				Intent apropos = new Intent(activity, VAct_APropos.class);
				activity.startActivity(apropos);
				break;
			default:
				break;
		}
	}

	/**
	 * The request codes come from askPassword: menu ids for configuration and maintenance, and
	 * 1004 for stopping the service.
	 */
	public void onAuthResult(int requestCode, String password) {
		switch (requestCode) {
			case R.id.menu_configuration:
				// The password forwarded here is the hash that matched, so configuration learns
				// which accepted entry was used.
				openConfiguration(password);
				break;
			case R.id.menu_maintenance:
				openMaintenance();
				break;
			case 1004:
				exitApp();
				break;
			default:
				break;
		}
	}

	public void updateMaintenanceMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.menu_maintenance);
		if (item != null) {
			// When the stored flag is absent, the item defaults to visible.
			item.setVisible(ConfigStore.getBoolean("acces_maintenance", true));
		}
	}

	public void rebootSystem() {
		try {
			// Runs reboot through su and blocks until the process ends. Any failure, such as su
			// being unavailable, is only logged at info level.
			java.lang.Process proc = Runtime.getRuntime().exec(
					new String[]{"su", "-c", "reboot"});
			proc.waitFor();
		} catch (Exception ex) {
			GlobalLogger.logError(LogListener.LogLevel.info, MenuController.class.getName(),
					ex, "reboot");
		}
	}

	public void restartAfterDelay(int delay) {
		scheduleRestart(activity, delay);
	}

	public void openConfiguration(String password) {
		Intent intent = new Intent(activity, VAct_Configuration.class);
		// The configuration screen reads the password from the "mdp" extra.
		intent.putExtra("mdp", password);
		activity.startActivity(intent);
	}

	public void openMaintenance() {
		Intent intent = new Intent(activity, VAct_Maintenance.class);
		activity.startActivity(intent);
	}
}
