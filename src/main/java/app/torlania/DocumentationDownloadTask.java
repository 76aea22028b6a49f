/*
 * Runs a documentation lookup for one table name off the UI thread and reports the result. The
 * lookup asks the module registered as "gestionsynoptiqueauto" for a result string. A failure
 * marker or an empty result becomes a toast, and any other non-empty result is opened as a
 * document unless the user cancelled. onPreExecute shows a cancellable progress dialog, and
 * cancelling it clears the open flag. doInBackground publishes the result once so the toast is
 * shown on the UI thread. onPostExecute dismisses the dialog and hands the same string to the
 * listener.
 */
package app.torlania;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import services.ServiceLocator;

import fr.evvolia.king.R;

import torratec.VAct_DocumentationAma;

public class DocumentationDownloadTask extends AsyncTask<String, String, String> {
	
	private ProgressDialog progressDialog;
	private DownloadListener listener;
	private Context context;
	/**
	 * Cleared only by cancelling the progress dialog, and read once in doInBackground after the
	 * lookup, so a cancel after that check no longer stops the open.
	 */
	private boolean openDocAfterDownload = true;
	
	public DocumentationDownloadTask(Context context, DownloadListener listener) {
		super();
		this.context = context;
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		String mess = "";
		
		// Only the first parameter is read; an empty name skips the lookup and publishes nothing,
		// so no toast appears and the listener receives "".
		String tnom = params[0];
		if(!tnom.equals("")) {
			TorlaniaAutoController synopticController = (TorlaniaAutoController) ServiceLocator.getInstance().getModule("gestionsynoptiqueauto");
			mess = synopticController.localizeTableName(tnom);
			// Published rather than handled here so that onProgressUpdate shows any toast on the
			// UI thread.
			publishProgress(mess);
			if(openDocAfterDownload && mess.length() > 0 && !mess.equals("DOC_AMA_DL_FAIL") && !mess.equals("DOC_AMA_NOT_DEFINE")) {
				VAct_DocumentationAma.openDocument(context, mess);
			}
		}
		
		return mess;
	}

	@Override
	protected void onPostExecute(String mess) {
		super.onPostExecute(mess);
		
		// The dialog exists because onPreExecute runs before the background work.
		progressDialog.dismiss();
		
		if(listener != null)
			listener.onResult(mess);
	}
	
	

	@Override
	protected void onProgressUpdate(String... values) {
		String mess = values[0];
		if(mess.equals("DOC_AMA_DL_FAIL")) {
            Toast.makeText(context, R.string.doc_ama_dl_fail, Toast.LENGTH_LONG).show();
        } else if (mess.equals("DOC_AMA_NOT_DEFINE")) {
        	Toast.makeText(context, R.string.doc_ama_pas_fichier, Toast.LENGTH_LONG).show();
        } else if (mess.equals("")){
            Toast.makeText(context, R.string.doc_ama_non_dispo, Toast.LENGTH_LONG).show();
        }
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		this.progressDialog = ProgressDialog.show(context,
                "", context.getString(R.string.doc_ama_loading), true, true);
		
		this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				openDocAfterDownload = false;
			}
		});
	}
	
	public interface DownloadListener {
		/**
		 * Receives the raw result string, which can be a failure marker or empty rather than a
		 * file name.
		 */
		public void onResult(String filename);
	}
}
