/*
 * Displays a documentation file from AppConfig.amaDocDirectory, sending PDFs to an external viewer
 * and every other file to this activity's WebView. openDocument is the entry point: it either
 * builds a PDF view intent with a readable URI or starts this activity with the file name as an
 * extra. onCreate loads that file into a WebView. It falls back to an error dialog when the extra
 * is missing or loading fails, and closing that dialog finishes the activity.
 */
package torratec;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.config.AppConfig;

import framework.affichage.desktop.EventFragmentActivity;

import app.cache2.GlobalLogger;

import app.log.LogListener;

import java.io.File;
import java.util.Map;

public class VAct_DocumentationAma extends EventFragmentActivity
{
	private String docFileName;
	private WebView webView;
	
	@Override
	protected void setupContent()
	{
		// Nothing to do
	}

	@Override
	public void releaseResources()
	{
		// Nothing to do
	}

	@Override
	protected String getStateId()
	{
		return null;
	}

	@Override
	public void onEventReceived(Object source, String eventId, Map<String, Object> parameters)
	{
		// Nothing to do
	}

	private void showErrorDialog()
	{
		// The file name is appended only when known, so a missing extra gives just the generic
		// message.
		String msg = "Impossible de charger la documentation\n"+ (docFileName!=null ? " ("+docFileName+")" : "");
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle("Erreur")
			.setMessage(msg)
			.setOnCancelListener(new DialogInterface.OnCancelListener()	
			{		
				@Override
				public void onCancel(DialogInterface dialog)
				{
					dialog.dismiss();
					VAct_DocumentationAma.this.finish();
				}
			})
			.setNeutralButton("Fermer", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					VAct_DocumentationAma.this.finish();
				}
			});
		// Replacing the WebView with an empty view before the dialog appears leaves nothing of the
		// failed page behind it.
		View v = new View(this);
		setContentView(v);
		builder.create().show();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
		docFileName = getIntent().getStringExtra("INTENT_EXTRA_DOC_AMA_FILE");
		if(docFileName == null)
		{
			showErrorDialog();
		}	
		else
		{
			// Files whose name does not end in html get zoom controls and are fitted to the screen
			// width through overview mode and a wide viewport.
			if(!docFileName.endsWith("html"))
			{
			    webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
			}
			// The directory value must end with a separator, since the file name is appended to it
			// directly.
			webView.loadUrl("file://"+AppConfig.amaDocDirectory + docFileName);
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
			    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) 
			    {
					showErrorDialog();
			    }
				  
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
				    // Returning true stops the WebView from following any link, so the user stays
				    // on the loaded document.
				    return true;
				}
			});
		}		
	}
	
	public static void openDocument(Context ctx, String docFilename)
	{
		Intent intent = null;
		// The PDF check ignores case, so "GUIDE.PDF" also goes to an external viewer.
		if(docFilename.toLowerCase().endsWith("pdf"))
		{
			intent = new Intent(Intent.ACTION_VIEW);
			File file = new File(AppConfig.amaDocDirectory+docFilename);
			Uri uri;
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M)
			{
				uri = Uri.fromFile(file);
			} 
			else 
			{
				uri = FileProvider.getUriForFile(ctx, "fr.evvolia.king.fileprovider", file);
			}
			intent.setDataAndType(uri, "application/pdf");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    // If no installed app can show PDFs, the intent is dropped and only a warning is
		    // logged, so the call does nothing visible.
		    if (intent.resolveActivity(ctx.getPackageManager()) == null)
		    {
		    	intent = null;
	    	    GlobalLogger.log(LogListener.LogLevel.warn, "Aucun viewer PDF détecté");
		    }
		}
		else
		{
			intent = new Intent(ctx, VAct_DocumentationAma.class);
			intent.putExtra("INTENT_EXTRA_DOC_AMA_FILE", docFilename);
		}
		if(intent != null)
			ctx.startActivity(intent);
	}
}
