/*
 * Runs timed photo sequences on a camera, queues each processed image for network transfer, and
 * periodically copies the photo and dashcam folders to a removable key. onTick drives three
 * nanoTime deadlines, where 0 means off: nextPhotoTime fires each capture, sequenceEndTime closes
 * the sequence (optionally exporting a KMZ from sequencePhotos), and nextSynchroTime triggers the
 * key copy. Public methods post commands that onCommand handles later. Transfer results and
 * maintenance requests reach onEvent and edit pendingPictures, and each change there is announced
 * with GPIC_NOTIFY_DATA_CHANGED. onStart must run before anything else, because it resolves the
 * other modules and creates the collections the rest relies on.
 */
package lantanix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.NotificationCompat;
import android.view.View;

import fr.evvolia.king.R;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.calc.PositionTracker;
import app.calc.SnapshotUploader;
import app.config.AppConfig;
import app.config3.ConfigListener;
import app.config3.ConfigStore;
import app.module.Module;
import photo.incrust.PhotoEntry;
import photo.incrust.PhotoIncrustation;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import app.tracker.GeolocData;
import app.tracker.PhotoData;

import vue.activite.fragments.VFrag_Panel_Geoloc;

public class CameraPhotoSequence extends Module implements ConfigListener {

    /**
     * An image waiting in the send folder, tagged with the mission id used when it is sent; sent
     * records whether a send has been requested for it.
     */
    public class PendingPicture implements Comparable {
        public final File file;
        public final String missionId;
        private boolean sent;

        public PendingPicture(File newFile, String newId, boolean wasSent) {
            file = newFile;
            missionId = newId;
            sent = wasSent;
        }

        public boolean getSent() {
            return sent;
        }

        public void setSent(boolean newVal) {
            sent = newVal;
        }

