/*
 * Checks VAct_DocumentationAma both ways it can open. When openDocument is given a file name, it
 * starts the screen with an intent, and the screen, built from that intent, loads the file into a
 * WebView from the documentation directory. When the screen is built from a bare intent, it shows
 * an error dialog instead.
 */
package torratec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.config.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A document other than a PDF is shown in the screen itself; an opening without a document is reported. */
@RunWith(RobolectricTestRunner.class)
public class VAct_DocumentationAmaTest {

    @Test
    public void anHtmlDocumentLoadsInTheScreenAndAMissingOneIsReported() {
        // This fills amaDocDirectory, which both the expected URL and the screen's own path depend
        // on.
        AppConfig.initDirectories(RuntimeEnvironment.getApplication());
        // As DocumentationDownloadTask opens it from the screen that asked.
        Activity asking = Robolectric.buildActivity(Activity.class).setup().get();
        VAct_DocumentationAma.openDocument(asking, "pau.html");
        Intent opened = shadowOf(asking).getNextStartedActivity();
        VAct_DocumentationAma screen = Robolectric.buildActivity(VAct_DocumentationAma.class, opened).setup().get();
        // The WebView is the first child of the content view. That means the screen sets it as its
        // whole content.
        WebView web = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file://" + AppConfig.amaDocDirectory + "pau.html", shadowOf(web).getLastLoadedUrl());

        // The intent carries no document name, which is the case that must end in the error
        // dialog.
        Robolectric.buildActivity(VAct_DocumentationAma.class, new Intent(RuntimeEnvironment.getApplication(), VAct_DocumentationAma.class)).setup();
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(error).getMessage().toString().startsWith("Impossible de charger la documentation"));
    }
}
