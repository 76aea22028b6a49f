/*
 * Entry screen for taking a photo: it checks the camera permission, then chooses a capture path
 * from the "activite_id" setting. Mode 1 hands capture to the system camera app, writing to the
 * temporary photoPath; on success the file is moved into the photos directory and
 * VAct_Photos_Sauve is opened. Modes 0 and 3 open the in-app preview activity. The permission
 * result goes through messageHandler, and every activity result except a successful system capture
 * finishes this screen.
 */
package lantanix;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import app.config.AppConfig;
import fr.evvolia.king.R;
import services.ServiceLocator;
import app.config3.ConfigStore;
import app.tracker.PhotoData;
import app.text.CommonUtils;

import java.io.File;

public class VAct_Photos extends Activity
{

    private TextView errorLabel;
    /**
     * Static and set in onCreate. It is written by the system camera and later read back by
     * onActivityResult.
     */
    public static String photoPath;
    /**
     * msg.what marks the permission check, and arg1 carries the result, where 1 means granted.
     */
    private final int msgCheckPermission = 1;
    private final int msgPermissionGranted = 1;
    /**
     * 500 × 1024 = 512 000 bytes, passed to the camera app as the size limit.
     */
    private final int maxImageSizeBytes = 500 * 1024;
    private Handler messageHandler = new Handler() {

        @Override
        @SuppressLint("HandlerLeak")
        public void handleMessage(Message msg) {

            // Any arg1 other than 1 shows the refusal message instead of checking the cameras.
            if(msg.what == msgCheckPermission) {

                //On se sert du fait que la permission est passée en param2
                //pour savoir si elle est true ou false
                if(msg.arg1 == msgPermissionGranted)
                    checkCamerasAndCapture();
                else {
                    errorLabel.setText(R.string.acces_camera_non_autorise);
                    errorLabel.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    public static int getCaptureMode(Context context) {
        // If the value parses to -1, the mode falls back to 1 when some app handles IMAGE_CAPTURE,
        // and to 0 otherwise.
        int activiteId = CommonUtils.parseIntOrDefault(ConfigStore.getString("activite_id", null), -1);

        if (activiteId == -1) {
            if (CommonUtils.hasActivityFor(context, "android.media.action.IMAGE_CAPTURE"))
                activiteId = 1;
            else
                activiteId = 0;
        }

        return activiteId;
    }

    private void checkCamerasAndCapture() {
        // With a camera present and a mode other than 0, 1 or 3, nothing is launched and this
        // screen stays open with the error hidden.
        int camslevel = Camera.getNumberOfCameras();
        // On vérifie s'il y a une caméra
        if(camslevel > 0) {
            // On masque le message d'erreur
            errorLabel.setVisibility(View.GONE);
            int activiteId = getCaptureMode(this);
            // Lancer l'application caméra si activiteId vaut 1
            if (activiteId==1) {
                launchSystemCamera();
                return;
            }
            // Lancer l'activité de prévisualisation interne si activiteId vaut 0 ou 3
            if (activiteId==0 || activiteId==3) {
                // The request code is the mode itself (0 or 3); onActivityResult finishes this
                // screen on either result.
                startImagesActivity((activiteId==0) ? 0 : 3);
                return;
            }
        } else {
            // Pas de caméras
            errorLabel.setText(R.string.aucune_camera_disponible);
            errorLabel.setVisibility(View.VISIBLE);
        }
    }

    private void launchSystemCamera() {
        File photo = new File(photoPath);
        Intent i = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        Uri fileUri;
        // Up to API 23 a plain file Uri is used. Later versions get a FileProvider content Uri,
        // since file Uris in intents are refused from API 24.
        if (Build.VERSION.SDK_INT <= 23) {
            fileUri = Uri.fromFile(photo);
        } else {
            fileUri = FileProvider.getUriForFile(this, "fr.evvolia.king.fileprovider", photo);
        }
        i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        i.putExtra(MediaStore.EXTRA_SIZE_LIMIT, maxImageSizeBytes);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(i, 2);
    }

    private void startImagesActivity(int requestCode) {
        Intent mIntent;
        // Android >= 6.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 and later use VAct_Images2; older versions use VAct_Images.
            mIntent = new Intent(this, VAct_Images2.class);
        } else {
            mIntent = new Intent(this, VAct_Images.class);
        }
        startActivityForResult(mIntent, requestCode);
    }

    private void savePhoto(String photoTmpFile) {
        // On enregistre les données dans l'objet du module
        PhotoData data = ((PhotoModule) ServiceLocator.getInstance().getModule("calculphoto")).buildPhotoData();

        if (photoTmpFile != null) {
            // On déplace la photo temporaire vers le dossier des photos
            String photoFileFolder = AppConfig.photosDirectory + data.getTimestamp();
            File photoFile = new File(photoFileFolder);
            File tmpFile = new File(photoTmpFile);
            String savedPath = photoFileFolder;
            // Tries a rename, then creates the parent folders and renames again, then copies and
            // deletes the original. If the copy also fails, the subtitle keeps the temporary path.
            if (!tmpFile.renameTo(photoFile)) {
                File parent = photoFile.getParentFile();
                if (parent != null)
                    parent.mkdirs();
                if (!tmpFile.renameTo(photoFile)) {
                    if (VAct_Photos_Sauve.copyFile(tmpFile, photoFile))
                        tmpFile.delete();
                    else
                        savedPath = photoTmpFile;
                }
            }

            // On définit le nom du fichier précédemment enregistré
            data.setSubtitle(savedPath);
        }

        Intent intent = new Intent(VAct_Photos.this, VAct_Photos_Sauve.class);
        intent.putExtra("dataPhoto", data);
        // Passes on the mission id from the intent that started this screen; it is null if that
        // extra is absent.
        intent.putExtra("idMission", this.getIntent().getStringExtra("idMission"));
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            savePhoto(photoPath);
        } else {
            finish();
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activite_photos);

        //Chargement des éléments graphiques
        this.errorLabel = (TextView)this.findViewById(R.id.photos_lblErreur);

        // Préparation de la sauvegarde temporaire de la photo
        if (Build.VERSION.SDK_INT <= 23) {
            photoPath = AppConfig.photosDirectory + "tmp.jpg";
        } else {
            photoPath = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/tmp.jpg";
        }

        // Demande de permission
        if (AppConfig.hasPermission(this, Manifest.permission.CAMERA)) {
            // Even when the permission is already granted, the check is posted as a message, so it
            // runs after onCreate returns.
            messageHandler.sendMessage(Message.obtain(messageHandler, msgCheckPermission, msgPermissionGranted, 0));
        } else {
            // La permission n'a pas été accordée, on demande l'autorisation
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        }
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the camera request made in onCreate, is handled here.
        if (requestCode != 1) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Starts at 1 and is ANDed with 0 for every CAMERA entry that was not granted.
        int permissionGranted = 1;
        // Combinaison (AND) des résultats pour la permission caméra
        for (int i=0; i<permissions.length; i++)
        {
            if (permissions[i].equals( Manifest.permission.CAMERA))
            {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    permissionGranted &= 1;
                else
                    permissionGranted &= 0;
            }
        }
        messageHandler.sendMessage(Message.obtain(messageHandler, msgCheckPermission, permissionGranted, 0));
    }
}