        /**
         * Orders newest first by reading a timestamp out of the file name; names that cannot be
         * parsed compare as equal.
         */
        @Override
        public int compareTo(Object o) {
            if (!(o instanceof PendingPicture)) {
                return 0;
            }

            PendingPicture picture = (PendingPicture) o;
            String date1 = file.getName();
            String date2 = picture.file.getName();
            // The name needs at least seven underscore-separated parts. For a name shaped
            // a_Y_M_D_h_m_s_b, the six parts before the last are read as year, month, day, hour,
            // minute and second, and the last part is ignored.
            String[] d1 = date1.split("_");
            String[] d2 = date2.split("_");

            if (d1.length < 7 || d2.length < 7) {
                return 0;
            }

            try {
                // The Date constructor counts years from 1900 and months from 0, hence the two
                // offsets.
                Date time1 = new Date(Integer.parseInt(d1[d1.length - 7]) - 1900,
                        Integer.parseInt(d1[d1.length - 6]) - 1, Integer.parseInt(d1[d1.length - 5]),
                        Integer.parseInt(d1[d1.length - 4]), Integer.parseInt(d1[d1.length - 3]),
                        Integer.parseInt(d1[d1.length - 2]));
                Date time2 = new Date(Integer.parseInt(d2[d2.length - 7]) - 1900,
                        Integer.parseInt(d2[d2.length - 6]) - 1, Integer.parseInt(d2[d2.length - 5]),
                        Integer.parseInt(d2[d2.length - 4]), Integer.parseInt(d2[d2.length - 3]),
                        Integer.parseInt(d2[d2.length - 2]));

                // Negated, so Collections.sort puts later timestamps first.
                return -time1.compareTo(time2);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /**
     * Resolved from the module registry in onStart; every method that touches these needs onStart
     * to have run first.
     */
    private CameraManager2 cameraManager;
    private PositionTracker pkManager;
    private SnapshotUploader fileTransferManager;

    /**
     * Times below are held in milliseconds; the three long fields are nanoTime deadlines, where 0
     * disables the matching block of onTick.
     */
    private int sequenceCameraId;
    private int photoCount;
    private int sequenceDurationMs;
    private int photoIntervalMs;
    private String sequenceDir;
    private long sequenceEndTime;
    private long nextPhotoTime;
    private long nextSynchroTime;
    /**
     * Seconds from the stored setting multiplied by 1000; 0 or less turns key synchronisation off.
     */
    private int synchroIntervalMs = 0;
    private boolean sendOverIp;
    private boolean generateKmz;
    /**
     * True while the synchronisation notification is shown, so it is cancelled only once.
     */
    private boolean synchronizing = false;
    private PhotoIncrustation transferManager;
    /**
     * Absolute paths of sequence copies sent since the current sequence started; only these
     * produce GPIC_PICTURE_SENT when their transfer result arrives.
     */
    private Map<String, Object> transferredFiles;
    /**
     * Newest entries are inserted at index 0; the list is handed out by reference in
     * GPIC_IMG_TO_SEND.
     */
    private List<PendingPicture> pendingPictures;
    /**
     * Photos of the running sequence with their positions; cleared at each start and used for the
     * KMZ export.
     */
    List<PhotoEntry> sequencePhotos = new LinkedList<PhotoEntry>();

    private final File photoDir = new File(AppConfig.photosStorageDirectory);
    private final File videoDir = new File(AppConfig.dashcamDirectory);

    @Override
    protected boolean onStart() {
        logCode = 16;
        ConfigStore.registerListener(context, this);
        cameraManager = (CameraManager2) getModule("gestioncamera");
        pkManager = (PositionTracker) getModule("gestionpk");
        fileTransferManager = (SnapshotUploader) getModule("gestionfiletransfert");
        // Registers this module so that GFT_TRANSFERT_STATE results reach onEvent.
        fileTransferManager.addListener(this);
        transferManager = new PhotoIncrustation(context);
        transferManager.register();
        nextPhotoTime = 0;
        sequenceEndTime = 0;
        transferredFiles = new HashMap<String, Object>();
        pendingPictures = new ArrayList<PendingPicture>();
        sendOverIp = ConfigStore.getBoolean("video_envoi_ip", true);

        if (sendOverIp) {
            // Reenvoi des images en attente
            File imgDir = new File(AppConfig.imagesToSendDirectory);

            if (imgDir.isDirectory()) {
                // Recurses through the mission subfolders and queues every file found there with
                // sent=false; the sort then puts the newest first.
                scanPictures(imgDir, false);
                Collections.sort(pendingPictures);

                // Checks for any active network that is connected or connecting, not a particular
                // type.
                boolean wifi = isNetworkAvailable();

                if (!pendingPictures.isEmpty() && wifi) {
                    resendAllPictures();
                    GlobalLogger.logWithCode(LogLevel.info, "Envoi automatique des " + pendingPictures.size()
                            + " images en attente", logCode);
                } else if (!wifi) {
                    GlobalLogger.logWithCode(LogLevel.warn, "Envoi des " + pendingPictures.size()
                            + " images en attente impossible, non connecté à internet", logCode);
                }
            } else {
                // A plain file in the folder's place is removed so the folder can be created.
                imgDir.delete();
                imgDir.mkdirs();
            }
        }

        // Synchro auto
        readSynchroInterval();
        // Both settings are read at start and again by onChanged when they change.
        readGenerateKmzSetting();
        return true;
    }

    @Override
    protected void onCommand(Command cmd) {
        if (cmd.matchesAction("CMD_START_PICTURE_SEQUENCE")) {
            // The same command toggles: startPhotoSequence stops a sequence that is already
            // running.
            startPhotoSequence((Integer) cmd.getExtra("PARAM_ID_CAMERA"));
        } else if (cmd.matchesAction("CMD_OPEN_CAMERA")) {
            cameraManager.acquireDashcam();
        } else if (cmd.matchesAction("CMD_CLOSE_CAMERA")) {
            cameraManager.releaseDashcam();
        }
    }

    @Override
    protected void onStop() {
        ConfigStore.unregisterListener(context, this);
    }

    @Override
    protected void onTick() {
        // The deadline is reset before the capture, so the interval runs from the start of this
        // shot rather than from its end.
        if (nextPhotoTime > 0 && CommonUtils.isTimeoutElapsedNanos(nextPhotoTime)) {
            nextPhotoTime = CommonUtils.nanoTimePlus(photoIntervalMs);
            // Path without extension; the camera writes the .jpg beside it.
            String photo = sequenceDir + File.separator + CameraControl.timestampFormat.format(new Date());

            // Prise de la photo
            cameraManager.takePhoto(sequenceCameraId, photo);
            PhotoData data = getPositionData();
            data.setSubtitle(photo);
            File capturedFile = new File(data.getDescription());
            long start = System.nanoTime();

            // Blocks the tick, polling every 50 ms until the file appears or PHOTO_TIMEOUT_NANOS
            // passes.
            while (!capturedFile.exists()
                    && (System.nanoTime() - start < VAct_Photos_Sauve.PHOTO_TIMEOUT_NANOS)) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
            }

            if (!capturedFile.exists()) {
                GlobalLogger.logWithCode(LogLevel.erreur, "Image " + photo
                        + ".jpg -> la photo n'a pas été prise !?", logCode);
                notifyEvent("GPIC_PICTURE_TAKEN", "GPIC_PICTURE_UPDATE_PARAM_STATE", Boolean.FALSE);
            } else {
                notifyEvent("GPIC_PICTURE_TAKEN", "GPIC_PICTURE_UPDATE_PARAM_STATE", Boolean.TRUE);
                File file = new File(photo + ".jpg");
                // The position data and the logo are burned into the .jpg, and then a note is
                // written for the same file.
                transferManager.incrusteData(file, data, null, PhotoModule.getLogoBitmap());
                transferManager.saveNote(file, data, "", "", "Photo numéro " + photoCount);
                sequencePhotos.add(new PhotoEntry(file, "Photo " + photoCount, "", data.getLatitude(),
                        data.getLongitude()));

                if (sendOverIp) {
                    // Each copy goes under imagesToSendDirectory/<mission id>/, the same layout
                    // that scanPictures rebuilds into mission ids at the next start.
                    String idMission = AppConfig.buildFileName(true);
                    String mediaDir = AppConfig.imagesToSendDirectory + idMission + "/";

                    AppConfig.ensureDirectory(mediaDir);
                    File dst = new File(mediaDir + file.getName());
                    boolean copy = VAct_Photos_Sauve.copyFile(file, dst);

                    if (copy) {
                        // Put at the front so the list stays newest first, and flagged sent
                        // because the transfer starts right away.
                        pendingPictures.add(0, new PendingPicture(dst, idMission, true));
                        // Registering the path lets the later transfer result produce a per-photo
                        // GPIC_PICTURE_SENT event.
                        transferredFiles.put(dst.getAbsolutePath(), "");
                        transferManager.sendFile(dst, idMission);
                        notifyEvent("GPIC_NOTIFY_DATA_CHANGED");
                        GlobalLogger.logWithCode(LogLevel.info, "Image " + photo
                                + ".jpg -> incrustation ok et transmission en cours", logCode);
                    } else {
                        GlobalLogger.logWithCode(LogLevel.erreur, "Image " + photo
                                + ".jpg -> incrustation ok et erreur transmission", logCode);
                    }
                }

                // The file polled for is removed only after a successful capture has been
                // processed.
                capturedFile.delete();
            }

            // Passage photo suivante
            photoCount++;
        }

        // Si c'est la fin de la tâche
        if (sequenceEndTime > 0 && CommonUtils.isTimeoutElapsedNanos(sequenceEndTime)) {
            // Zeroing both deadlines stops captures and makes this block run once per sequence.
            sequenceEndTime = 0;
            nextPhotoTime = 0;

            if (generateKmz) {
                // Génération du KMZ
                File trajectoryFile = new File(sequenceDir);
                String trajectoryName = trajectoryFile.getName();
                PhotoEntry[] entries = sequencePhotos.toArray(new PhotoEntry[0]);

                // Exported under a temporary name and renamed afterwards. For example, a
                // sequenceDir ending in Cam1 gives Cam1tmp.kmz, which becomes Cam1.kmz if the
                // export produced it.
                PhotoIncrustation.exportKmz(getPositionData(), entries, AppConfig.photosStorageDirectory
                        + trajectoryName + "tmp");
                File newFile = new File(AppConfig.photosStorageDirectory + trajectoryName + "tmp.kmz");

                if (newFile.exists()) {
                    newFile.renameTo(new File(AppConfig.photosStorageDirectory + trajectoryName + ".kmz"));
                }
            }

            GlobalLogger.logWithCode(LogLevel.info, "Fin de la séquence photo", logCode);
            notifyEvent("GPIC_PICTURE_SEQUENCE_FINISHED");
        }

        if (nextSynchroTime > 0 && CommonUtils.isTimeoutElapsedNanos(nextSynchroTime)) {
            synchronizeToKey();
            // The next run is scheduled from the end of this copy, so a slow copy pushes later
            // runs back.
            nextSynchroTime = CommonUtils.nanoTimePlus(synchroIntervalMs);
        }
    }

    @Override
    public void onEvent(Object source, String event, Map<String, Object> map) {
        if ("GFT_TRANSFERT_STATE".equalsIgnoreCase(event)) {
            boolean ok = (Boolean) map.get("GFT_TRANSFERT_STATE_PARAM_SENT");
            String filePath = ((String) map.get("GFT_TRANSFERT_STATE_PARAM_FILENAME"));

            // On success, the first queued entry whose path matches (case-insensitive) has its
            // file deleted and is dropped. A failed transfer leaves the entry queued for a retry.
            if (ok) {
                Iterator<PendingPicture> iterator = pendingPictures.iterator();
                PendingPicture current;

                while (iterator.hasNext()) {
                    current = iterator.next();

                    if (current.file.getAbsolutePath().equalsIgnoreCase(filePath)) {
                        current.file.delete();
                        iterator.remove();
                        notifyEvent("GPIC_NOTIFY_DATA_CHANGED");
                        break;
                    }
                }
            }

            // Sent for successes and failures alike, but only for copies made by the current
            // sequence.
            if (transferredFiles.containsKey(filePath)) {
                notifyEvent("GPIC_PICTURE_SENT", "GPIC_PICTURE_UPDATE_PARAM_STATE", ok);
            }
        } else if ("APHOTOS_SEND_IMG".equalsIgnoreCase(event)) {
            File file = (File) map.get("APHOTOS_SEND_IMG_PARAM_FILE");
            String id = (String) map.get("APHOTOS_SEND_IMG_PARAM_IDMISSION");

            // Images from outside the sequence are queued at the front and sent at once.
            pendingPictures.add(0, new PendingPicture(file, id, true));
            transferManager.sendFile(file, id);
            notifyEvent("GPIC_NOTIFY_DATA_CHANGED");
        } else if ("MAINT_IMG_GET_LIST".equalsIgnoreCase(event)) {
            notifyEvent("GPIC_IMG_TO_SEND", "GPIC_IMG_TO_SEND_PARAM_LIST", pendingPictures);
        } else if ("MAINT_IMG_CANCEL".equalsIgnoreCase(event)) {
            cancelPicture((PendingPicture) map.get("MAINT_IMG_CANCEL_PARAM_PIC"));
        } else if ("MAINT_IMG_TRY_AGAIN".equalsIgnoreCase(event)) {
            retryPicture((PendingPicture) map.get("MAINT_IMG_TRY_AGAIN_PARAM_PIC"));
        } else if ("MAINT_IMG_CANCEL_ALL".equalsIgnoreCase(event)) {
            cancelAllPictures();
        } else if ("MAINT_IMG_RESEND_ALL".equalsIgnoreCase(event)) {
            resendAllPictures();
        }

    }

    @Override
    public void onChanged(String key) {
        if ("video_timer_synchro_file".equalsIgnoreCase(key)) {
            // Re-reading also restarts the synchronisation countdown from now.
            readSynchroInterval();
        }

        if ("video_generate_kmz".equalsIgnoreCase(key)) {
            readGenerateKmzSetting();
        }
    }

    // === PRIVATE METHOD ===

    private void cancelAllPictures() {
        // Deletes every queued file from disk as well as emptying the list.
        Iterator<PendingPicture> it = pendingPictures.iterator();

        while (it.hasNext()) {
            PendingPicture picture = it.next();
            picture.file.delete();
            it.remove();
        }

        notifyEvent("GPIC_NOTIFY_DATA_CHANGED");
    }

    private void cancelPicture(PendingPicture p) {
        // The file is deleted from disk, not only removed from the queue.
        p.file.delete();
        pendingPictures.remove(p);
        notifyEvent("GPIC_NOTIFY_DATA_CHANGED");
    }

    private void cancelSynchroNotification() {
        synchronizing = false;
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 6 is the same id that showSynchroNotification posts under.
        mgr.cancel(6);
    }

    private void readGenerateKmzSetting() {
        generateKmz = ConfigStore.getStoredBoolean("video_generate_kmz", true);
    }

    private void readSynchroInterval() {
        // The setting is in seconds; for example 30 gives 30000 ms, and 0 makes nextSynchroTime 0,
        // which disables the block in onTick.
        synchroIntervalMs = ConfigStore.getStoredInt("video_timer_synchro_file", 0) * 1000;
        nextSynchroTime = synchroIntervalMs > 0 ? CommonUtils.nanoTimePlus(synchroIntervalMs) : 0;
    }

    /**
     * Sends every queued picture again and raises a single change event at the end rather than one
     * per picture.
     */
    private void resendAllPictures() {
        PendingPicture picture;

        for (Iterator<PendingPicture> i = pendingPictures.iterator(); i.hasNext();) {
            picture = i.next();
            picture.setSent(true);
            transferManager.sendFile(picture.file, picture.missionId);
        }

        notifyEvent("GPIC_NOTIFY_DATA_CHANGED");
    }

    private void retryPicture(PendingPicture picture) {
        picture.setSent(true);
        transferManager.sendFile(picture.file, picture.missionId);
        notifyEvent("GPIC_NOTIFY_DATA_CHANGED");
    }

    /**
     * The mission id is the name of the file's parent folder, so imagesToSend/M1/a.jpg is queued
     * under M1. toDelete is true only for subfolders, so the root folder itself is never removed.
     */
    private void scanPictures(File dir, boolean toDelete) {
        File[] struct = dir.listFiles();
        String[] parts;
        String pathForName;

        // A folder is removed only if it is already empty when scanned; a subfolder that still
        // holds files is kept.
        if (struct.length > 0) {
            for (int i = 0; i < struct.length; i++) {
                File file = struct[i];

                if (file.isDirectory()) {
                    scanPictures(file, true);
                } else {
                    // On réimplante les fichiers dans la liste d'images
                    // à envoyer
                    parts = file.getParent().split("/");
                    pathForName = "defaut";

                    if (parts.length > 0) {
                        pathForName = parts[parts.length - 1];
                    }

                    pendingPictures.add(new PendingPicture(file, pathForName, false));
                }
            }
        } else if (toDelete) {
            // Si le répertoire est vide, alors on le supprime
            dir.delete();
        }
    }

    private void showSynchroNotification() {
        synchronizing = true;
        NotificationCompat.Builder builder = AppConfig.createNotificationBuilder((ContextWrapper) context);
        builder.setSmallIcon(R.drawable.icone_notification_synchro);
        builder.setContentTitle(context.getString(R.string.photo_synchro));
        builder.setContentText(context.getString(R.string.photo_synchro_desc));
        builder.setOngoing(true);
        builder.setWhen(0);
        // Priority 2 is NotificationCompat's maximum; the notification stays ongoing until
        // cancelSynchroNotification removes it.
        builder.setPriority(2);

        Intent notifIntent = new Intent();
        PendingIntent intent = PendingIntent.getActivity(context, 0, notifIntent, 0);
        builder.setContentIntent(intent);
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.notify(6, builder.build());
    }

    private void synchronizeToKey() {
        try {
            File dir = new File("/tmp/udev/dev/.mnt/");
            // Only the first entry under the mount folder is used as the key.
            File[] devices = dir.listFiles() != null ? dir.listFiles() : new File[0];

            if (devices.length > 0) {
                File baseDir = new File(devices[0].getAbsolutePath() + "/King_Images");

                // A missing King_Images folder is taken as a first contact: the key is remounted
                // read-write, the notification is shown, and then the folder is created.
                if (!baseDir.exists()) {

                    mountKeyWithWritePermission2(devices[0]);

                    showSynchroNotification();

                    baseDir.mkdir();
                }

                if (baseDir.isDirectory()) {
                    if (baseDir.canWrite()) {
                        File dirToCopy = new File(baseDir.getAbsolutePath() + "/photos");

                        if (photoDir.exists()) {
                            if (!dirToCopy.exists()) {
                                dirToCopy.mkdir();
                            }

                            // Both trees are copied with the same flag each time; the notification
                            // is cleared only after both copies finish.
                            CommonUtils.copyPath(photoDir, dirToCopy, false);
                        }

                        dirToCopy = new File(baseDir.getAbsolutePath() + "/video");

                        if (videoDir.exists()) {
                            if (!dirToCopy.exists()) {
                                dirToCopy.mkdir();
                            }

                            CommonUtils.copyPath(videoDir, dirToCopy, false);
                        }

                        if (!synchronizing) {
                            return;
                        }

                        cancelSynchroNotification();
                    } else {

                        // A read-only folder triggers a remount; the copy is then left for the
                        // next synchronisation run.
                        mountKeyWithWritePermission2(devices[0]);

                        showSynchroNotification();
                    }
                }
            } else {
                // With no key present, only a notification left over from an earlier run is
                // cleared.
                if (!synchronizing) {
                    return;
                }

                cancelSynchroNotification();
            }
        } catch (IOException e) {
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e,
                    "Erreur a la synchro des images", logCode);
        }
    }

