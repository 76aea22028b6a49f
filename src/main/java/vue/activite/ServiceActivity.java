/*
 * Base activity that listens for events from MainService and IpManagementHandler and turns them
 * into dialogs, restarts, power-off or module delivery. onCreate registers both event sources
 * through LocalBroadcastHelper, onDestroy unregisters them, and onAction dispatches each event
 * first by sender class, then by action string. Dialog requests coming from events go through
 * messageHandler, whose codes 1, 2 and 3 map to the system-updated, power-off and dismiss paths.
 * Subclasses provide the menu content and module handling, while MenuController does the menu
 * setup, restart, exit and power-off work.
 */
package vue.activite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;

import app.cache2.GlobalLogger;
import app.calc.IpManagementHandler;
import app.calc.ListResultListener;
import app.calc.SupervisionService;
import app.config.AppConfig;
import app.config.MenuController;
import app.event.ActionReceiver;
import app.event.LocalBroadcastHelper;
import app.event.ReceiverListener;
import fr.evvolia.king.MainService;
import fr.evvolia.king.R;
import framework.affichage.desktop.EventActivity;
import app.init.InitMessage;
import app.log.LogListener;
import services.ServiceLocator;
import app.text.CommonUtils;

import java.util.ArrayList;

public abstract class ServiceActivity extends EventActivity implements ReceiverListener
{
	/**
	 * Carries the showItems flag from a subclass's onBuildMenu to MenuController.setupMenu.
	 */
	public class MenuOptions
	{
		public MenuOptions()
		{

		}

		public boolean showItems = false;
	}

	private LocalBroadcastHelper eventRegistry;
	private MenuController kingHelper;
	private AlertDialog dialogPowerOff;

	// les timers
	private CountDownTimer timerReboot;
	private CountDownTimer timerPowerOff;

	private InitMessage initMessageLast;

