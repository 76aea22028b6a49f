/*
 * Queues image uploads and sends them one at a time through a FileTransfer that is created on
 * start and released on stop. sendImage adds a task, keyed by an increasing id, to an
 * insertion-ordered map. onTick starts the oldest task when no transfer is running and any retry
 * delay has passed. The UploadListener callbacks clear the running id, remove finished tasks and
 * emit GFT_TRANSFERT_STATE with the sent flag and the filename. A failed task stays queued and is
 * tried again two seconds later, unless the file is reported missing, in which case it is dropped.
 */
package app.calc;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import app.module.Module;
import filetransfer.FileTransfer;
import fr.evvolia.king.AppLogger;
import transfer.TransferErrors;
import transfer.TransferListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class SnapshotUploader extends Module {

	/**
	 * Read once when the class is loaded and used for every task queued afterwards. A later change
	 * to the stored value does not reach it.
	 */
	private static final String snapshotDestUrl=ConfigStore.getStoredString("VIDEO_SnapshotDestUrl", "");
	

	private final String sendFileCommand= "CMD_SEND_FILE";
	private final String paramUrl= "PARAM_URL";
	private final String paramFilename= "PARAM_FILENAME";
	private final String paramParams= "PARAM_PARAMS";
	public SnapshotUploader() {
		super();
	}

	private FileTransfer fileTransfer = null;

	/**
	 * One queued upload. Its id is both the map key and the transfer id given to FileTransfer,
	 * which is how the listener finds the task again.
	 */
	private class UploadTask {
		private String url;
		private String filename;
		private Map<String, String> params;
		private int id;

		public UploadTask(String url, String filename,
				Map<String, String> params, int id) {
			super();
			this.url = url;
			this.filename = filename;
			this.params = params;
			this.id = id;
		}

		public String getFilename() {
			return filename;
		}

		public int getId() {
			return id;
		}

		public Map<String, String> getParams() {
			return params;
		}

		public String getUrl() {
			return url;
		}

		@Override
		public String toString() {
			return id + " " + url + " " + filename;
		}

	}

	/**
	 * les transferts en attente
	 */
	private final LinkedHashMap<Integer, UploadTask> pendingUploads = new LinkedHashMap<Integer, UploadTask>();

	private void startUpload(UploadTask task) {
		// Marking the id as current before the transfer starts keeps onTick from starting a second
		// transfer while this one runs.
		currentTransferId = task.getId();
		
		fileTransfer.startTransfer(task.getId(), task.getUrl(),
				task.getFilename(), task.getParams());
	}

	private class UploadListener implements
			TransferListener {

		@Override
		public void onComplete(int transferId, String downloadPath) {
			// Resetting to -1 lets the next onTick start the following task.
			currentTransferId = -1;
			synchronized (pendingUploads) {
				UploadTask task = pendingUploads.remove(transferId);
				AppLogger.logInfo(LogLevel.debug,
						"Fin du transfert de " + task.filename);
				
				notifyEvent("GFT_TRANSFERT_STATE","GFT_TRANSFERT_STATE_PARAM_SENT",true,"GFT_TRANSFERT_STATE_PARAM_FILENAME",task.filename);
			}

		}

		@Override
		public void onStart(int transferId) {
			UploadTask task = pendingUploads.get(transferId);
			if (task != null)
				AppLogger.logInfo(LogLevel.debug,
						"Debut du transfert de " + task.filename+" vers "+task.getUrl());
		}

		@Override
		public void onProgress(int transferId, int progress) {
			UploadTask task = pendingUploads.get(transferId);
			if (task != null)
				AppLogger.logInfo(LogLevel.debug,
						"Avancement du transfert de " + task.filename + " ("
								+ progress + "%)");

		}

		@Override
		public boolean shouldProceed(int transferId, String url,
				String filename, String message) {
			return true;
		}

		@Override
		public void onError(int transferId, String url, String filename,
				String errorCode) {
			currentTransferId = -1;
			UploadTask task = null;
			// si l'erreur est un problème de fichier introuvable sur le smartphone, il ne servira à rien de redemander
			if (errorCode.equals(TransferErrors.fileNotFound)) {
				synchronized (pendingUploads) {
					task = pendingUploads.remove(transferId);
				}
			} else {
				// Any other error leaves the task at the head of the queue. The retry time makes
				// onTick wait two seconds before starting it again, and a failure event is emitted
				// on each attempt.
				retryAfter = CommonUtils.currentTimeMillisPlus(2000);
				task = pendingUploads.get(transferId);
			}
			if (task != null) {
				
				AppLogger.logInfo(LogLevel.debug,
						"Erreur du transfert de " + task.filename +" code = "+errorCode);
				notifyEvent("GFT_TRANSFERT_STATE","GFT_TRANSFERT_STATE_PARAM_SENT",false,"GFT_TRANSFERT_STATE_PARAM_FILENAME",task.filename);
			}

		}

	}
	
	/**
	 * Zero means no retry delay is pending; otherwise it holds the deadline computed by
	 * CommonUtils.currentTimeMillisPlus.
	 */
	private long retryAfter=0;
	/**
	 * Holds -1 when no transfer is in progress; otherwise it holds the id of the running task.
	 */
	private int currentTransferId=-1;
	private void releaseTransfer() {
		if (fileTransfer != null) {
			fileTransfer.release();
			fileTransfer = null;
		}
	}

	private int nextTransferId = 0;

	/**
	 * Uses "NC" when no name is stored. Accents are removed and spaces become underscores, so "car
	 * one" becomes "car_one".
	 */
	private String getUserName() {
		String username = ConfigStore.getStoredString(
				"username", "NC");
		username = CommonUtils.removeAccents(username).replace(
				" ", "_");
		return username;
	}
	/**
	 * Met en file d'attente l'envoi d'une image vers le serveur de snapshots
	 * 
	 * @param localFilename
	 *            le nom du fichier à transférer
	 * @param id_evenement
	 *            l'identifiant de l'événement associé
	 */
	public synchronized void sendImage(String localFilename,
			String id_evenement) {

		// construction des paramètres
		String id_client = ConfigStore.getStoredString(
				"idclient", "NC");
		String id_vehicule = getUserName();
		Map<String, String> params = new HashMap<String, String>();

		params.put("ID_CLIENT", id_client);
		params.put("ID_VEHICULE", id_vehicule);
		params.put("ID_EVENEMENT", id_evenement);
		GlobalLogger.logWithCode(LogLevel.info,"Envoi de l'image "
						+ localFilename + " client=" + id_client
						+ " user=" + id_vehicule + " evt="
						+ id_evenement, logCode);

		synchronized (pendingUploads) {
			// Ids start at 0 and increase with each call, so the map's insertion order is also the
			// send order.
			Integer key = nextTransferId++;
			pendingUploads.put(key, new UploadTask(
					snapshotDestUrl, localFilename, params, key));

		}
	}

	private void initTransfer() {

		fileTransfer = new FileTransfer();
		fileTransfer.setDirectory(AppConfig.photosDirectory);
		fileTransfer.setListener(new UploadListener());
	}

	@Override
	public void onEvent(Object sender, String action, Map<String, Object> params) {

	}

	@Override
	protected void onTick() {
		// Only the first key in insertion order is taken. That task stays in the map until it
		// completes or fails with a missing file.
		if (currentTransferId == -1
				&& (retryAfter == 0 || CommonUtils
						.isTimeoutElapsed(retryAfter))) {
			retryAfter = 0;
			UploadTask task = null;
			synchronized (pendingUploads) {
				if (!pendingUploads.isEmpty()) {
					Iterator<Integer> it = pendingUploads.keySet().iterator();
					task = pendingUploads.get(it.next());
				}

			}
			if (task != null) {

				startUpload(task);
			}
		}

	}

	@Override
	protected void onCommand(Command command) {

	}

	@Override
	protected void onStop() {
		// Queued tasks stay in the map after release, and the next onStart creates a fresh
		// FileTransfer.
		releaseTransfer();
	}

	@Override
	protected boolean onStart() {
		initTransfer();
		return true;
	}

}
