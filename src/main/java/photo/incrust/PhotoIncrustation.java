/*
 * Stamps a translucent caption band and an optional logo onto a photo, and packages photos with a
 * generated KML document into a KMZ archive. The constructor decodes the logo. `register` attaches
 * the object to the theme manager and loads the typeface that `incrusteData` uses for its text, so
 * it should run before stamping. `incrusteData` reads the source image from the path in
 * `phtData.getDescription()`, draws the lines bottom-up with the logo beside them, and writes a
 * JPEG to the target file. `exportKmz` fills a working folder with `doc.kml` from `buildKml`, the
 * pointer icon and the photo copies, zips it into a sibling `.kmz` and deletes the folder.
 */
package photo.incrust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import app.config.AppConfig;
import app.cache2.GlobalLogger;
import app.cache3.CacheManager2;
import app.calc.SnapshotUploader;
import app.log.LogListener.LogLevel;
import app.text.CommonUtils;
import app.tracker.PhotoData;
import download.TransferListenerAdapter;
import fr.evvolia.king.AppLogger;
import fr.evvolia.king.R;
import framework.affichage.desktop.ThemeListener;
import framework.affichage.desktop.ThemeManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import services.ServiceLocator;
import lantanix.VAct_Photos_Sauve;
import notes.NoteWriter;

/**
 * Implements `ThemeListener` so the caption font is reloaded whenever the theme changes.
 */
public class PhotoIncrustation implements ThemeListener {

    /**
     * Text size in pixels, passed to `Paint.setTextSize`.
     */
    private final int textSize = 23;
    /**
     * Margin in pixels: text starts at x = 2 * padding = 4, the band gets 4 * padding = 8 extra
     * width, and the logo is inset by it.
     */
    private final int padding = 2;

    /**
     * Vertical gap in pixels between caption lines, also added above and below the block of lines.
     */
    private final int lineSpacing = 4;
    /**
     * Stays null if decoding fails in the constructor; `incrusteData` then draws no logo and
     * reserves no width for it.
     */
    protected Bitmap logo = null;
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    protected Typeface typeface;

    /**
     * Treats `customData` as a folder path ending in a separator, because the icon name is
     * appended to it directly; a failed copy is only logged.
     */
    private static final TransferListenerAdapter copyCallback = new TransferListenerAdapter() {
        @Override
        public void onStart(String nomFichier, Object customData) {
            try {
                CommonUtils.copyFile(new File(nomFichier), new File((String) customData + "kmz_camera_mode.png"));
            } catch (IOException e) {
                GlobalLogger.logError(LogLevel.erreur, this.getClass().getName(), e, "Echec a la copie de l'image " + nomFichier);
            }
        }
    };

    protected Context context;

    public PhotoIncrustation(Context context) {
        try {
            this.context = context;
            // Any decoding failure is caught and logged, so construction always completes,
            // possibly with a null logo.
            logo = BitmapFactory.decodeResource(this.context.getResources() ,
                    R.drawable.logo_incrust);
        } catch (Exception e) {
            AppLogger.logExceptionInfoCode(LogLevel.erreur, this.getClass().getName(), e, "VAct_Photos_Sauve.onCreate()", 0);
        }
    }

    /**
     * Returns the power-free floor factor of the smaller dimension ratio, so both sides stay at or
     * above the request. Example: 4000x3000 for 1000x1000 gives width ratio 4 and height ratio 3,
     * so 3. Requested sizes must be positive.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                             int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // When neither side exceeds the request, the factor stays 1 and the image is decoded at
        // full size.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and
            // width
            final int heightRatio = Math.max(1, (int) Math.floor((float) height / (float) reqHeight));
            final int widthRatio = Math.max(1, (int) Math.floor((float) width / (float) reqWidth));

            // Choose the smallest ratio as inSampleSize value, this will
            // guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    /**
     * Same export as `exportKmz`, with a one-element array.
     */
    public static void exportSingleKmz(PhotoData phtData, PhotoEntry entry,String outputFolder) {
        exportKmz(phtData,new PhotoEntry[] {entry},outputFolder);
    }