	/**
	 * Created with no looper argument, so it runs on the looper of the thread that constructs the
	 * activity; unknown codes are ignored.
	 */
	protected final Handler messageHandler = new Handler()
	{
		@Override public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					showSystemUpdatedDialog();
					break;
				case 2:
					showPowerOffDialog();
					break;
				case 3:
					dismissPowerOffDialog();
					break;
			}
		}
	};

	private void postDismiss()
	{
		messageHandler.sendEmptyMessage(3);
	}

	/**
	 * Looks up the module named by getStateId through ServiceLocator, then registers it as a
	 * listener and attaches this activity; if either the id or the module is null, nothing is
	 * registered.
	 */
	private void reregisterService()
	{
		GlobalLogger.log(LogListener.LogLevel.info, "Relance du service, re-inscription de " + getClass().getName());
		String refService = getStateId();

		if (refService != null)
			stateObserver = ServiceLocator.getInstance().getModule(refService);

		if (stateObserver != null)
		{
			addListener(stateObserver);
			stateObserver.attach(this);
		}
	}

	/**
	 * Only ids 0 and 1000 map to string resources; any other id gets a fixed French fallback text.
	 */
	private String getInfoMessage(int message)
	{
		switch (message)
		{
			case 0:
				return getResources().getString(R.string.message_information_on_start_m1);
			case 1000:
				return getResources().getString(R.string.message_information_on_start_update);
		}

		return "Message d'information";
	}

	private void postShowSystemUpdated()
	{
		messageHandler.sendEmptyMessage(1);
	}

	private void postShowPowerOff()
	{
		messageHandler.sendEmptyMessage(2);
	}

	private void showAuthErrorDialog(String message)
	{
		// Unregistering MainService first stops further service events while the error is on
		// screen; the Ok button then calls onDialogConfirmed, which exits the app unless a
		// subclass overrides it.
		eventRegistry.unregister(MainService.class);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(R.string.launchact_erreur_auth);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setMessage(getString(R.string.launchact_erreur_auth_desc) + AppConfig.getAuthErrorMessage(this, message));
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				onDialogConfirmed();
			}
		});

		dialogBuilder.show();
	}

	private void showInitErrorDialog()
	{
		eventRegistry.unregister(MainService.class);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(R.string.launchact_erreur_init);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setMessage(R.string.launchact_erreur_init_desc);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				onDialogConfirmed();
			}
		});

		dialogBuilder.show();
	}

	/**
	 * Nulls both fields after releasing them, so repeated calls, such as a cancel that arrives
	 * with nothing showing, do nothing.
	 */
	private void dismissPowerOffDialog()
	{
		if (dialogPowerOff != null)
		{
			dialogPowerOff.dismiss();

			dialogPowerOff = null;
		}

		if (timerPowerOff != null)
		{
			timerPowerOff.cancel();
			timerPowerOff = null;
		}
	}


	private void showSystemUpdatedDialog()
	{
		// Also stops MainService events, since the app is about to restart.
		eventRegistry.unregister(MainService.class);

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(R.string.changement_configuration);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setMessage(R.string.systeme_mis_a_jour);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				if (timerReboot != null)
					timerReboot.cancel();
				// Cancelling the timer keeps its onFinish from requesting a second restart.
				kingHelper.restartAfterDelay(2000);
			}
		});

		AlertDialog dialog = dialogBuilder.create();

		if (!isFinishing())
			dialog.show();

		// A 15000 ms countdown with 500 ms ticks: the Ok label counts down from about 15, and at
		// the end a restart is requested after 2000 ms as if Ok had been pressed.
		timerReboot = new CountDownTimer(15000, 500)
		{
			@Override public void onTick(long millisUntilFinished)
			{
				Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

				if (positiveButton != null)
					positiveButton.setText("Ok (" + Math.round((double) millisUntilFinished / 1000) + ")");
			}

			@Override public void onFinish()
			{
				kingHelper.restartAfterDelay(2000);
			}
		}.start();
	}

	private void showPowerOffDialog()
	{
		// Dismissing first ensures that only one power-off dialog and timer exist when repeated
		// shutdown commands arrive.
		dismissPowerOffDialog();

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(R.string.power_off_title);
		dialogBuilder.setCancelable(false);
		dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				if (timerPowerOff != null)
					timerPowerOff.cancel();
				MenuController.powerOff(ServiceActivity.this);
			}
		});

		// Cancel only stops the countdown; the standard AlertDialog button click closes the
		// dialog, while dialogPowerOff keeps its reference until dismissPowerOffDialog runs.
		dialogBuilder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dialog, int which)
			{
				if (timerPowerOff != null)
					timerPowerOff.cancel();
			}
		});

		dialogPowerOff = dialogBuilder.create();

		if (!isFinishing())
			dialogPowerOff.show();

		// Gives the user 20 seconds to cancel before powering off automatically.
		timerPowerOff = new CountDownTimer(20000, 500)
		{
			@Override public void onTick(long millisUntilFinished)
			{
				Button positiveButton = dialogPowerOff.getButton(AlertDialog.BUTTON_POSITIVE);

				if (positiveButton != null)
					positiveButton.setText("Ok (" + Math.round((double) millisUntilFinished / 1000) + ")");
			}

			@Override public void onFinish()
			{
				MenuController.powerOff(ServiceActivity.this);
			}
		}.start();
	}

	/**
	 * Default action after an auth or init error dialog is confirmed; subclasses may override it.
	 */
	protected void onDialogConfirmed()
	{
		kingHelper.exitApp();
	}

	protected abstract void onBuildMenu(Menu menu, MenuOptions options);

	protected abstract void onModulesReceived(ArrayList<String> stringArrayListExtra);

	protected void showMessageDialog(String informationMessage)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

		dialogBuilder.setTitle(null);
		dialogBuilder.setMessage(informationMessage);
		// A null listener means the button just closes the dialog.
		dialogBuilder.setPositiveButton(R.string.act_king_fermer, null);
		dialogBuilder.show();
	}

	protected void sendMessage(String reference)
	{
		// The reference is hashed with CommonUtils.customHashAlgorithm, and only the hash reaches
		// openConfiguration.
		String ref = CommonUtils.hash(reference, CommonUtils.customHashAlgorithm);

		kingHelper.openConfiguration(ref);
	}

	@Override
	public synchronized void onAction(ActionReceiver event)
	{
		if (event.matchesClass(MainService.class))
		{
			if (event.matchesAction("EVT_SERVICE_STARTED"))
			{
				reregisterService();
			}
			else if (event.matchesAction("EVT_SERVICE_INIT"))
			{
				// The INIT_OBJECT extra must be an InitMessage, or the cast throws.
				InitMessage initMessage = (InitMessage) event.getExtra("INIT_OBJECT");

				if (initMessage.isInitialized())
				{
					// affichage de l'erreur d'authentification
					if ((initMessageLast == null || initMessageLast.isAuthenticated() != initMessage.isAuthenticated())
							&& !initMessage.isAuthenticated())
					{
						// Shown only when the state becomes unauthenticated: on the first message,
						// or when the previous message was authenticated. Two unauthenticated
						// messages in a row show it once.
						showAuthErrorDialog(initMessage.getAuthError());
					}

					// affichage des modules
					if (initMessage.isAuthenticated())
					{
						if (initMessageLast == null || !initMessageLast.getIdentifier().equals(initMessage.getIdentifier()))
						{
							// Modules are delivered again only when the identifier changes, so a
							// repeated init with the same identifier is ignored.
							onModulesReceived(initMessage.getModules());
						}
					}

					// maj message d'init
					initMessageLast = initMessage;
				}
				else
				{
					// initMessageLast is left unchanged, so the next successful init is compared
					// with the last initialized message.
					showInitErrorDialog();
				}
			}
			else if (event.matchesAction("EVT_REBOOT_KING"))
			{
				kingHelper.restartAfterDelay(2000);
			}
			else if (event.matchesAction("EVT_MAJ_CONFIG"))
			{
				postShowSystemUpdated();
			}
			else if (event.matchesAction("EVT_DEM_AUTH"))
			{
				kingHelper.restartAfterDelay(2000);
			}
			else if (event.matchesAction("EVT_SERVICE_SHOW_MESSAGE"))
			{
				// The param extra is unboxed to int; if it is missing, the unboxing throws.
				showMessageDialog(getInfoMessage((Integer) event.getExtra("EVT_SERVICE_SHOW_MESSAGE_PARAM_ID")));
			}
		}
		else if (event.matchesClass(IpManagementHandler.class))
		{
			if (event.matchesAction("EVT_GCMD_REBOOT"))
			{
				// A remote reboot command reuses the system-updated dialog and its 15-second
				// countdown.
				postShowSystemUpdated();
			}
			else if (event.matchesAction("EVT_GCMD_SHUTDOWN"))
			{
				postShowPowerOff();
			}
			else if (event.matchesAction("EVT_GCMD_SHUTDOWN_CANCEL"))
			{
				// A shutdown cancel goes through the handler too, so it runs in order after any
				// pending show request.
				postDismiss();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Registers both event sources; onDestroy unregisters the same two.
		eventRegistry = new LocalBroadcastHelper(getClass(), this, this);
		eventRegistry.register(MainService.class);
		eventRegistry.register(IpManagementHandler.class);

		kingHelper = new MenuController(this);

		// Modules passed in the launching intent are forwarded only when stateObserver is already
		// set at this point and implements ListResultListener.
		if (getIntent().hasExtra("modules") && stateObserver != null)
		{
			if (stateObserver instanceof ListResultListener)
				((ListResultListener) stateObserver).onListReceived(getIntent().getStringArrayListExtra("modules"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuOptions options = new MenuOptions();

		// The subclass runs first so that options.showItems is set before setupMenu reads it; the
		// MenuController resource is inflated after the subclass's items.
		onBuildMenu(menu, options);

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(kingHelper.getMenuResource(), menu);

		kingHelper.setupMenu(menu, options.showItems);

		return true;
	}

	@Override
	protected void onDestroy()
	{
		eventRegistry.unregister(MainService.class);
		eventRegistry.unregister(IpManagementHandler.class);

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		kingHelper.onMenuItemSelected(item);

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Refreshes the maintenance items each time the menu is about to be shown.
		kingHelper.updateMaintenanceMenu(menu);

		return true;
	}

	@Override
	public void onUserInteraction()
	{
		// Each touch or key interaction is reported to SupervisionService before the default
		// handling.
		SupervisionService.indiquerChangementEtat();

		super.onUserInteraction();
	}
}