    /**
     * Runs su and writes a command that remounts /tmp/udev/dev/<name> read-write onto
     * /tmp/udev/dev/.mnt/<name>. Returns true whenever the commands were written without an
     * IOException; the exit status of the mount is not read.
     */
    public static boolean mountKeyWithWritePermission2(File key) {
        boolean flag;
        try {
            Process process = Runtime.getRuntime().exec("su");
            DataOutputStream stream = new DataOutputStream(process.getOutputStream());
            stream.writeBytes(new StringBuilder()
                    .append("mount -o rw,remount /tmp/udev/dev/")
                    .append(key.getName())
                    .append(" /tmp/udev/dev/.mnt/")
                    .append(key.getName())
                    .append("\n")
                    .toString());
            stream.flush();
            stream.writeBytes("exit\n");
            stream.flush();
            try {
                // Waits for the shell to exit before the stream is closed.
                process.waitFor();
            } catch (InterruptedException e) {
                GlobalLogger.logError(LogLevel.erreur, CameraPhotoSequence.class.getName(), e, "mountKeyWithWritePermission()");
            }
            stream.close();
            flag = true;
        } catch (IOException e2) {
            GlobalLogger.logError(LogLevel.erreur, CameraPhotoSequence.class.getName(), e2, "mountKeyWithWritePermission()");
            flag = false;
        }
        return flag;
    }

