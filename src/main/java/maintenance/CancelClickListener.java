/*
 * Handles a tap on a row's delete icon by asking for confirmation before an image transmission is
 * cancelled. The dialog's Yes button goes to ConfirmCancelListener, which reaches the owning
 * activity through the adapter held here. The No button goes to DismissListener.
 */
package maintenance;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import lantanix.CameraPhotoSequence.PendingPicture;

final class CancelClickListener implements View.OnClickListener {
	final VAct_Maintenance_Images.ImageAdapter adapter;
	final PendingPicture picture;
	CancelClickListener(VAct_Maintenance_Images.ImageAdapter imageAdapter, PendingPicture pic) {
		adapter = imageAdapter;
		picture = pic;
	}
	@Override
	public void onClick(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
		builder.setTitle("Annulation")
			.setMessage("Voulez-vous vraiment annuler la transmission de cette image ?")
			.setPositiveButton("Oui", new ConfirmCancelListener(this))
			.setNegativeButton("Non", new DismissListener(this));
		AlertDialog dialog = builder.show();
		// getIdentifier returns 0 when the platform has no such id, hence the positive check
		// before looking up the title view and centring it.
		int textViewId = v.getContext().getResources().getIdentifier("alertTitle", "id", "android");
		if(textViewId>0)
		{
		   TextView t = (TextView) dialog.findViewById(textViewId);
		   if(t!=null)
		      t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		}
	}
}
