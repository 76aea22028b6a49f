/*
 * Screen that takes the freshly captured photo described by the "dataPhoto" intent extra, waits
 * for its file, stamps position data and the logo on it, and then shows a form for activity,
 * operation and comment. LoadPhotoTask does the wait and the first overlay in the background and
 * then builds the form. A save click runs SaveTask, which overlays again with the entered
 * metadata, writes the note, removes temporary files, moves the image into photo storage and can
 * export a KMZ, before either finishing locally or copying the image into the mission's send
 * folder. imageFile is shared by both tasks and the UI, and the instance-state keys let a
 * recreated activity skip the load step. The activity finishes with result 11 (saved), 22 (sent),
 * 44 (send copy failed) or 33 (discarded).
 */
package lantanix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fr.evvolia.king.R;

import framework.affichage.desktop.EventFragmentActivity;

import app.config.AppConfig;
import app.cache2.GlobalLogger;
import app.config3.ConfigStore;
import app.text.CommonUtils;
import app.log.LogListener.LogLevel;
import app.tracker.PhotoData;

import photo.incrust.PhotoEntry;
import photo.incrust.PhotoIncrustation;
import photo.incrust.PhotoMetadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import lantanix.images2.Photo_Utils2;

/**
 * Activité permettant la gestion des incrustations et la sauvegarde et les métadonnées de la photo.
 */
public class VAct_Photos_Sauve extends EventFragmentActivity implements View.OnClickListener
{
	/**
	 * Ten seconds expressed in nanoseconds, compared against differences of System.nanoTime().
	 */
	public static final long PHOTO_TIMEOUT_NANOS = TimeUnit.MILLISECONDS.toNanos(10000);
	
	// Attributs
	private EditText commentField;
	private TextView photoLabel;
	private Spinner activitySpinner;
	private Spinner operationSpinner;	
	private Button saveAndSendButton;
	private Button saveButton;
	private Button cancelButton;	
	// Points commun
	private ImageView snapshotView;
	private String missionId;
	private PhotoIncrustation photoProcessor;
	private ProgressDialog progressDialog;
	private Bitmap savedBitmap;
	
	/**
	 * Stays null until LoadPhotoTask or a restored state sets it; a non-null value in onCreate
	 * means the overlay has already been applied.
	 */
	private File imageFile = null;
	/**
	 * Banner image written during the overlay by saveAnnotatedPhoto and removed by
	 * deleteTempFiles.
	 */
	private File bandeauFile = new File(AppConfig.tmpDirectory+"/bandeau.png");
	private PhotoData photoData;
	
	/**
	 * -1 means no selection was restored; initViews applies only values above -1.
	 */
	private int activityId = -1;
	private int operationId = -1;
	private String comment = "";	
		
