/*
 * Closes the cancellation dialog when No is pressed and leaves the picture's transmission
 * untouched.
 */
package maintenance;

import android.content.DialogInterface;

final class DismissListener implements DialogInterface.OnClickListener {
	final CancelClickListener cancelListener;

	DismissListener(CancelClickListener cancelClickListener) {
		cancelListener = cancelClickListener;
	}

	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