    public static void exportKmz(PhotoData phtData, PhotoEntry[] entries, String targetFolder) {
        try {
            final File folder =new File(targetFolder);
            AppConfig.ensureDirectory(folder.getPath());
            final String filePath = folder+"/doc.kml";
            final String filePathPhoto = folder+"/files/";
            // The archive is named after the folder and placed beside it, for example `/x/out`
            // gives `/x/out.kmz`, so the zip never contains itself.
            final String filePathKmz = folder+".kmz";
            AppConfig.ensureDirectory(filePathPhoto);

            final File file = new File(filePath);

            // `createNewFile` returns false when `doc.kml` already exists; the KML is then left
            // unwritten and a warning logged, but the export still goes on.
            if(file.createNewFile()) {
                final String text = buildKml(phtData,entries);
                CommonUtils.writeTextFile(filePath,text);
            } else {
                GlobalLogger.log(LogLevel.warn,"Echec de la creation du fichier kml");
            }

            // Copie de l'image du pointeur google earth
            CacheManager2.getInstance().fetchFile("photo/kmz_camera_mode.png", filePathPhoto, 0, copyCallback);

            // Each photo is copied under `files/` with its own name, which matches the `src` in
            // its placemark; entries whose files share a name map to the same destination.
            for (PhotoEntry entry : entries) {
                final File imgSource = entry.file;
                final File imgDest = new File(filePathPhoto+imgSource.getName());
                CommonUtils.copyFile(imgSource, imgDest);
            }

            if(CommonUtils.zipDirectory(folder,filePathKmz)) {
                GlobalLogger.log(LogLevel.info, "Creation du fichier kmz "+filePathKmz);
            } else {
                GlobalLogger.log(LogLevel.warn, "Echec de la creation du fichier kmz "+filePathKmz);
            }
            // Runs whether or not zipping succeeded, so only the `.kmz` is meant to remain; an
            // exception earlier in the method skips this step.
            CommonUtils.deleteRecursively(folder);
        } catch (Exception e) {
            GlobalLogger.logError(LogLevel.erreur,PhotoIncrustation.class.getName(),e,"Erreur a la creation du fichier kmz");
        }
    }

    private static String buildKml(PhotoData phtData,PhotoEntry[] entries) {
        // In locales whose decimal separator is a comma, the formatted number is rewritten with a
        // dot, as KML needs; for example 48,8566000 becomes 48.8566000.
        final String latitude = String.format("%1$02.7f", phtData.getLatitude()).replace(",",".");
        final String longitude = String.format("%1$02.7f", phtData.getLongitude()).replace(",",".");

        final StringBuilder buildr = new StringBuilder();
        buildr.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        buildr.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.org/2005/Atom\">\n");
        buildr.append("<Document>\n");
        // The document title is the timestamp of `phtData`.
        buildr.append("<name>").append(phtData.getTimestamp()).append("</name>\n");
        buildr.append("<StyleMap id=\"m_ylw-pushpin\"><Pair><key>normal</key><styleUrl>#s_ylw-pushpin</styleUrl></Pair><Pair><key>highlight</key><styleUrl>#s_ylw-pushpin_hl</styleUrl></Pair></StyleMap>\n");
        buildr.append("<Style id=\"s_ylw-pushpin_hl\"><IconStyle><scale>1.4</scale><Icon><href>files\\").append("kmz_camera_mode.png").append("</href></Icon><hotSpot x=\"0.5\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\"/></IconStyle><ListStyle></ListStyle></Style>\n");
        buildr.append("<Style id=\"s_ylw-pushpin\"><IconStyle><scale>1.2</scale><Icon><href>files\\").append("kmz_camera_mode.png").append("</href></Icon><hotSpot x=\"0.5\" y=\"0\" xunits=\"fraction\" yunits=\"fraction\"/></IconStyle><ListStyle></ListStyle></Style>\n");
        // The camera view is centred on the position of `phtData`, not on the entries, and uses
        // fixed heading, tilt and range values.
        buildr.append("<LookAt>\n");
        buildr.append("<longitude>").append(longitude).append("</longitude>\n");
        buildr.append("<latitude>").append(latitude).append("</latitude>\n");
        buildr.append("<altitude>0</altitude>\n");
        buildr.append("<heading>-0.001119967479816059</heading>\n");
        buildr.append("<tilt>11.56019034913709</tilt>\n");
        buildr.append("<range>1114.773083201885</range>\n");
        buildr.append("<gx:altitudeMode>relativeToSeaFloor</gx:altitudeMode>\n");
        buildr.append("</LookAt>\n");

        for (PhotoEntry entry : entries) {
            buildr.append("<Placemark>\n");
            // Escaping `&` before `<` keeps the `&` of the new `&lt;` from being escaped again;
            // `String.valueOf` turns a null title into "null".
            buildr.append("<name>").append(String.valueOf(entry.title).replace("&", "&amp;").replace("<", "&lt;")).append("</name>\n");
            // The popup shows the copied photo, addressed relative to the archive root, at most
            // 500 pixels wide.
            buildr.append("<description><![CDATA[<img style=\"max-width:500px;\" src=\"files/").append(entry.file.getName()).append("\">]]>\n");
            buildr.append("<HTML><p><H2>").append(String.valueOf(entry.comment).replace("&", "&amp;").replace("<", "&lt;")).append("</H2></p></HTML>\n</description>\n");
            buildr.append("<styleUrl>#m_ylw-pushpin</styleUrl>\n");
            buildr.append("<Point>\n");
            buildr.append("<gx:drawOrder>1</gx:drawOrder>\n");
            // KML expects longitude before latitude; these values are appended as they are,
            // without the comma-to-dot rewrite used for the view.
            buildr.append("<coordinates>").append(entry.longitude).append(",").append(entry.latitude).append(",0</coordinates>\n");
            buildr.append("</Point>\n");
            buildr.append("</Placemark>\n");
        }

