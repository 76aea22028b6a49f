package lantanix;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import app.cache2.GlobalLogger;
import app.log.LogListener;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Classe JAVA de pilotage des caméras V4L2
public class CameraKing_V4L2 implements CameraControl, SurfaceHolder.Callback
{
static { System.loadLibrary("evvolia-cam"); }

// Attributs de storage de status
private boolean cameraStarted = false;
/**
 * Set only through updateState. The retry thread calls activatePreview again only while this
 * equals 1.
 */
private int state;

// Attributs non dependants du driver
private final int idLog;
private final String cameraName;
private final int cameraId;
private final int width;
private final int height;
private final int fps;
private SurfaceHolder previewHolder;
private final Rect displayRectangle;
private final ExecutorService executor;
private final BitmapFactory.Options bitmapOptions;
private final int sequenceDuration;
/**
 * Written by updatePreview and read by the retry thread, which keeps looping until it becomes
 * true.
 */
private boolean atLeastOneImageReceived;
/**
 * True while a frame is being drawn. Frames that arrive meanwhile are dropped rather than queued.
 */
private boolean isRendering;
private float ratio;
private Thread activatePreviewThread;

// Constructeur
public CameraKing_V4L2(final String cameraName, int cameraId, final int width, final int height, final int fps, final int sequenceDuration, final int idLog)
    {
    // Recuperation de la version du driver video
    GlobalLogger.logWithCode(LogListener.LogLevel.info, "Version driver video: " + getVersionDriver(), idLog);

    // Recuperation des options
    this.idLog = idLog;
    this.cameraName = cameraName;
    this.cameraId = cameraId;
    this.width = width;
    this.height = height;
    this.fps = fps;

    // Initialisation des attributs non dependants du driver
    previewHolder = null;
    displayRectangle = new Rect();
    executor = Executors.newCachedThreadPool();
    bitmapOptions = new BitmapFactory.Options();
    // Each frame is decoded at half width and half height, a quarter of the pixels.
    bitmapOptions.inSampleSize = 2;
    // Durations under 10 are raised to 10, so 4 becomes 10 while 30 stays 30.
    this.sequenceDuration = sequenceDuration < 10 ? 10 : sequenceDuration;

    // Initialisation des attributs
    atLeastOneImageReceived = false;
    isRendering = false;
    state = 0;

    // Creation effective de la camera
    createCamera(cameraId, width, height, fps, this.sequenceDuration);
    }

// Fonction de mise à jour des dimensions du rectangle de preview
private void updateDisplayRectangle(final int surfaceWidth, final int surfaceHeight)
    {
    // Calcul du bon ratio de la zone d'affichage
    float sh = (float)surfaceHeight / height;
    float sw = (float)surfaceWidth / width;
    // The smaller factor makes the whole frame fit the surface. With a 1280x720 camera on a
    // 1000x1000 surface, sh is about 1.39 and sw is 0.78125, so 0.78125 is kept.
    ratio = sh <= sw ? sh : sw;

    // Calcul des fleches du rectangle d'affichage pour rester centre
    float w = Math.round(ratio * width);
    float h = Math.round(ratio * height);
    // Splitting the spare space evenly centers the image. In the example h is 563, so top is 219
    // and bottom is 782.
    float l = (surfaceWidth - w) / 2.0f;
    float t = (surfaceHeight - h) / 2.0f;

    // Association des valeurs au rectangle d'affichage
    displayRectangle.left = Math.round(l);
    displayRectangle.top = Math.round(t);
    displayRectangle.right = Math.round(l + w) ;
    displayRectangle.bottom = Math.round(t + h);
    }

// Fonction de demarrage de la camera, vrai uniquement si la camera vient d'etre demarree
@Override
public boolean start()
    {
    // Demarrage de la camera
    boolean started = false;
    if (!cameraStarted)
        {
        // The native call returns 0 on success. A call made while the camera is already started
        // returns false without reaching the driver.
        started = startCamera(cameraId) == 0;
        cameraStarted = started;
        }
    return started;
    }

// Fonction d'arret de la camera
@Override
public void stop()
    {
    // Arret du thread d'activation de la preview
    if (activatePreviewThread != null)
        activatePreviewThread.interrupt();
    }

// Fonction complementaire d'arret de la camera
@Override
public void onKingClosed()
    {
    GlobalLogger.log(LogListener.LogLevel.warn, "------------------- onKingClosed -----------------");

    // Arret du thread d'activation de la preview
    if (activatePreviewThread != null)
        activatePreviewThread.interrupt();

    // Arret et destruction de la camera
    stopCamera(cameraId);
    // The camera is stopped before it is destroyed.
    destroyCamera(cameraId);
    }

// Fonction native de creation de la camera
private native void createCamera(int cameraId, int quality, int dimension, int fps, int duration);

// Fonction native de destruction de la camera
private native void destroyCamera(int cameraId);

// Fonction native de récupération de la version du driver V4L2 utilisé
private native int getVersionDriver();

// Fonction native de démarrage de la camera
private native int startCamera(int cameraId);

// Fonction native d'arret de la camera
private native void stopCamera(int cameraId);

// Fonction native d'activation du la preview
private native void activatePreview(int cameraId);

// Fonction native de desactivation du la preview
private native void deactivatePreview(int cameraId);

// Fonction native d'activation de la dashcam
private native void activateDashcam(int cameraId);

// Fonction native de sauvegarde de la dashcam
private native void saveDashcam(int cameraId);

// Fonction native de desactivation de la dashcam
private native void deactivateDashcam(int cameraId);

// Fonction native de liberation d'un ByteBuffer
private native void freeByteBuffer(ByteBuffer buffer);

// Fonction native de suppression des dernieres photos
public native static void cleanPictures();

// Fonction native de listage des cameras disponibles
public native static int[] listCameras();

// Fonction de prise de photo
private native void takePicture(int cameraId, String filepath);

// Fonction d'initialisation de la camera
@Override
public void init()
    {
    }

// Fonction de terminaison de la camera
@Override
public void terminate()
    {
    }

// Fonction de verification de l'état de la camera avant changement
@Override
public boolean isReadyToChange()
    {
    // Indication du feu vert
    return true;
    }

// Fonction d'activation de la preview
@Override
public void activateCameraPreview(final View view)
    {
    GlobalLogger.log(LogListener.LogLevel.warn, "------------------- activateCameraPreview -----------------");
    // Creation et configuration du SurfaceHolder associe a la SurfaceView
    previewHolder = ((SurfaceView) view).getHolder();
    // Registering the callback lets surfaceChanged resize the display rectangle later.
    previewHolder.addCallback(this);

    // Obtention des dimensions de la preview
    updateDisplayRectangle(previewHolder.getSurfaceFrame().width(), previewHolder.getSurfaceFrame().height());

    // Reinitialisation de l'indicateur de reception d'une image par la camera
    atLeastOneImageReceived = false;
    // Activation de la preview avec un premier appel
    activatePreview(cameraId);

    // Creation d'un thread periodique de fallback pour s'assurer que la frame est bien recue sinon reessai
    activatePreviewThread = new Thread(new Runnable()
        {
        public void run()
            {
            try
                {
                // Ends when updatePreview receives a frame, or when stop, onKingClosed or
                // deactivateCameraPreview interrupts the thread.
                while (!atLeastOneImageReceived)
                    {
                    Thread.sleep(500);
                    // S'il n'y a pas encore eu d'image alors relance de l'activation de la preview
                    if (state == 1)
                        {
                        GlobalLogger.logWithCode(LogListener.LogLevel.info, "Nouvelle tentative d'activation de la preview", idLog);
                        activatePreview(cameraId);
                        }
                    }
                }
            catch (InterruptedException ignored)
                {
                }
            }
        });
    // Started after the first activatePreview, so the first retry comes at least 500 ms later.
    activatePreviewThread.start();
    }

// Fonction de réception d'une image de preview
public void updatePreview(final ByteBuffer buffer)
    {
    // Positionnement de l'indicateur de reception de la premiere image
    atLeastOneImageReceived = true;

    // Verification que l'image ne doit pas etre ignoree
    if (!isRendering && previewHolder != null)
        {
        // Classe de lecture d'une frame
        class PreviewRenderer implements Runnable
            {
            /**
             * Rendering runs on the executor, so updatePreview returns without waiting for
             * decoding and drawing.
             */
            private final ByteBuffer buffer;

            public PreviewRenderer(final ByteBuffer buffer)
                {
                this.buffer = buffer;
                }

            public void run()
                {
                try
                    {
                    // Indication du rendu image en cours
                    isRendering = true;

                    // Transformation du ByteBuffer en byte[]
                    final int size = buffer.capacity();
                    final byte[] bytes = new byte[size];
                    // Copies the whole capacity from the current position, so the buffer is read
                    // only once.
                    buffer.get(bytes, 0, buffer.capacity());

                    // Création de la frame et affichage sur la vue si elle n'est pas nulle
                    Bitmap frame = BitmapFactory.decodeByteArray(bytes, 0, size, bitmapOptions);
                    // A frame that cannot be decoded is not drawn, but its buffer is still freed
                    // below.
                    if (frame != null)
                        {
                        // Scales to a height of 212 while keeping the camera aspect, using integer
                        // division. A 1280x720 camera gives 212 * 1280 / 720 = 376 wide.
                        frame = Bitmap.createScaledBitmap(frame, 212 * CameraKing_V4L2.this.width / CameraKing_V4L2.this.height, 212, false);
                        // lockCanvas gives null when the surface is not available, and the frame
                        // is then skipped.
                        Canvas canvas = previewHolder.lockCanvas();
                        if (canvas != null)
                            {
                            // Rendu de le frame
                            canvas.drawBitmap(frame, null, displayRectangle, null);
                            // Every locked canvas is posted, which releases the lock for the next
                            // frame.
                            previewHolder.unlockCanvasAndPost(canvas);
                            }
                        // Releases the pixel memory of the scaled bitmap, whether it was drawn or
                        // skipped.
                        frame.recycle();
                        }

                    // Nettoyage du ByteBuffer
                    freeByteBuffer(buffer);

                    // Indication de la fin d'utilisation du rendu image
                    isRendering = false;
                    }
                    catch (NullPointerException exception)
                    {
                    GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, getClass().getName(), exception, "Erreur de mise à jour de la prévisualisation", idLog);
                    }
                finally
                    {
                    // Indication de la fin d'utilisation du rendu image, meme en cas d'erreur
                    isRendering = false;
                    }
                }
            }

        // Execution effective du rendu d'une frame
        executor.submit(new PreviewRenderer(buffer));
        }
    else
        // Sinon la frame est ignoree
        {
        // Nettoyage du ByteBuffer
        freeByteBuffer(buffer);
        }
    }

