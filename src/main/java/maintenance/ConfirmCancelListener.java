/*
 * On the dialog's Yes button, asks the images activity to cancel that picture's transmission,
 * reaching it through the originating listener's adapter.
 */
package maintenance;

import android.content.DialogInterface;

final class ConfirmCancelListener implements DialogInterface.OnClickListener {
	final CancelClickListener cancelListener;

	ConfirmCancelListener(CancelClickListener cancelClickListener) {
		cancelListener = cancelClickListener;
	}

	public void onClick(DialogInterface dialog, int id) {
		cancelListener.adapter.activity.cancelImage(cancelListener.picture);
	}
}