    // === PUBLIC METHODS ===

    public boolean activateCameraPreview(int id, View parent) {
        return cameraManager.activatePreview(id, parent);
    }

    public void selectCamera(int id) {
        // Selecting a camera only asks it to autofocus.
        cameraManager.autoFocus(id);
    }

    public void closeCamera() {
        // Posted rather than called directly, so the release happens in onCommand.
        postCommand(new Command("CMD_CLOSE_CAMERA"));
    }

    public void stopCamera(int cameraId) {
        // Arrêt d'une éventuelle prise de séquence photo
        if (sequenceEndTime > 0) {
            sequenceEndTime = 1;
            nextPhotoTime = 0;
            GlobalLogger.logWithCode(LogLevel.info, "Arrêt forcé d'une séquence photo", logCode);
        }

        cameraManager.deactivatePreview(cameraId);
    }

    public PhotoData getPositionData() {
        PhotoData entity;
        GeolocData geo = pkManager.getGeolocation();

        // Without a usable GPS fix an empty PhotoData is returned, so callers never receive null
        // here.
        if (geo != null && geo.isGpsOk()) {
            String source = VFrag_Panel_Geoloc.getSourceLabel(geo.getSens(), geo.getRouteLabel());
            entity = new PhotoData(geo.getLatitude(), geo.getLongitude(), geo.getDateFormatted(),
                    geo.getPrPair(), source, geo.getAutoroute(), geo.getDistanceRounded(),
                    geo.getAccuracy());
        } else {
            entity = new PhotoData();
        }

        return entity;
    }

