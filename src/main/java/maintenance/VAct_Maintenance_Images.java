/*
 * Maintenance screen listing pictures waiting to be transmitted. It offers per-image retry, cancel
 * and view actions, bulk retry and cancel buttons, and on some devices a copy of the photos to a
 * USB key. The activity does not edit the transmission list itself: it emits MAINT_IMG_* events
 * and redraws when GPIC_IMG_TO_SEND supplies a list or GPIC_NOTIFY_DATA_CHANGED reports a change.
 * The USB export runs saveOnUsb, then chooseUsbKey or askKeepCopy, then copyImagesToUsb. The
 * export button stays disabled until one of those dialogs ends.
 */
package maintenance;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.config.AppConfig;
import app.cache2.GlobalLogger;
import app.log.LogListener.LogLevel;
import lantanix.CameraControl;
import lantanix.CameraPhotoSequence;
import lantanix.CameraPhotoSequence.PendingPicture;
import lantanix.VAct_Photos_Sauve;
import app.text.CommonUtils;

public class VAct_Maintenance_Images extends
		EventFragmentActivity {
	
	/**
	 * Shared by all USB dialogs: Back closes the dialog and re-enables the export button. It
	 * returns true for every key, so each key event counts as handled.
	 */
	private DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				dialog.dismiss();
				saveOnUsbButton.setEnabled(true);
			}
			return true;
		}
	};
	private ListView imageListView;
	private Button cancelAllButton;
	private Button resendAllButton;
	private Button saveOnUsbButton;
	private ImageAdapter imageAdapter;
	
	/**
	 * Set in onCreate and read by the adapter's rows: blue for uploading, white for idle and dark
	 * red for the delete icon.
	 */
	private int colorUploading;
	private int colorIdle;
	private int colorDelete;

	/**
	 * Package-private so ConfirmCancelListener can reach it through the adapter; it only emits the
	 * cancel event carrying the picture.
	 */
	final void cancelImage(PendingPicture pic) {
		notifyEventWithArgs("MAINT_IMG_CANCEL", "MAINT_IMG_CANCEL_PARAM_PIC", pic);
	}

	/**
	 * Copies the .jpg files of the photos directory into a new timestamped folder on the key. When
	 * keepCopy is false, each original is deleted once its copy has succeeded.
	 */
	private void copyImagesToUsb(File usbKey, boolean keepCopy) {
		File imgDir = new File(AppConfig.photosDirectory);
		File[] images = imgDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jpg");
			}
		});
		// listFiles returns null when the directory is missing or unreadable. An empty array then
		// lets the summary report "0/0".
		if(images == null)
			images = new File[0];
		
		// Write access is obtained first. If that fails nothing is copied, and the calling dialog
		// still re-enables the export button.
		if(!CameraPhotoSequence.mountKeyWithWritePermission2(usbKey)) {
			Toast.makeText(this, "Impossible d'écrire sur la clé USB", Toast.LENGTH_SHORT).show();
			GlobalLogger.logWithCode(LogLevel.erreur,
					"Copie sur clé USB : " + "Impossible de donner les droits en écriture à la clé USB (l'appareil est-il root ?)", 16);
			return;
		}
		// Each export goes to a new folder named with the current time in
		// CameraControl.timestampFormat.
		File targetDir = new File(usbKey.getAbsolutePath() + "/King_Images_" + CameraControl.timestampFormat.format(new Date()));
		targetDir.mkdir();
		
		// This check decides success whether mkdir created the folder or the folder already
		// existed.
		if(targetDir.isDirectory() && targetDir.canWrite()) {
			int nbCopied = 0;
			// An original is deleted only after its own copy succeeded, so a failed copy leaves
			// the source in place and is not counted.
			for(File img : images)
				if(VAct_Photos_Sauve.copyFile(img, new File(targetDir.getAbsolutePath() + File.separator + img.getName()))) {
					++nbCopied;
					if(!keepCopy)
						img.delete();
				}
			// Builds the French summary with plural endings. With 1 copied and keepCopy it reads
			// "1/3 image copiée"; with 2 moved it reads "2/3 images déplacées"; 0 is treated as
			// plural.
			String txt = " image" + (nbCopied != 1 ? "s " : " ") + (keepCopy ? "copiée" : "déplacée") + (nbCopied != 1 ? "s" : "");
			Toast.makeText(this, nbCopied + "/" + images.length + txt, Toast.LENGTH_SHORT).show();
			GlobalLogger.logWithCode(LogLevel.info,
					"Copie sur clé USB : " + nbCopied + "/" + images.length + txt, 16);
		} else {
			Toast.makeText(this, "Impossible d'écrire sur la clé USB", Toast.LENGTH_SHORT).show();
			GlobalLogger.logWithCode(LogLevel.erreur,
					"Copie sur clé USB : " + "Impossible d'écrire sur la clé ou la clé n'est plus présente", 16);
		}
	}
	
	private void resendAll() {
		notifyEvent("MAINT_IMG_RESEND_ALL");
	}
	
	/**
	 * Each entry of the mount directory counts as one key. None shows a warning, exactly one goes
	 * straight to the keep-copy question, and several ask the user to pick one first.
	 */
	private void saveOnUsb() {
		File usbDir = new File("/tmp/udev/dev/.mnt/");
		File[] usbKeys = (usbDir.listFiles() != null) ? usbDir.listFiles() : new File[0];
		switch(usbKeys.length) {
		case 0:
			showNoUsbDialog();
			break;
			
		case 1:
			askKeepCopy(usbKeys[0]);
			break;
			
		default:
			chooseUsbKey(usbKeys);
			break;
		}
	}
	
	/**
	 * Lists the keys by folder name; the chosen index maps back to the same position in usbKeys.
	 */
	private void chooseUsbKey(final File[] usbKeys) {
		String[] paths = new String[usbKeys.length];
		for(int i=0;i<usbKeys.length;++i)
			paths[i] = usbKeys[i].getName();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Veuillez choisir une clé USB");
		builder.setItems(paths, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				askKeepCopy(usbKeys[which]);
			}
		});
		builder.setOnKeyListener(keyListener);
		builder.show();
	}
	
	/**
	 * Yes keeps the originals (copy) and No deletes them after copying (move); both then re-enable
	 * the export button.
	 */
	private void askKeepCopy(final File usbKey) {
		DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch(id) {
				case DialogInterface.BUTTON_NEGATIVE:
					copyImagesToUsb(usbKey, false);
					break;
					
				case DialogInterface.BUTTON_POSITIVE:
					copyImagesToUsb(usbKey, true);
					break;
				}
				
				saveOnUsbButton.setEnabled(true);
				dialog.dismiss();
			}
		};
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Sauvegarde");
		dialog.setMessage("Voulez-vous garder une copie des images sur la tablette ?");
		dialog.setPositiveButton("Oui", click);
		dialog.setNegativeButton("Non", click);
		dialog.setOnKeyListener(keyListener);
		dialog.show();
	}
	
	private void showNoUsbDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Aucune clé USB détectée");
		dialog.setMessage("Veuillez vérifier qu'une clé USB compatible est connectée");
		dialog.setOnKeyListener(keyListener);
		dialog.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				saveOnUsbButton.setEnabled(true);
			}
		});
		dialog.show();
	}
	
	private void retryImage(PendingPicture pic) {
		notifyEventWithArgs("MAINT_IMG_TRY_AGAIN", "MAINT_IMG_TRY_AGAIN_PARAM_PIC", pic);
	}
	
	/**
	 * Counts the pictures whose getSent() is true, which are shown as uploading, against the rest.
	 * Retry-all is enabled only when some are unsent, and cancel-all only when some are sent. A
	 * count appears in the label when it is above one: 5 pictures with 2 sent give a retry label
	 * with 3 and a cancel label with 2.
	 */
	private void updateButtons() {
		int sent = 0;
		for (int i=0; i < imageAdapter.getCount(); ++i) {
			PendingPicture pic = imageAdapter.getItem(i);
			if (pic.getSent())
				++sent;
		}
		int unsent = imageAdapter.getCount() - sent;
		if (unsent != 0) {
			String s = unsent != 1 ? getResources().getString(R.string.ressayer_les_) + unsent + getResources().getString(R.string.envois) : getResources().getString(R.string.ressayer_envoi);
			resendAllButton.setText(s);
			resendAllButton.setEnabled(true);
		} else {
			resendAllButton.setText(R.string.ressayer_envois_2);
			resendAllButton.setEnabled(false);
		}
		
		if(sent != 0) {
			String s = sent != 1 ? getResources().getString(R.string.annuler_les_) + sent + getResources().getString(R.string.envois) : getResources().getString(R.string.annuler_envoi);
			cancelAllButton.setText(s);
			cancelAllButton.setEnabled(true);
		} else {
			cancelAllButton.setText(R.string.annuler_envois_2);
			cancelAllButton.setEnabled(false);
		}
	}
	
	private void cancelAll() {
		notifyEvent("MAINT_IMG_CANCEL_ALL");
	}

	@Override
	protected void setupContent() {}

	@Override
	public void releaseResources() {}

	@Override
	protected String getStateId() {
		return "gestionphoto";
	}

	@Override
	public void onEventReceived(Object sender, String eventId, Map<String, Object> args) {
		// A new list replaces the adapter entirely. GPIC_NOTIFY_DATA_CHANGED relies on a list
		// having arrived first, since it uses imageAdapter directly.
		if("GPIC_IMG_TO_SEND".equalsIgnoreCase(eventId)) {
			@SuppressWarnings("unchecked")
			List<PendingPicture> pics = (List<PendingPicture>)args.get("GPIC_IMG_TO_SEND_PARAM_LIST");
			imageAdapter = new ImageAdapter(this, pics);
			imageListView.setAdapter(imageAdapter);
		} else if("GPIC_NOTIFY_DATA_CHANGED".equalsIgnoreCase(eventId)){
			imageAdapter.notifyDataSetChanged();
		} else return;
		// Reached only for the two handled events; any other event returns before the buttons are
		// recounted.
		updateButtons();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activite_maintenance_images);
		
		imageListView = (ListView)findViewById(R.id.MaintImg_imgListView);
		
		cancelAllButton = (Button)findViewById(R.id.MaintImg_cancelAllButton);
		cancelAllButton.setText(R.string.annuler_envois);
		// Both bulk buttons start disabled with their initial labels until updateButtons sees a
		// list.
		cancelAllButton.setEnabled(false);
		cancelAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelAll();
			}
		});
		
		resendAllButton = (Button)findViewById(R.id.MaintImg_resendAllButton);
		resendAllButton.setText(R.string.ressayer_envois);
		resendAllButton.setEnabled(false);
		resendAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resendAll();
			}
		});
		
		saveOnUsbButton = (Button)findViewById(R.id.MaintImg_saveOnUSBKeyButton);
		// The USB export is offered only where AppConfig's device check passes. Elsewhere the
		// button keeps its layout visibility and has no click handler.
		if (AppConfig.isParrotDevice()) {
			saveOnUsbButton.setText(R.string.copier_images_cle);
			saveOnUsbButton.setVisibility(View.VISIBLE);
			saveOnUsbButton.setEnabled(true);
			saveOnUsbButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Disabled at once so a second export cannot start; the dialogs that follow
					// re-enable it.
					saveOnUsbButton.setEnabled(false);
					saveOnUsb();
				}
			});
		}
		
		colorUploading = getResources().getColor(R.color.material_blue);
		colorIdle = Color.WHITE;
		colorDelete = getResources().getColor(R.color.material_dark_red);
		
		// Requested once the views and colours are set up, because the list handler and the row
		// drawing use them.
		notifyEvent("MAINT_IMG_GET_LIST");
	}
	
	class ImageAdapter extends ArrayAdapter<PendingPicture> {
		final VAct_Maintenance_Images activity;
		/**
		 * One animation shared by every row: alpha goes from 1 to 0.3 and back every 1000 ms,
		 * forever. It is started at construction, so every row that attaches it blinks in step.
		 */
		private final AlphaAnimation blinkAnimation = new AlphaAnimation(1, 0.3f);
		
		public ImageAdapter(Context context, List<PendingPicture> objects) {
			super(context, 0, objects);
			activity = VAct_Maintenance_Images.this;
			blinkAnimation.setRepeatCount(Animation.INFINITE);
			blinkAnimation.setRepeatMode(Animation.REVERSE);
			blinkAnimation.setDuration(1000);
			blinkAnimation.start();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final PendingPicture picture = getItem(position);
			if(convertView == null)
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.maintenance_images_item, parent, false);
			
			TextView nameTextView = (TextView)convertView.findViewById(R.id.MaintImg_imageFilename);
			final ImageView uploadImageView = (ImageView)convertView.findViewById(R.id.MaintImg_uploadImageView);
			ImageView deleteImageView = (ImageView)convertView.findViewById(R.id.MaintImg_cancelImageView);
			
			nameTextView.setText(picture.file.getName());
			nameTextView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Returns without doing anything when no app can handle viewing.
					if(!CommonUtils.hasActivityFor(v.getContext(), Intent.ACTION_VIEW)) return;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Up to API 23 a file URI is used. Later versions get a content URI from the
					// FileProvider, which the viewer can read through the grant flag.
					Uri uri = Build.VERSION.SDK_INT <= 23 ? Uri.fromFile(picture.file)
							: FileProvider.getUriForFile(activity, "fr.evvolia.king.fileprovider", picture.file);
					
					intent.setDataAndType(uri, "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					startActivity(intent);
				}
			});
			
			int color;
			if(picture.getSent()) {
				uploadImageView.setAnimation(blinkAnimation);
				uploadImageView.setEnabled(false);
				uploadImageView.setImageResource(R.drawable.ic_upload);
				color = colorUploading;
			} else {
				uploadImageView.setAnimation(null);
				uploadImageView.setEnabled(true);
				uploadImageView.setImageResource(R.drawable.ic_refresh);
				color = colorIdle;
			}
			uploadImageView.setColorFilter(color);
			
			uploadImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Switches the row to the uploading look at once, before any data-changed
					// event, then asks for a retry of this picture.
					v.setAnimation(blinkAnimation);
					v.setEnabled(false);
					ImageView iv = (ImageView)v;
					iv.setImageResource(R.drawable.ic_upload);
					iv.setColorFilter(colorUploading);
					retryImage(picture);
				}
			});
			
			deleteImageView.setImageResource(R.drawable.ic_delete);
			deleteImageView.setColorFilter(colorDelete);
			// Cancelling goes through a confirmation dialog; the listener keeps this adapter so it
			// can reach the activity.
			deleteImageView.setOnClickListener(new CancelClickListener(this, picture));
			return convertView;
		}
		
	}
}