// Fonction de désactivation de la preview
@Override
public void deactivateCameraPreview()
    {
    GlobalLogger.log(LogListener.LogLevel.warn, "------------------- deactivateCameraPreview -----------------");
    // Desactivation de la preview
    deactivatePreview(cameraId);

    // Arret du thread d'activation de la preview
    if (activatePreviewThread != null)
        activatePreviewThread.interrupt();
    }

// Fonction d'activation de la dashcam
@Override
public void enableDashcam()
    {
    // Activation de la dashcam
    activateDashcam(cameraId);
    }

// Fonction de sauvegarde de la dashcam
@Override
public void backupDashcam()
    {
    // Sauvegarde de la dashcam
    saveDashcam(cameraId);
    }

// Fonction de désactivation de la dashcam
@Override
public void disableDashcam()
    {
    // Desactivation de la dashcam
    deactivateDashcam(cameraId);
    }

// Fonction de demande de prise de photo
@Override
public void takePhoto(String filepath)
    {
    // Prise de la photo
    takePicture(cameraId, filepath);
    }

// Fonction de demande de l'autofocus
@Override
public void autoFocus()
    {
    // L'autofocus n'est pas disponible
    GlobalLogger.logWithCode(LogListener.LogLevel.warn, "Autofocus non disponible pour la caméra " + cameraId, idLog);
    }