        buildr.append("</Document>\n");
        buildr.append("</kml>\n");

        return buildr.toString();
    }

    private void loadTypeface() {
        // The font asset path comes from the current theme, so a theme reload can change the
        // caption font.
        typeface = Typeface.createFromAsset(context.getAssets(), ThemeManager.getString("font_familly_incrustation_photo"));
    }

    public void saveNote(File photo,PhotoData phtData, String szName, String szAuteur, String szProprietaire) {
        NoteWriter.write(photo, phtData.isPositionOk(), phtData.getLatitude(), phtData.getLongitude(), phtData.getDate(), phtData.hasPr(),
                phtData.getCommentValue(), phtData.getLabel(), phtData.getTitle(), phtData.getPrPair(), phtData.getTpcDistance(), szName, szAuteur, szProprietaire,
                phtData.getSecondaryValue());
    }

    /**
     * A new bitmap is fully transparent and JPEG stores no alpha, so the output is a plain 800x400
     * image; returns true only if compression and flushing raised no exception.
     */
    public boolean createBlankImage(File photo) {
        Bitmap bmp = null;
        boolean bCreated = false;
        FileOutputStream out = null;

        try {
            try {
                bmp = Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888);
                out = new FileOutputStream(photo);
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                bCreated = true;
            } catch (Exception e)
            {
                AppLogger.logExceptionInfoCode(LogLevel.erreur, VAct_Photos_Sauve.class.getName(), e, "VAct_Photos_Sauve.genereNote()", 0);
            }
            finally {
                // The stream is closed and the bitmap recycled on both success and failure.
                try {
                    if (out != null) out.close();
                    if (bmp != null) bmp.recycle();
                    System.gc();
                } catch (IOException e) {
                    AppLogger.logExceptionInfoCode(LogLevel.erreur, VAct_Photos_Sauve.class.getName(), e, "VAct_Photos_Sauve.genereNote()", 0);
                }
            }
            return bCreated;
        }
        catch (Throwable excep){
            throw excep;
        }

    }

    /**
     * Stamps with the logo decoded in the constructor.
     */
    public void incrusteDefault(File photo,PhotoData phtData,PhotoMetadata metaData) {
        incrusteData(photo, phtData, metaData, logo);
    }

    /**
     * Synchronized, so calls on one instance run one at a time and share the typeface field
     * safely; `photo` is the destination, while the source image path comes from `phtData`.
     */
    public synchronized void incrusteData(File photo,PhotoData phtData, PhotoMetadata metadata, Bitmap logo) {
        try {
            if (phtData == null) return;
            // No source path means nothing to stamp, and the destination is left untouched.
            if (phtData.getDescription().equals("")) return;

            Paint paint = new Paint();
            Bitmap workingBitmap = null;
            FileOutputStream out = null;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // A mutable bitmap is required so the `Canvas` can draw onto the decoded image.
                options.inMutable = true;
                workingBitmap = BitmapFactory.decodeFile(phtData.getDescription(),options);

                final Canvas c = new Canvas(workingBitmap);
                final Paint.FontMetrics metrics;
                Integer[] baselines;
                int maxWidth, totalHeight;
                final List<String> texts = new ArrayList<String>();

                // Liste de toutes les lignes
                String min = "";
                if(phtData.isPositionOk()) {
                    // The " H" part is shown only when the position is valid.
                    min = " H"+phtData.getSecondaryValue();
                }
                texts.add(dateFormat.format(phtData.getDate())+min +"  "+phtData.getCommentValue());
                // When `hasPr` holds, its text replaces the latitude/longitude line; the
                // coordinates use five decimals in the default locale.
                if (phtData.hasPr()) {
                    texts.add(phtData.toString());
                } else if (phtData.isPositionOk()) {
                    texts.add("Latitude: " + String.format("%1$02.5f", phtData.getLatitude()) +
                            "  Longitude: " + String.format("%1$02.5f", phtData.getLongitude()));
                }

                if(metadata != null) {
                    // One line holds author and owner, added when either of them is non-empty.
                    if(!metadata.getAuthor().isEmpty() || !metadata.getOwner().isEmpty()) {
                        texts.add(metadata.getAuthor() + " " + metadata.getOwner());
                    }

                    if(!metadata.getNote().isEmpty()) {
                        // Limite d'une ligne de notes
                        if (metadata.getNote().length() > 30) {
                            texts.add(metadata.getNote().substring(0,30)+"...");
                        } else {
                            texts.add(metadata.getNote());
                        }
                    }
                }

                // Reglage du pinceau
                paint.setTextSize(textSize);
                paint.setTypeface(typeface);

                metrics = paint.getFontMetrics();
                baselines = new Integer[texts.size()];
                // Calcul de la zone de texte
                maxWidth = 0;
                totalHeight = 0;
                Rect rect = new Rect();
                for (int i = texts.size() - 1; i >= 0; i--) {
                    String text = texts.get(i);
                    paint.getTextBounds(text, 0, text.length(), rect);

                    baselines[i] = Math.round(workingBitmap.getHeight() - (((texts.size() - i) * lineSpacing) + totalHeight) - (metrics.descent + metrics.leading));
                    totalHeight += rect.height();
                    maxWidth = Math.max(maxWidth, rect.width());
                }

                // Dimentions du background de texte
                maxWidth += 4 * padding;
                // Adds the gaps: three lines of 20 px give 60 + 4 * 4 = 76.
                totalHeight += (texts.size() + 1) * lineSpacing;

                // Calcul de la zone du logo
                final RectF logoPos;
                float buffer;
                int logoWidth;
                if(logo != null) {
                    // The logo is scaled to the band height and keeps its aspect ratio: a 76 px
                    // band and a 200x100 logo give factor 0.76 and width 152, placed just right of
                    // the text, from the band top to the image bottom.
                    buffer = (float) totalHeight / logo.getHeight();
                    logoWidth = (int)(buffer * logo.getWidth());
                    logoPos = new RectF(maxWidth, workingBitmap.getHeight() - totalHeight, maxWidth + logoWidth, workingBitmap.getHeight() - totalHeight + totalHeight);

                    // The arguments use the old left edge, so the logo moves in by 2 px at the
                    // left and top and by 4 px at the right and bottom; 100..252 becomes 102..248
                    // horizontally.
                    logoPos.set(logoPos.left + padding, logoPos.top + padding, logoPos.left + logoPos.width() - 2 * padding, logoPos.top + logoPos.height() - 2 * padding);
                } else {
                    logoPos = null;
                    logoWidth = 0;
                }

                // Dessin du fond de texte
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                paint.setAlpha(180);
                // A white fill at alpha 180 of 255 spans the text and the logo, starting one
                // `lineSpacing` above the band.
                c.drawRect(0, workingBitmap.getHeight()-totalHeight-lineSpacing, maxWidth + logoWidth, workingBitmap.getHeight(), paint);

                // Ecriture du texte
                paint.setColor(Color.BLACK);
                for (int i = 0; i < texts.size(); i++) {
                    c.drawText(texts.get(i), 2 * padding, baselines[i], paint);
                }

                // Ecriture du logo
                if(logo != null) {
                    // A null source rectangle draws the whole logo scaled into `logoPos`.
                    c.drawBitmap(logo, null, logoPos, paint);
                }

                // The output is opened only after drawing succeeds, so a failure earlier leaves
                // the destination file as it was.
                out = new FileOutputStream(photo);
                workingBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
            } catch(OutOfMemoryError err) {
                AppLogger.logInfoCode(LogLevel.erreur, "VAct_Photos_Sauve.incrusteData() -> OutOfMemoryError (Bitmap.createBitmap() ?)", 0);
            } catch (Exception e) {
                AppLogger.logExceptionInfoCode(LogLevel.erreur, getClass().getName(), e, "VAct_Photos_Sauve.incrusteData()", 0);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (workingBitmap != null) {
                        workingBitmap.recycle();
                    }
                    System.gc();
                } catch (Exception e) {
                    AppLogger.logExceptionInfoCode(LogLevel.erreur, getClass().getName(), e, "VAct_Photos_Sauve.incrusteData()", 0);
                }
            }
        }
        catch (Throwable excep){
            throw excep;
        }
    }

    public void register() {
        ThemeManager.getInstance().addListener(this);
        // Loads the typeface at once, so it is set before the first stamping and does not wait for
        // a theme change.
        onThemeReloaded();
    }

    public void sendFile(File photo, String szComment)
    {
        // Looks the upload module up by name and casts it; the image is passed as an absolute
        // path.
        final SnapshotUploader service = (SnapshotUploader) ServiceLocator.getInstance().getModule("gestionfiletransfert");
        service.sendImage(photo.getAbsolutePath(),szComment);
    }

	@Override
	public void onThemeReloaded() {
		loadTypeface();
	}

}
