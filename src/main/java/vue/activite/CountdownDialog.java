/*
 * Shows a non-cancelable two-button alert in which one button counts down the remaining seconds,
 * and reports the result through DialogCallback. show() builds the AlertDialog, shows it unless
 * the activity is finishing, then starts a ButtonCountdownTimer that ticks every 500 ms. Each
 * button listener cancels that timer before calling onPositive or onNegative, and the timer's
 * onFinish calls onTimeout and then hides the dialog. The inner classes read the outer fields
 * directly, so texts, positiveSelected and callback must be set before show().
 */
package vue.activite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.widget.Button;

class CountdownDialog
{
	/**
	 * Only stores the arguments; nothing is built until show(), and timeoutMillis becomes the
	 * countdown length.
	 */
	public CountdownDialog(Activity activity, String title, String message, String positiveText, String negativeText, int timeoutMillis, DialogCallback callback)
	{
		super();

		this.activity = activity;
		this.callback = callback;
		this.titleText = title;
		this.messageText = message;
		this.positiveText = positiveText;
		this.negativeText = negativeText;
		this.durationMillis = timeoutMillis;
	}

	private Activity activity;
	/**
	 * Opaque caller data that this class never reads; it is only handed back through getTag.
	 */
	Object tag;
	String titleText;
	String messageText;
	String positiveText;
	String negativeText;
	/**
	 * Chooses which button label carries the countdown; it defaults to the positive one and
	 * changes only the label, not which callback fires on timeout.
	 */
	boolean positiveSelected = true;
	AlertDialog dialog;
	CountDownTimer countDownTimer;
	int durationMillis;
	DialogCallback callback;

	public Object getTag()
	{
		return tag;
	}

	public void setTag(Object tag)
	{
		this.tag = tag;
	}

	public void setPositiveSelected(boolean positiveSelected)
	{
		this.positiveSelected = positiveSelected;
	}

	public void show()
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);

		if (titleText != null)
			dialogBuilder.setTitle(titleText);
		dialogBuilder.setCancelable(false);
		if (messageText != null)
			dialogBuilder.setMessage(messageText);
		dialogBuilder.setPositiveButton(positiveText, new ConfirmClickListener(this));
		dialogBuilder.setNegativeButton(negativeText, new CancelClickListener(this));

		dialog = dialogBuilder.create();

		if (!activity.isFinishing())
			dialog.show();

		// The timer starts even when the dialog was not shown, so onTimeout still fires after
		// durationMillis.
		countDownTimer = new ButtonCountdownTimer(durationMillis, 500, this).start();
	}

	abstract class CountdownTimerBase extends CountDownTimer
	{
		final CountdownDialog owner;
		public CountdownTimerBase(long millisInFuture, long countDownInterval, CountdownDialog owner)
		{
			super(millisInFuture, countDownInterval);

			this.owner = owner;
		}
	}

	abstract class ButtonClickListenerBase implements DialogInterface.OnClickListener
	{
		final CountdownDialog owner;

		protected ButtonClickListenerBase(CountdownDialog owner)
		{
			this.owner = owner;
		}
	}

	class ConfirmClickListener extends ButtonClickListenerBase
	{
		ConfirmClickListener(CountdownDialog owner)
		{
			super(owner);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Cancelling first keeps onFinish from also reporting a timeout after the user has
			// chosen.
			if (countDownTimer != null)
				countDownTimer.cancel();

			callback.onPositive(owner);
		}
	}

	class CancelClickListener extends ButtonClickListenerBase
	{
		CancelClickListener(CountdownDialog owner)
		{
			super(owner);
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			if (countDownTimer != null)
				countDownTimer.cancel();

			callback.onNegative(owner);
		}
	}

	class ButtonCountdownTimer extends CountdownTimerBase
	{
		public ButtonCountdownTimer(long millisInFuture, long countDownInterval, CountdownDialog owner)
		{
			super(millisInFuture, countDownInterval, owner);
		}

		@Override
		public void onTick(long millisUntilFinished)
		{
			Button targetButton;

			if (positiveSelected)
			{
				targetButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

				// getButton can yield null when the dialog's views do not exist, for example if it
				// was never shown; the tick is then skipped.
				if (targetButton == null)
					return;

				// Rounds to the nearest second: 14500 ms left gives 14.5, shown as "(15)"; with
				// 500 ms ticks the label refreshes twice per second.
				targetButton.setText(positiveText + " (" + Math.round((double) millisUntilFinished / 1000) + ")");
			}
			else
			{
				targetButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

				if (targetButton == null)
					return;

				targetButton.setText(negativeText + " (" + Math.round((double) millisUntilFinished / 1000) + ")");
			}
		}

		@Override
		public void onFinish()
		{
			// The callback runs before hide(), so it still sees the dialog on screen.
			callback.onTimeout(owner);

			owner.dialog.hide();
		}
	}

	interface DialogCallback
	{
		void onPositive(CountdownDialog dialog);
		void onNegative(CountdownDialog dialog);
		void onTimeout(CountdownDialog dialog);
	}
}