// Fonction de récupération de la taille de la preview maximale capturée
public Camera.Size getPreviewSize()
    {
    // Aucune taille de preview disponible
    return null;
    }

// Fonction de récupération de l'indice de la caméra courante
@Override
public int getCameraId()
    {
    return cameraId;
    }

// Fonction de récupération du nom de la caméra courante
@Override
public String getCameraName()
    {
    return cameraName;
    }

// Fonction de reception de l'evenement de modification de la surface a la modification de la preview
@Override
public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height)
    {
    // Mise a jour des dimensions de la preview
    updateDisplayRectangle(width, height);
    }

// Fonction de reception de l'evenement de creation de la surface au chargement de la preview
@Override
public void surfaceCreated(final SurfaceHolder holder)
    {
    // Only reacts once activateCameraPreview has stored a holder.
    if (previewHolder != null)
        {
        // Mise a jour des dimensions de la preview
        updateDisplayRectangle(holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
        }
    }

// Fonction de reception de l'evenement de destruction de la surface au dechargement de la preview
@Override
public void surfaceDestroyed(final SurfaceHolder holder)
    {
    }

// Fonction de mise a jour de l'etat de la preview
public void updateState(final int state)
    {
    // The value 1 lets the retry thread reactivate the preview.
    this.state = state;
    }

}
