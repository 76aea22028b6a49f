/*
 * Runs an embedded NanoHTTPD server on the port from the "port_http" setting, default 8080, for as
 * long as the module runs. Requests to "/" and to paths with a known extension are served from the
 * "www/" assets folder, "/name" returns a label built from the "numradio" setting, and
 * "/uploadMaj" moves an uploaded file into the update directory. Any request that produces no
 * response, including one that fails on an exception, gets a 404 text reply.
 */
package app.calc;

import android.content.Context;

import app.cache2.Command;
import app.cache2.GlobalLogger;
import app.config.AppConfig;
import app.config3.ConfigStore;
import app.log.LogListener.LogLevel;
import app.module.Module;
import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class WebServerModule extends Module {

    private StaticFileServer server;
    private int port;

    @Override
    public void onEvent(Object source, String event, Map<String, Object> params) {

    }

    @Override
    protected void onTick() {

    }

    @Override
    protected void onCommand(Command command) {

    }

    @Override
    protected void onStop() {
        // server stays null if construction failed in onStart, so stop runs only when a server
        // exists.
        if (server != null) {
            server.stop();
        }
    }

    @Override
    protected boolean onStart() {
        try {
            port = ConfigStore.getStoredInt("port_http", 8080);
            server = new StaticFileServer(context, port);
            // NanoHTTPD takes this as a 5000 ms socket read timeout and runs its listener on a
            // non-daemon thread.
            server.start(5000, false);
        } catch (Exception e) {
            // A failed start is only logged; onStart still returns true, so the module runs
            // without a server.
            GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e, "Echec du lancement du serveur web", logCode);
        }
        return true;
    }

    private class StaticFileServer extends NanoHTTPD {

        Map<String, String> mimeTypes;
        Context context;

        public StaticFileServer(Context appContext, int port) {
            super(port);
            context = appContext;
            mimeTypes = mimeTypes();
        }

        /**
         * Returns the first value of a repeated query or form parameter, or null when it is absent
         * or empty.
         */
        private String getParam(IHTTPSession session, String parameterName) {
            List<String> paramList = session.getParameters().get(parameterName);
            if (paramList != null && paramList.size() > 0) {
                return paramList.get(0);
            }
            return null;
        }

        private Response openAsset(String uri, String mimeType) {
            Response response = null;
            try {
                InputStream inputStream = context.getAssets().open("www/" + uri);
                // available() is used as the content length, and an IOException leaves response
                // null, which serve turns into a 404.
                response = newFixedLengthResponse(Response.Status.OK, mimeType, inputStream, inputStream.available());
            } catch (IOException ex) {
                GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), ex, "Error opening file " + uri, WebServerModule.this.logCode);
            }
            return response;
        }

        @Override
        public Response serve(IHTTPSession session) {

            String uri = session.getUri();
            Response response = null;

            try {
                Map<String, String> param = new HashMap<>();
                if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                    // For POST and PUT requests NanoHTTPD writes uploaded files to temporary
                    // storage and puts their paths in param, keyed by field name; the upload
                    // branch depends on this.
                    session.parseBody(param);
                }

                if (session.getUri().equals("/")) {
                    response = openAsset("index.html", "text/html");
                } else if (session.getUri().equals("/name")) {
                    response = newFixedLengthResponse(Response.Status.OK, "text/plain", "King " + ConfigStore.getStoredString("numradio", ""));
                } else if (session.getUri().equals("/uploadMaj")) {
                    Response.Status statut;
                    String msg;
                    // The parameter value is the file name sent by the client, while param holds
                    // the path of the temporary copy.
                    String majFileName = getParam(session, "majFile");
                    if (majFileName != null) {
                        // the uploaded temporary file is moved into the update directory
                        File src = new File(param.get("majFile"));
                        // getName keeps only the last path element of the client name, and no
                        // separator is inserted, so the result depends on how updateDirectory
                        // ends.
                        File dstn = new File(AppConfig.updateDirectory + new File(majFileName).getName());
                        // renameTo returns false instead of throwing, and that outcome is reported
                        // as a 500 error.
                        if (src.renameTo(dstn)) {
                            statut = Response.Status.OK;
                            msg = "Transfert effectué";
                        } else {
                            statut = Response.Status.INTERNAL_ERROR;
                            msg = "Transfert echoué";
                        }
                    } else {
                        statut = Response.Status.NOT_FOUND;
                        msg = "Parametre non trouvé";
                    }
                    response = newFixedLengthResponse(statut, "text/plain", msg);
                } else {
                    int dotIdx = session.getUri().lastIndexOf(".");
                    // The extension is lowercased, so "/js/App.JS" maps to "js" and is served as
                    // "js/App.JS" with application/javascript; a path with no extension, or one
                    // with an unknown extension, falls through to the 404.
                    if (dotIdx > 0) {
                        String fileExt = session.getUri().substring(dotIdx + 1).toLowerCase();
                        if (mimeTypes.containsKey(fileExt)) {
                            // substring(1) drops the leading slash so the path is relative to
                            // "www/".
                            response = openAsset(uri.substring(1), mimeTypes.get(fileExt));
                        }
                    }
                }
            } catch (Exception e) {
                GlobalLogger.logErrorWithCode(LogLevel.erreur, getClass().getName(), e, "Error Traitement file " + uri, WebServerModule.this.logCode);
            }
            return response == null ? newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "Page non trouvée") : response;
        }
    }

    /**
     * Keys are lowercase extensions without the dot, matching the lowercased extension that serve
     * looks up.
     */
    public static Map<String, String> mimeTypes() {
        Map<String, String> mimeTypes = new TreeMap<>();
        mimeTypes.put("html", "text/html");
        mimeTypes.put("pdf", "application/pdf");
        mimeTypes.put("js", "application/javascript");
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("gif", "text/gif");
        mimeTypes.put("css", "text/css");
        return mimeTypes;
    }
}
