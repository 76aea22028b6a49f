/*
 * Draws an annotation banner for a photo and passes it to a native routine that merges it into the
 * image. saveAnnotatedPhoto reads only the size of the source image named by data.getDescription()
 * and scales the text to its width. It gathers lines for date, position, author and owner, and
 * note, measures them, and draws them in black on a semi-transparent white banner, with an
 * optional logo to their right. The banner is written as PNG to saveTo before incrusteImage runs
 * on the source, outputFileFirst and banner paths; the stream is closed and the bitmap recycled
 * afterwards.
 */
package lantanix.images2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import app.cache2.GlobalLogger;
import app.config3.ConfigStore;
import app.log.LogListener;
import app.tracker.PhotoData;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import photo.incrust.PhotoIncrustation;
import photo.incrust.PhotoMetadata;

/**
 * Classe d'utilitaires graphiques
 *       Incrustation de commentaires et de données GPS sur les photos
 */
public class Photo_Utils2 extends PhotoIncrustation
{
    static{
        // Loads the native library providing incrusteImage when the class is first initialized.
        System.loadLibrary("traitementImage") ;
    }

    /**
     * Top offset of the first text line, in pixels.
     */
    private final        int              innerMargin = 2;
    /**
     * Gap added above each line and once more below the last.
     */
    private final        int              lineSpacing2 = 8;
    /**
     * Right margin between the widest line and the logo.
     */
    private final        int              padding2    = 16;
    private static final SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private              int              backgroundAlpha;

    public Photo_Utils2(Context context) {
        super(context);
        // Banner opacity out of 255, default 120.
        backgroundAlpha = ConfigStore.getStoredInt("camera_bandeau_transparence",120);
    }

    // Native image overlay, implemented in libtraitementImage
    public static native int incrusteImage(String a , String b , String c) ;