    public boolean isNetworkAvailable() {
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    public void openCamera() {
        postCommand(new Command("CMD_OPEN_CAMERA"));
    }

    public void requestPictureSequence(int cameraId) {
        postCommand(new Command("CMD_START_PICTURE_SEQUENCE").putExtra("PARAM_ID_CAMERA", cameraId));
    }

    /**
     * A manual shot ends any running sequence first, in the same way as stopCamera.
     */
    public void takePhotoOnCamera(int id, String path) {
        // Arrêt d'une éventuelle prise de séquence photo
        if (sequenceEndTime > 0) {
            sequenceEndTime = 1;
            nextPhotoTime = 0;
            GlobalLogger.logWithCode(LogLevel.info, "Arrêt forcé d'une séquence photo", logCode);
        }

        cameraManager.takePhoto(id, path);
    }

    private void startPhotoSequence(int cameraId) {
        // Si on doit arrêter la prise de photo auto
        if (sequenceEndTime > 0) {
            sequenceEndTime = 1;
            nextPhotoTime = 0;
            GlobalLogger.logWithCode(LogLevel.info, "Arrêt forcé d'une séquence photo", logCode);
        } else if (cameraManager.getCameraLabel(cameraId) != null) {
            GlobalLogger.logWithCode(LogLevel.info, "Démarrage d'une séquence photo", logCode);
            sequencePhotos.clear();
            // One folder per camera label, so a new sequence on the same camera writes into the
            // same folder.
            sequenceDir = AppConfig.photosStorageDirectory + cameraManager.getCameraLabel(cameraId);

            File dir = new File(sequenceDir);

            // Succeeds whether the folder was just created or was already there.
            if (dir.mkdirs() || dir.isDirectory()) {
                transferredFiles = new HashMap<String, Object>();
                sequenceCameraId = cameraId;
                photoCount = 1;

                // Récupération des temps
                sequenceDurationMs = cameraManager.getImgSeqMaxDuration() * 1000;
                photoIntervalMs = cameraManager.getImageSequenceInterval() * 1000;

                sequenceEndTime = CommonUtils.nanoTimePlus(sequenceDurationMs);
                // A deadline of 1 asks for the first capture on the next tick without waiting a
                // full interval.
                nextPhotoTime = 1;
            } else {
                GlobalLogger.logWithCode(LogLevel.info, "Impossible de créer le dossier pour la séquence photo",
                        logCode);
            }
        } else {
            GlobalLogger.logWithCode(LogLevel.erreur, "Impossible de démarrer la séquence photo", logCode);
        }
    }

}