	/* Gestion du cycle de vie */
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activite_images_loading);
		((TextView)findViewById(R.id.loadingTextView)).setText(R.string.traitement_en_cours);
		// Typed as PhotoIncrustation, and applyOverlay checks for Photo_Utils2 to pick the overlay
		// call.
		photoProcessor = new Photo_Utils2(this);
		photoProcessor.register();
		
		if (getIntent().hasExtra("dataPhoto"))
		{			
			photoData = this.getIntent().getParcelableExtra("dataPhoto");
			
		}
		else
			photoData = null;
		
		missionId = getIntent().getStringExtra("idMission");		
		
		// Runs before the imageFile test, so after recreation the already overlaid file is shown
		// directly instead of being processed again.
		restoreState(savedInstanceState);		
		
		if (photoData != null)
		{
			if (imageFile == null)
				new LoadPhotoTask().execute();
			else
				initViews();
		}
		else
			finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		// The widgets exist only after initViews, so a state saved while loading is still running
		// skips them.
		if (activitySpinner != null)
			outState.putInt("idActivite",activitySpinner.getSelectedItemPosition());
		
		if (operationSpinner != null)
			outState.putInt("idOperation",operationSpinner.getSelectedItemPosition());
		
		if (commentField != null)
			outState.putString("commentaire",commentField.getText().toString());
		
		if (imageFile != null)
			outState.putSerializable("imgSrc", imageFile);
		
		// The scaled preview is not saved; initViews() decodes it again from the image file.
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		super.onRestoreInstanceState(savedInstanceState);
		restoreState(savedInstanceState);
	}
	
	private void restoreState(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey("idActivite"))
				activityId = savedInstanceState.getInt("idActivite");
			
			if (savedInstanceState.containsKey("idOperation"))
				operationId = savedInstanceState.getInt("idOperation");
			
			if (savedInstanceState.containsKey("commentaire"))
				comment = savedInstanceState.getString("commentaire");
			
			if (savedInstanceState.containsKey("imgSrc"))
				imageFile = (File) savedInstanceState.getSerializable("imgSrc");
			
			if (savedInstanceState.containsKey("savedBmp"))
				savedBitmap = (Bitmap) savedInstanceState.getParcelable("savedBmp");
			
		}
	}
	
	/**
	 * Background loading: waits for the capture file, picks the output name, creates a blank image
	 * when no capture arrived, and applies the first overlay.
	 */
	private class LoadPhotoTask extends AsyncTask<Void,Void,Void>
	{
		@Override
		protected Void doInBackground(Void... params)
		{
			// getDescription() gives the path where the capture file is awaited; deleteTempFiles
			// removes that same path later.
			File data = new File(photoData.getDescription()); 

			long startTime = System.nanoTime();
			// Polls every 50 ms until the file appears or 10 s have passed, so at most about 200
			// checks are made.
			while(!data.exists() && System.nanoTime() - startTime < PHOTO_TIMEOUT_NANOS)
			{
				try
				{
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{					
				}
			}			
			
			// A non-empty getComment() takes priority as the base of the output name; either way
			// ".jpg" is appended.
			if (!photoData.getComment().equals(""))
				imageFile = new File(photoData.getComment()+".jpg");
			else
				imageFile = new File(photoData.getDescription()+".jpg");
			
			
			// If the capture is still missing after the timeout, a blank image is created so that
			// the overlay and the form can still proceed as a note.
			if (!data.exists()) 
			{
				GlobalLogger.logWithCode(LogLevel.erreur, "Image " + imageFile.getName()+" -> la photo n'a pas été prise, création d'une note", 16);
			
				photoProcessor.createBlankImage(imageFile);
			}
			// Null metadata stamps only the position data and the logo; SaveTask stamps again once
			// the user has filled in the form.
			applyOverlay(null);
			GlobalLogger.logWithCode(LogLevel.info, "Image " + imageFile.getName()+" -> incrustation ok", 16);
			return null;
		}		
		
		@Override
		protected void onPostExecute(Void result)
		{		
			// Runs on the UI thread, which is needed because initViews replaces the loading
			// layout.
			initViews();
		}
	}
	
	@Override
	public void onBackPressed()
	{
		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder (this);
 		dlgBuilder.setCancelable(false);
 		dlgBuilder.setTitle(R.string.photo_sortie_sans_sauver);
 		dlgBuilder.setIcon(android.R.drawable.ic_dialog_info);
 		
 		dlgBuilder.setMessage(R.string.photo_annuler_saisie);
 		dlgBuilder.setPositiveButton(R.string.yes_text, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				discardAndFinish();				
			}	
		});
 		
        // A null listener makes "no" simply close the dialog and keep the form.
        dlgBuilder.setNegativeButton(R.string.no_text, null);
        
        dlgBuilder.show();
	}
	
	private void discardAndFinish()
	{
		// Removes the raw capture and the banner first, then the stamped image, so a discard
		// leaves no file behind.
		deleteTempFiles();
		if (imageFile != null && imageFile.exists()) 
		{			
			imageFile.delete();
			
			GlobalLogger.logWithCode(LogLevel.info, "Image " + imageFile.getName()+" -> image supprimée", 16);

			Toast.makeText(this, R.string.photo_image_supprime, Toast.LENGTH_LONG).show();					
			
		}
		// On signale que l'utilisateur ne souhaite pas prendre une photo
		setResult(33);
		finish();
	}
	
	@Override
	public void onClick(View view)
	{
		// -1 means no save; cancel is handled directly inside the switch.
		int action = -1;
		switch(view.getId())
		{			
		case R.id.photos_sauve_saveAndSendButton:
			action = 1;
			break;
		case R.id.photos_sauve_saveButton:
			action = 0;
			break;
		case R.id.photos_sauve_cancelButton:
			discardAndFinish();
			break;			
		}
		
		if (action != -1)
			startSave(action);		
	}
	
	@Override
	protected void setupContent()
	{
	}
	
	@Override
	public void releaseResources()
	{
	}
	
	@Override
	protected String getStateId()
	{
		return "gestionphoto";
	}
	
	@Override
	public void onEventReceived(Object source, String eventName, Map<String, Object> eventParams)
	{
	}
	
	/**
	 * Initialise les différents éléments de l'interface utilisateur.
	 */
	private void initViews()
	{
			
		setContentView(R.layout.activite_photos_sauve);
		commentField = (EditText) findViewById(R.id.photos_sauve_editCommentaires);
		photoLabel = (TextView) findViewById(R.id.photos_sauve_lblPhoto);
		activitySpinner = (Spinner) findViewById(R.id.photos_sauve_cbNature1);
		operationSpinner = (Spinner) findViewById(R.id.photos_sauve_cbNature2);
		snapshotView = (ImageView) findViewById(R.id.photos_sauve_snapShot);
		saveAndSendButton = (Button) findViewById(R.id.photos_sauve_saveAndSendButton);
		saveButton = (Button) findViewById(R.id.photos_sauve_saveButton);
		cancelButton = (Button) findViewById(R.id.photos_sauve_cancelButton);
		
		saveAndSendButton.setOnClickListener(this);
		// INVISIBLE hides the send button but keeps its space in the layout when video_envoi_ip is
		// false.
		saveAndSendButton.setVisibility(ConfigStore.getBoolean("video_envoi_ip", true)? View.VISIBLE : View.INVISIBLE);
		saveButton.setOnClickListener(this);			
		cancelButton.setOnClickListener(this);
		
		populateSpinner(activitySpinner, getString(R.string.photo_activite),ConfigStore.getStoredString("photo_list_activite", null));
		populateSpinner(operationSpinner, getString(R.string.photo_operation),ConfigStore.getStoredString("photo_list_operation", null));
				
		if (!comment.isEmpty())
			commentField.setText(comment);
		
		if (activityId > -1)
			activitySpinner.setSelection(activityId);		
		
		if (operationId > -1)	
			operationSpinner.setSelection(operationId);		
		
		if (imageFile != null)
		{
			// Reuses an existing preview; otherwise decodes a reduced copy from the stamped file.
			if (savedBitmap == null)			
				savedBitmap = decodeScaledBitmap(imageFile.getAbsolutePath());			
		
			snapshotView.setImageBitmap(savedBitmap);
			snapshotView.setVisibility(View.VISIBLE);
		}
		else
			snapshotView.setVisibility(View.GONE);
		
		// Shows the PR text when the position is valid and has a PR, "geoloc unavailable" when it
		// is valid without a PR, and "GPS inactive" otherwise.
		if (photoData.isPositionOk())
		{	
			if (photoData.hasPr())
				photoLabel.setText(photoData.toString());
			else
				photoLabel.setText(R.string.geoloc_indisponible);
		}
		else
			photoLabel.setText(R.string.gps_inactif);		
	}
	
	/**
	 * Fait un décodage de la photo de manière à réduire la résolution de la photo. Cette bitmap servira pour l'affichage.
	 * @param imgPath le chemin d'accès de la photo
	 */
	private Bitmap decodeScaledBitmap(String imgPath)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first decode reads only the dimensions into options, without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, options);
		
		// PhotoIncrustation computes the sample size from those bounds and an 800×600 target, and
		// the second decode uses it to produce the smaller bitmap.
		int inSampleSize = PhotoIncrustation.calculateInSampleSize(options, 800, 600);	
		
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		
		return BitmapFactory.decodeFile(imgPath, options);
	}
	
	private void populateSpinner(Spinner spinner, String prompt, String stringList)
	{
		String[] spinnerValues;
		
		if (stringList != null)
		{
			spinnerValues = stringList.split(",");
			// "a,b" splits into ["a","b"], whereas "" splits into [""], so the length test turns
			// an empty setting into no values instead of one blank entry.
			if (spinnerValues == null || stringList.length() == 0)
				spinnerValues = new String[0];
		}
		else
			spinnerValues = new String[0];
		
		// Index 0 is reserved for the "undefined" label, so "a,b" gives [undefined, a, b];
		// getSpinnerValue treats position 0 as no choice.
		String[] values = new String[spinnerValues.length+1];		
		System.arraycopy(spinnerValues, 0, values, 1, spinnerValues.length);		
		values[0] = getString(R.string.photo_sauve_non_defini);
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, values);
		spinner.setPrompt(prompt);
		arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(arrayAdapter);
	}

	/**
	 * Renomme l'image prise à partir de la saisie de l'utilisateur et de la localisation courante.
	 */	
	private void renameImageFile()
	{				
		String destinationprefix = AppConfig.photosStorageDirectory;
		AppConfig.ensureDirectory(destinationprefix);
		
		String imageName;
		int format = ConfigStore.getInt("video_format_nom",0);
		// Format 1 builds the name from the photo's title, PR and label; any other value builds it
		// from the user and the form fields.
		if (format == 1)
		{			
			String imgName = imageFile.getName();
			String pr = "";
			if (photoData.getPrPair().length > 1)
			{
				// With a PR pair of 12 and 5 this gives "12_005", because the second value is
				// zero-padded to three digits.
				pr = photoData.getPrPair()[0]+"_"+String.format("%1$03d", photoData.getPrPair()[1]);				
			}
			imageName = photoData.getTitle()+"_"+ pr +"_"+photoData.getLabel()+"_"+imgName;
		}
		else
		{
			// Each part is cleaned and truncated, and a trailing "_" is added; empty fields add
			// nothing. For example, a username "abcdefghijkl" becomes "abcdefghij_".
			String userId = sanitizeName(ConfigStore.getStoredString("username",""),10);
			String nature1 = sanitizeName(getSpinnerValue(activitySpinner),4);
			String nature2 = sanitizeName(getSpinnerValue(operationSpinner),4);
			String comment = sanitizeName(commentField.getText().toString(),20);
			imageName = userId+nature1+nature2+comment+imageFile.getName();				
		}		
		
		String imageDest = destinationprefix + imageName;
		// Accents are stripped from the whole destination path, directory included.
		imageDest = CommonUtils.removeAccents(imageDest);
		File newImage = new File(imageDest);
		// Rename is tried first; a copy is the fallback, for example when rename fails because the
		// two paths are on different file systems.
		boolean moved = imageFile.renameTo(newImage) || copyFile(imageFile, newImage);
		// When the move succeeds, imageFile holds the new path that the KMZ and send steps use.
		if (moved)
		{
			// After a copy the source still exists and is deleted; after a rename it no longer
			// exists.
			if (imageFile.exists())
				imageFile.delete();
			imageFile = newImage;
		}
	}	
	
	/**
	 * Enlève les caractères interdits dans les noms de fichiers, remplace les apostrophes par des _ et raccourcit les chaines en prenant en compte la longueur maximale.<br/>
	 * Rajoute un _ en fin de chaine.
	 * @param name la chaine à traiter
	 * @param max la longueur maximale
	 * @return la chaîne de caractères après traitement
	 */
	private String sanitizeName(String name, int max)
	{
		// Null gives "" and an empty string is returned unchanged, so empty fields never add a
		// lone "_".
		if (name == null)
		{
			return "";
		}
		else if (!name.isEmpty())
		{
			// Strips \ / : * ? " < > |, CR, LF, tab and form feed, and turns apostrophes into "_";
			// "l'eau" becomes "l_eau" before the suffix.
			String toReturn = name
			          .replaceAll("[\\\\/:*?\"<>|\r\n\t\f]", "")
			          .replaceAll("'", "_");
					
			// Truncation happens before the "_" is added, so the result can be max+1 characters
			// long.
			if (toReturn.length() > max)
				toReturn = toReturn.substring(0, max);
			
			toReturn += "_";
			
			return toReturn;						
		}
		else
			return name;
		
	}
	
	
	/**
	 * Tâche de sauvegarde de la photo selon l'action choisie par l'utilisateur (0 : enregistrer, 1 : enregistrer et envoyer).
	 */	