    public void saveAnnotatedPhoto(File outputFileFirst ,  File saveTo, PhotoData data, PhotoMetadata metadata, Bitmap queryBitmap) {
        // The description is used as the source image path, so nothing is produced without it.
        if(data==null || data.getDescription().equals(""))return;
            Paint  paint  = new Paint();
            Bitmap combined = null;
            OutputStream writeTo           = null;
            try {
                BitmapFactory.Options options        = new BitmapFactory.Options();
                // Decodes only the dimensions, without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(data.getDescription(), options);
                // Obtain the size of the image
                int imageHeight2 = options.outHeight;
                int imageWidth2  = options.outWidth;
                // Landscape images use 60% of their width as the reference; a 4000x3000 photo
                // gives 2400, so the text size is 2400 * 0.7 * 25 / 640 = 65.
                double imageSizeRatio2 = 1.0;
                if (imageWidth2 > imageHeight2) {
                    imageSizeRatio2 = ((double) imageWidth2) * 0.6;
                }
                else
                    imageSizeRatio2 = imageWidth2;

                List<String> lines2 = new ArrayList<>();
                String defaut_value = "";
                if(data.isPositionOk()){
                    // The " H" value is shown only when the position is valid.
                    defaut_value = " H"+data.getSecondaryValue();
                }
                lines2.add(dateFormat2.format(data.getDate()) +defaut_value+ "  " + data.getCommentValue());

                // The hasPr line replaces the coordinate line.
                if(data.hasPr()){
                    lines2.add(data.toString());
                }else if (data.isPositionOk()) {
                    String txt = "Latitude: " + String.format("%1$02.5f", data.getLatitude()) + "  Longitude: " + String.format("%1$02.5f", data.getLongitude());
                    lines2.add(txt);
                }
                if(metadata != null){
                    if(!metadata.getAuthor().isEmpty() || !metadata.getOwner().isEmpty()){
                        lines2.add(metadata.getAuthor()+" "+metadata.getOwner());
                    }
                    if(!metadata.getNote().isEmpty()){
                        // Notes longer than 30 characters are cut to 30 and end with "...".
                        String note = (metadata.getNote().length()>30)?metadata.getNote().substring(0,30)+"...":metadata.getNote();
                        lines2.add(note);
                    }
                }

                // set size proportional to image size
                paint.setTextSize((int) Math.abs((imageSizeRatio2 * 0.7 * 25) / 640));
                paint.setTypeface(typeface);

                // Measure the text lines
                int rightMostPosition = 0;
                int textLineYPosition = innerMargin;
                Integer[] linesPosition = new Integer[lines2.size()];

                Rect textBounds = new Rect();
                int index = 0;
                while (index < lines2.size()) {
                    paint.getTextBounds(lines2.get(index), 0, lines2.get(index).length(), textBounds);
                    // textBounds.top is negative, the ascent above the baseline, so subtracting it
                    // places each glyph's top in its slot; a first line with top -30 gets baseline
                    // 8 + 2 + 30 = 40.
                    linesPosition[index] = Math.round(lineSpacing2 * (index+1) + textLineYPosition - textBounds.top);

                    textLineYPosition += textBounds.height();
                    rightMostPosition = Math.max(rightMostPosition, textBounds.width());
                    index++;
                }
                rightMostPosition+=padding2;
                // Sums line heights, the top margin and one gap more than the line count, leaving
                // space below the last line.
                int textHeight2 = textLineYPosition+lineSpacing2*(index+1);
                // Add the logo (bitmap) if it exists

                // Get a rect to put the logo in
                RectF logoRect; int temp_width=0;
                if(queryBitmap!=null){
                    // Scales the logo to the banner height while keeping its aspect; a 60x200 logo
                    // on a 120 px banner becomes 400 px wide.
                    temp_width = (int) ((float) textHeight2 / queryBitmap.getHeight() * queryBitmap.getWidth());
                    logoRect = new RectF(rightMostPosition, 0, rightMostPosition + temp_width, textHeight2);
                    // Insets the logo 2 px on the left and top and 4 px on the right and bottom.
                    logoRect.set(logoRect.left + 2, logoRect.top + 2, logoRect.left + logoRect.width() - 4, logoRect.top + logoRect.height() - 4);
                }else {
                    logoRect = null;
                }
                // Added after the logo rect is fixed, so the extra 8 px stays below the logo.
                textHeight2 += 8;

                int imageHeight = textHeight2;

                combined = Bitmap.createBitmap(rightMostPosition + temp_width, imageHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas   = new Canvas(combined);

                // Draw the background
                paint.setColor(Color.WHITE);
                paint.setStyle(Paint.Style.FILL);
                // Must follow setColor, which resets alpha to opaque.
                paint.setAlpha(backgroundAlpha);
                canvas.drawRect(0, 0, rightMostPosition + temp_width, imageHeight, paint);

                // Draw the text
                paint.setColor(Color.BLACK);
                for (index = 0; index < lines2.size(); index++) {
                    canvas.drawText(lines2.get(index), 8, linesPosition[index], paint);
                }

                // Add the logo (bitmap) if it exists
                if (queryBitmap != null) {
                    // Draw the image
                    canvas.drawBitmap(queryBitmap, null, logoRect, paint);
                }
                long startTime = 0;
                int duration;
                writeTo = new FileOutputStream(saveTo);
                // PNG is lossless, so the quality argument has no effect.
                combined.compress(Bitmap.CompressFormat.PNG, 90, writeTo);
                // Flushed before the native call, which reads the banner back from saveTo by path.
                writeTo.flush();
                // Timing starts after the PNG write, so the logged duration covers only the native
                // merge.
                startTime = System.nanoTime();

                incrusteImage(data.getDescription() , outputFileFirst.getPath() , saveTo.getPath()) ;

                duration = (int) ((System.nanoTime() - startTime) / 1000000); //divide by 1000000 to get milliseconds.
                GlobalLogger.logWithCode(LogListener.LogLevel.debug, "Incrustation terminée en " + duration + "ms", 16);
            } catch (OutOfMemoryError e) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
                GlobalLogger.logWithCode(LogListener.LogLevel.erreur, "" + this.getClass().getName(), 16);
            } catch (Exception e) {
                GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, this.getClass().getName(), e, "", 16);
            } finally {
                try {
                    // Runs on every path, releasing the stream and the banner's pixel memory.
                    if (writeTo != null)
                        writeTo.close();
                    if (combined != null)
                        combined.recycle();
                    // call the garbage collector to free the bitmap memory
                    System.gc();
                } catch (Exception e) {
                    GlobalLogger.logErrorWithCode(LogListener.LogLevel.erreur, this.getClass().getName(), e, "", 16);
                    e.printStackTrace();
                }
            }

    }
}