private class SaveTask extends AsyncTask<Integer, Void, Integer>
	{
		
		@Override
		protected Integer doInBackground(Integer... args)
		{
			//On copie les données saisies par l'utilisateur
			int action = args[0];			
			// The form values are read once, so the overlay, the note and the name all use the
			// same input.
			String activity = getSpinnerValue(activitySpinner);
			String operation = getSpinnerValue(operationSpinner);
			String comment = commentField.getText().toString();
			
			//On enregistre les incrustations si des données ont été saisies
			if (!activity.isEmpty() || !operation.isEmpty() || !comment.isEmpty())
			{
				PhotoMetadata metadata = new PhotoMetadata(activity, operation, comment);
				applyOverlay(metadata);
				GlobalLogger.logWithCode(LogLevel.info, "Image " + imageFile.getName()+" -> incrustation ok", 16);
			}
			//On enregistre les notes et les photos
			photoProcessor.saveNote(imageFile,photoData,activity,operation,comment);
			deleteTempFiles();
			renameImageFile();
			generateKmz();			
			
			progressDialog.dismiss();
			// The chosen action is passed to onPostExecute, which uses it to pick how to finish.
			return action;
		}
		
		@Override
		protected void onPostExecute(Integer result)
		{
			switch (result)
			{
			case 0: //On sauvegarde en local
				saveLocalAndFinish();
				break;
			case 1: //On envoie
				sendImageAndFinish();
				break;
			}
		}	
	}
	
	private String getSpinnerValue(Spinner spinner)
	{
		// Position 0 is the "undefined" placeholder, so it reads as an empty value.
		if (spinner != null && spinner.getSelectedItem() != null && spinner.getSelectedItemPosition() > 0)
			return spinner.getSelectedItem().toString();
		else
			return "";
	}
	
	private void applyOverlay(PhotoMetadata metadata)
	{
		if (photoProcessor instanceof Photo_Utils2)
			((Photo_Utils2)photoProcessor).saveAnnotatedPhoto(imageFile,bandeauFile, photoData, metadata, PhotoModule.getLogoBitmap());
		else
			photoProcessor.incrusteData(imageFile, photoData, metadata, PhotoModule.getLogoBitmap());
	}
	
	/**
	 * Affiche un écran de chargement et lance la tâche de sauvegarde.
	 * @param action l'action choisie par l'utilisateur ("envoyer" ou "non envoyer")
	 */
	private void startSave(int action)
	{
		// Indeterminate progress dialog, dismissed at the end of SaveTask's background work.
		progressDialog = ProgressDialog.show(VAct_Photos_Sauve.this, "", getString(R.string.traitement_en_cours), true);
		new SaveTask().execute(action);
	}
	
	private void sendImageAndFinish()
	{
		//On copie l'image dans le répertoire d'envoi puis on demande sa transmission
		String directory = AppConfig.imagesToSendDirectory + missionId + "/";
		AppConfig.ensureDirectory(directory);					
		File dest = new File(directory + imageFile.getName());
		boolean result = copyFile(imageFile, dest);
		if (result)
		{
			notifyEventWithArgs("APHOTOS_SEND_IMG","APHOTOS_SEND_IMG_PARAM_FILE",dest,"APHOTOS_SEND_IMG_PARAM_IDMISSION",missionId);
			GlobalLogger.logWithCode(LogLevel.info, "Image " + imageFile.getName()+" -> image enregistrée et transmission en cours", 16);
			Toast.makeText(this, R.string.photo_image_enregistre_trans, Toast.LENGTH_LONG).show();
		}
		else
		{			
			GlobalLogger.logWithCode(LogLevel.info, "Image " + imageFile.getName()+" -> image enregistrée et erreur transmission", 16);
			Toast.makeText(this, R.string.photo_erreur_toast, Toast.LENGTH_LONG).show();
		}		
		// 22 when the copy succeeded and the send request was raised, 44 when the copy failed; in
		// both cases the photo is already saved locally.
		setResult(result ? 22 : 44);
		finish();
	}
	
	private void saveLocalAndFinish()
	{		
		GlobalLogger.logWithCode(LogLevel.info, "Image " + imageFile.getName()+" -> image enregistrée en local", 16);		
		Toast.makeText(this, R.string.photo_image_entregistre, Toast.LENGTH_LONG).show();	
		setResult(11);
		finish();
	}
	
	/**
	 * Copie le fichier src vers le fichier dest. 
	 * @param src le fichier à copier
	 * @param dest le fichier destination
	 * @return true si la copie a réussi
	 */
	public static boolean copyFile(File src, File dest)
	{
		boolean success = false;
		// A null source or destination returns false without touching any file.
		if(src == null || (dest == null))
			return success;
		
		try
		{
			InputStream in = new FileInputStream(src);
			OutputStream out = new FileOutputStream(dest);
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks until read returns -1 at end of file.
			while ((len = in.read(buf)) > 0)		
				out.write(buf, 0, len);		
		
			in.close();
			out.close();
			// Set only after both streams have closed; any IOException is logged and false is
			// returned.
			success = true;
		}
		catch (IOException e)
		{
			Logger.getLogger(VAct_Photos_Sauve.class.getName()).log(Level.SEVERE, null, e);			
		}	
		return success;
	}
	
	private void generateKmz()
	{
		// KMZ export is on unless video_generate_kmz is explicitly false.
		if (ConfigStore.getStoredBoolean("video_generate_kmz", true))
		{
			PhotoEntry photoEntry = new PhotoEntry(imageFile,"Photo",commentField.getText().toString(),photoData.getLatitude(),photoData.getLongitude());
			
			// The first element of splitFileName on the final image name becomes the base path of
			// the KMZ inside photo storage.
			String[] names = CommonUtils.splitFileName(new File(imageFile.getName()));
			PhotoIncrustation.exportSingleKmz(photoData, photoEntry, AppConfig.photosStorageDirectory+names[0]);
		}
	}
		
	private void deleteTempFiles()
	{				
		// The raw capture file that LoadPhotoTask waited for is removed here.
		File purime = new File(photoData.getDescription());
		if (purime.exists())
			purime.delete();	
		
		if(bandeauFile.exists())
			bandeauFile.delete();
	}
}
