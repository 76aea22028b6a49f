/*
 * Converts bytes, hex and times, hashes text, copies, zips and unzips files, formats and parses
 * values with fallback defaults, and queries the Android device, all through static methods. The
 * only shared state is the two public static algorithm names, which steer hash. Deadlines built by
 * currentTimeMillisPlus and nanoTimePlus are the absolute values that isTimeoutElapsed and
 * isTimeoutElapsedNanos compare against. copyPath recurses through copyDirectory into
 * copyFileIfNeeded and copyFile, and zipDirectory recurses through addFilesToZip.
 */
package app.text;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CommonUtils {

    /**
     * Read by hashWithDefaultAlgorithm at each call, so reassigning it changes every later default
     * hash.
     */
    public static String hashAlgorithm = "MD5";
    /**
     * Sentinel checked by hash before any MessageDigest lookup; a match selects the reversed,
     * offset SHA-256 encoding of sha256Hex.
     */
    public static String customHashAlgorithm = "SHA-NORVEX";

    /**
     * Adds 256 to negatives: -1 becomes 255, 127 stays 127.
     */
    public static int toUnsignedInt(byte signedByte) {
        int value = signedByte;
        return value >= 0 ? value : 256 + value;
    }

    /**
     * Reduces modulo 256 and folds 128..255 into the negative range: 200 becomes -56, 300 becomes
     * 44. Negative inputs keep their sign from % and are cast directly.
     */
    public static byte toSignedByte( int unsignedInt ) {
        int value = (unsignedInt % 256);
        if (value > 127) {
            value = value-256;
            return (byte)value;
        }
        else
            return (byte)value;
    }

    //region Gestion conversion Date

    public static Date toLocalDate(Date utcDate){
        // Null yields null. Offsets come from the default time zone at that instant: in a UTC+1
        // zone with DST active, 12:00 UTC gains 7,200,000 ms and reads 14:00.
        Date localDate=null;
        if(utcDate!=null) {
            long utcMillis = utcDate.getTime();
            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(utcMillis);
            localDate = new Date(utcMillis + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET));
        }
        return localDate;
    }

    public static long toLocalMillis(long utcMillis){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(utcMillis);
        return utcMillis + calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
    }

    /**
     * Inverse of toLocalDate, with the offsets looked up at localMillis read as an instant; unlike
     * toLocalDate, a null argument is not checked.
     */
    public static Date toUtcDate(Date localDate){
        long localMillis = localDate.getTime();
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(localMillis);
        return new Date(localMillis - calendar.get(Calendar.ZONE_OFFSET) - calendar.get(Calendar.DST_OFFSET));
    }

    public static long toUtcMillis(long localMillis){
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(localMillis);
        return localMillis - calendar.get(Calendar.ZONE_OFFSET) - calendar.get(Calendar.DST_OFFSET);
    }

    //endregion

    public static long currentTimeMillisPlus(long millis){
        return System.currentTimeMillis() + millis;
    }

    public static long nanoTimePlus(long millis){
        // Converts the delay to nanoseconds (times 1,000,000) before adding it to the monotonic
        // clock.
        return System.nanoTime() + (millis * 1000000);
    }

    public static boolean isTimeoutElapsed(long timeoutMillis){
        // The argument is an absolute deadline, not a duration: zero counts as elapsed, a negative
        // value is compared against 0 and so is always elapsed, and a positive one is elapsed once
        // the clock passes it. isTimeoutElapsedNanos applies the same rules.
        long start = timeoutMillis > 0 ? System.currentTimeMillis() : 0;
        return (timeoutMillis==0 || start > timeoutMillis);
    }

    public static boolean isTimeoutElapsedNanos(long timeoutNano){
        long start = timeoutNano > 0 ? System.nanoTime() : 0;
        return (timeoutNano==0 || start > timeoutNano);
    }

    public static String booleanToFrenchWord(boolean b) {
        return b ? "oui" : "non";
    }

    public static float dpToPx(Context context, float dp) {
        // Adding 0.5 lets a cast to int round to nearest: 10 dp at density 1.5 gives 15.5, cast to
        // 15.
        return (dp * context.getResources().getDisplayMetrics().density) + 0.5f;
    }

    public static Bitmap decodeScaledBitmap(Context context, String path) {
        // Declaring the file as 160 dpi and targeting the screen density makes the decoder
        // rescale: a 100 px wide image decodes 200 px wide at 320 dpi. decodeFile returns null if
        // the file cannot be decoded.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDensity = 160; // mdpi baseline
        options.inTargetDensity = context.getResources().getDisplayMetrics().densityDpi;
        options.inScaled = true;
        return BitmapFactory.decodeFile(path, options);
    }

    // SHA-256 digest read backwards, each byte shifted by an offset depending on its position
    private static String sha256Hex(String s) {

        byte[] sha256 = null;
        byte[] bteTemp = s.getBytes();
        try {
            MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");

            sha256 = msgDigest.digest(bteTemp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        StringBuffer alphaStr = new StringBuffer();
        for (int i = sha256.length - 1; i >= 0; i--) {
            // The offset cycles 5, 10, ..., 45, 0 by position: i=0 adds 5, i=9 adds 0, i=31 adds
            // 10. The sum is an int, so byte -3 plus 0 gives "fffffffd" and keeps "fd", while -1
            // plus 5 gives "4", padded to "04".
            int added = ((i + 1) % 10) * 5;
            String st = Integer.toHexString(sha256[i] + added);

            if (st.length() == 1) {
                alphaStr.append('0');
                alphaStr.append(st.charAt(st.length() - 1));
            } else {
                alphaStr.append(st.substring(st.length() - 2));
            }
        }


        return alphaStr.toString();

    }

    public static String hashWithDefaultAlgorithm(String s){
        return hash(s, hashAlgorithm);
    }

    public static String hash(String s, String algorithm){

        // Exact, case-sensitive match; any other name goes to MessageDigest.getInstance.
        if(algorithm.equals(customHashAlgorithm))
         return sha256Hex(s);

        byte[] mdBytes = null;
        byte[] bteTemp = s.getBytes();
        try {
            MessageDigest msgDigest = MessageDigest.getInstance(algorithm);

            mdBytes = msgDigest.digest(bteTemp);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        StringBuffer alphaStr = new StringBuffer();
        for (byte b: mdBytes) {
            // toHexString sign-extends negative bytes to eight digits, so only the last two are
            // kept: -1 gives "ffffffff" and keeps "ff", while 10 gives "a", padded to "0a". Output
            // is lowercase, two digits per byte, in digest order.
            String st = Integer.toHexString(b);

            if (st.length() == 1) {
                alphaStr.append('0');
                alphaStr.append(st.charAt(st.length() - 1));
            } else {
                alphaStr.append(st.substring(st.length() - 2));
            }
        }


        return alphaStr.toString();
    }

    /**
     * Formats an ARGB int as uppercase hex: 0x80FF0000 gives "#80FF0000" with alpha, and masking
     * to 24 bits gives "#FF0000" without it. An exception leaves the empty string.
     */
    public static String toColorHex(int color, boolean withAlphaChannel){
        String s = "";
        try {
            if (withAlphaChannel)
                s = String.format("#%08X", color);  // prend la teinte et la transparence
            else
                s = String.format("#%06X", (0xFFFFFF & color));  // pas de transparence
        }catch (Exception ex){}

        return s;

    }

    public static double distanceMeters(double latA, double longA, double latB, double longB){
        // Flat-earth approximation at 111,111.111 m per degree, with longitude scaled by the
        // cosine of the mean latitude: 0.001° of latitude gives about 111 m, and 0.001° of
        // longitude at 60° gives about 56 m.
        return 111111.111*Math.sqrt( Math.pow((latB-latA),2) + Math.pow((longB-longA)*Math.cos(Math.toRadians((latA+latB)/2)),2) );
    }

    /**
     * Joins entries as key=value separated by ';', with no escaping, in the map's iteration order;
     * a null value is written as "null". {a=1, b=null} gives "a=1;b=null", and a null or empty map
     * gives an empty result.
     */
    public static String mapToQueryString(Map<String, Object> param){
        StringBuilder builder = new StringBuilder();
        String res = "";
        if (param != null) {
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                builder.append(entry.getKey());
                builder.append("=");
                builder.append(entry.getValue() != null ? entry.getValue().toString() : "null");
                builder.append(";");
            }

            String qryFormat = builder.toString();
            if (qryFormat.endsWith(";")) {
                qryFormat = qryFormat.substring(0, qryFormat.length() - 1);
            }
            res = qryFormat;
        }
        return res;
    }

    //activites

    public static boolean hasActivityFor(Context context, String action){
        Intent intent = new Intent(action);
        PackageManager packageManager = context.getPackageManager();
        // Only activities that accept the default category are counted, which is the set an
        // implicit startActivity call can reach for this action.
        List<ResolveInfo> ri = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        int n = ri.size();
        return n > 0;
    }

    //fichiers et zip

    public static BufferedReader openReader(File f, boolean isIS08859) throws FileNotFoundException, UnsupportedEncodingException {
        BufferedReader reader = null;
        // true selects ISO-8859-1; false uses FileReader, which decodes with the platform default
        // charset. The caller owns the returned reader and must close it.
        if(isIS08859){
            reader =  new BufferedReader(
                    new InputStreamReader(new FileInputStream(f),"ISO8859-1"));
        }else{
            reader = new BufferedReader(new FileReader(f));
        }
        return reader;
    }

    public static String readFileText(File f) throws IOException {
        return readFileTextWithCharset(f, false);
    }

    public static String readFileTextWithCharset(File f, boolean isIS08859) throws IOException {
        BufferedReader br = openReader(f, isIS08859);
        StringWriter writer = new StringWriter();
        char buffer[] = new char[512];

        while (true) {
            int count = br.read(buffer, 0, buffer.length);
            if (count == -1) {
                break;
            }

            writer.write(buffer, 0, count);
        }
        writer.flush();
        writer.close();
        br.close();

        return writer.toString();
    }

    public static void writeTextFile(String path, String text) throws IOException {
        File txt = new File(path);

        // Always writes ISO-8859-1, replacing unmappable characters; readFileText decodes with the
        // default charset, so non-ASCII text reads back as written only through
        // readFileTextWithCharset(f, true). An existing file is overwritten.
        BufferedWriter buff =
                new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(txt),
                                "ISO-8859-1"));

        buff.write(text);

        buff.flush();
        buff.close();
    }

    private static void ensureParentDirs(File target){
        File targetParent = target.getParentFile();
        if (targetParent != null) {
            if (!targetParent.exists()) {
                targetParent.mkdirs();
            }
        }
    }

    public static void copyPath(File source, File target, boolean forceReplace) throws IOException {
        // Directories are copied recursively and merged into an existing target; a single file
        // first gets its parent directories. In both cases existing files are kept unless
        // forceReplace is set.
        if(source.isDirectory()){
            copyDirectory(source, target, forceReplace);
        }else{
            ensureParentDirs(target);
            copyFileIfNeeded(source, target, forceReplace);
        }
    }

    private static void copyDirectory(File source, File target, boolean forceReplace) throws IOException {
        if (!target.exists()) {
            target.mkdirs();
        }

        // A null from listFiles copies nothing; each child keeps its name under target, and
        // subfolders are handled depth-first.
        File[] files = source.listFiles();
        if (files != null)
            for (File child : files) {
                File copiedChild = new File(target.getAbsolutePath() + File.separator + child.getName());
                if (child.isDirectory()) {
                    copyDirectory(child, copiedChild, forceReplace);
                } else {
                    copyFileIfNeeded(child, copiedChild, forceReplace);
                }
        }
    }

    public static void copyFileIfNeeded(File source, File target, boolean forceReplace) throws IOException {
        if(!target.exists() || forceReplace)
            copyFile(source, target);
    }

    public static void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        OutputStream out = new FileOutputStream(target);

        // Copy the bits from in stream to out stream
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    public static boolean zipDirectory(File srcDir, String zipFilePath){
        boolean ok = true;
        try {
            // Passing srcDir's own path as the base makes entry names relative to it.
            ZipOutputStream zipOs = new ZipOutputStream(new FileOutputStream(zipFilePath));
            zipOs.setMethod(ZipOutputStream.DEFLATED);
            zipOs.setLevel(Deflater.BEST_COMPRESSION);
            // False if any file failed, though the others were still added, or if creating or
            // closing the archive threw.
            ok &= addFilesToZip(srcDir.getPath(), srcDir, zipOs);

            zipOs.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            ok = false;
        }

        return ok;
    }

    /**
     * Walks srcDir depth-first, writing one deflated entry per regular file. Directories get no
     * entry of their own, so empty folders are absent from the archive. A failure on one child is
     * logged and marks the result false, and the loop moves on to the next child.
     */
    private static boolean addFilesToZip(String baseDirPath, File srcDir, ZipOutputStream zipOs){
        boolean ok = true;
        BufferedInputStream origin = null;
        byte data[] = new byte[2048];

        String[] files = srcDir.list();
        File fileEntry;

        int i ;
        for(i=0; i < files.length; i++) {

            try {
                fileEntry = new File(srcDir.getPath() + "/" + files[i]);

                if (!fileEntry.isDirectory()) {
                    FileInputStream fi = new FileInputStream(fileEntry);
                    origin = new BufferedInputStream(fi, 2048);
                    // Strips the base path and one separator: base "/data/x" and file
                    // "/data/x/sub/a.txt" give the entry "sub/a.txt".
                    ZipEntry entry = new ZipEntry(fileEntry.getPath().substring(baseDirPath.length()+1));
                    entry.setTime(fileEntry.lastModified()); // date de derniere modification du fichier
                    zipOs.putNextEntry(entry);

                    int count;
                    while ((count = origin.read(data, 0, 2048)) != -1) {
                        zipOs.write(data, 0, count);
                    }
                    zipOs.closeEntry();
                    origin.close();
                } else {
                    ok &= addFilesToZip(baseDirPath, fileEntry, zipOs);
                }
            } catch (Exception e) {
                e.printStackTrace();
                ok = false;
            }
        }

        return ok;
    }

    public static boolean unzipFile(File zipfile, String directory) {
        return unzipToDirectory(zipfile.getPath(), directory);
    }

    public static boolean unzipToDirectory(String zipFile, String location) {

        try {
            int size;
            byte[] buffer = new byte[1024];

            ZipInputStream zipStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            ZipEntry zipEntry;

            while ((zipEntry = zipStream.getNextEntry()) != null) {
                String unzippedEntry = zipEntry.getName();
                // Backslashes become '/' before the '..' check, so a name like a\..\b is skipped
                // too.
                unzippedEntry = unzippedEntry.replace("\\","/");
                // skip entries that would escape the target directory
                if (Arrays.asList(unzippedEntry.split("/")).contains("..")) {
                    continue;
                }
                // location is prefixed with no separator added: "/tmp/out/" plus "docs/a.txt"
                // gives "/tmp/out/docs/a.txt", while "/tmp/out" would give "/tmp/outdocs/a.txt".
                File zipEntryFile = new File(location + unzippedEntry);

                if ( zipEntry.isDirectory() ) {
                    zipEntryFile.mkdirs();
                } else {
                    File zipEntryParentDir = zipEntryFile.getParentFile();
                    if( !zipEntryParentDir.exists() ) {
                        zipEntryParentDir.mkdirs();
                    }

                    FileOutputStream out = new FileOutputStream(location + unzippedEntry);
                    // read returns -1 at the end of the current entry, so each file receives only
                    // its own bytes.
                    while ((size = zipStream.read(buffer)) != -1) {
                        out.write(buffer, 0, size);
                    }

                    out.close();
                    zipStream.closeEntry();
                }

            }

            zipStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public static String removeAccents(String str) {
        // NFD splits accented letters into a base letter plus combining marks, which the pattern
        // then deletes: "é" becomes "e". Letters with no decomposition, such as "ø", are
        // unchanged.
        String strTemp = java.text.Normalizer.normalize(str, java.text.Normalizer.Form.NFD);
        Pattern pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
        return pattern.matcher(strTemp).replaceAll("");
    }

    public static boolean setSystemDate(Date newDate){
        boolean ok = true;
        try {
            // The date is formatted in the default time zone into the yyyyMMdd.HHmmss form passed
            // to the date -s command; the result is false only when an exception is thrown here or
            // by Shell.execute.
            DateFormat df = new SimpleDateFormat("yyyyMMdd.HHmmss");
            String date = df.format(newDate);
            String cmd = "date -s " + date;
            Shell.execute(cmd);
            ok = true;
        }catch(Exception ex){
            ok = false;
        }
        return ok;
    }

    public static boolean deleteRecursively(File fileOrDirectory) {
        boolean ok = false;
        if(fileOrDirectory==null){
            return ok;
        }else if(fileOrDirectory.isFile()){
            return fileOrDirectory.delete();
        }else if(fileOrDirectory.isDirectory()){
            File[] files = fileOrDirectory.listFiles();
            boolean allOk = true;
            if (files != null && files.length > 0) {
                for (File child : files) {
                    // Once a child fails, && short-circuits, the remaining children are not
                    // attempted, and the directory itself is kept.
                    allOk = allOk && deleteRecursively(child);
                }
            }

            return allOk && fileOrDirectory.delete();
        }

        return ok;
    }

    // regex utils -----------------------------------------------------

    public static boolean isMacAddress(String s){

        // Six hex pairs joined by ':' or '-'. Each separator is matched on its own, so mixed forms
        // like 00:1A-2B:3C:4D:5E also match.
        return s!=null && Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$").matcher(s).matches();
    }

    // formatages -----------------------------------------------------

    public static String formatDuration(int duration_s) {
        // Splits seconds into h/min/s; hours wrap at 24, so whole days are dropped: 90061 s gives
        // "1h 1min 1s". Zero units are skipped, so 3600 gives "1h " with a trailing space, and 0
        // gives "0s".
        int s = duration_s % 60;
        int m = (duration_s / 60) % 60;
        int h = (duration_s / 3600) % 24;
        StringBuilder builder = new StringBuilder();
        if(h > 0){
            builder.append(h);
            builder.append("h ");
        }
        if(m > 0){
            builder.append(m);
            builder.append("min ");
        }
        if(s > 0 || builder.length()==0){
            builder.append(s);
            builder.append("s");
        }

        return builder.toString();
    }

    public static String formatBytes(long bytes) {
        return formatBytesWithBase(bytes,false);
    }

    public static String formatBytesWithBase(long bytes, boolean baseSi) {
        int unit = baseSi ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of the unit that fits, and it indexes the prefix letters: 1536
        // in binary mode gives exp 1, "Ki" and "1.5 KiB", while 1,500,000 in SI mode gives exp 2
        // and "1.5 MB". The decimal mark follows the default locale.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (baseSi ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (baseSi ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static String formatTimestamp(int ms){
        // Renders a millisecond count as H:MM:SS,mmm with unbounded hours: 3723004 gives
        // "1:02:03,004".
        return String.format("%d:%02d:%02d,%03d",
                ms / (60*60*1000),
                ms % (60*60*1000) / (60*1000),
                ms % (60*1000) / 1000,
                ms % 1000);
    }

    // fonction parsing de valeurs ------------------------------------------

    public static boolean toBoolean(String value, boolean def){
        try{
            boolean parsed = def;
            if(value!=null){
                // Case-insensitive: only "1", "TRUE" and "OUI" are true, and any other text is
                // false whatever def is; null or an empty string returns def.
                String b = value.toUpperCase();
                if(b.isEmpty())
                    b = def ? "OUI" : "NON";
                parsed = b.equals("1") || b.equals("TRUE") || b.equals("OUI");
            }
            return parsed;
        }catch(Exception ex) {
            return def;
        }
    }

    public static int parseColorOrDefault(String stringValue, int def){
        try{
            // Color.parseColor accepts #RRGGBB, #AARRGGBB and named colors; anything else,
            // including null, throws, so def is returned.
            return Color.parseColor(stringValue);

        }catch (Exception ex){
            return def;
        }
    }

    public static double parseDoubleOrDefault(String stringValue, double def){

        double value = def;
        try {
            if(stringValue!=null) {
                // Dots become commas so that "3.5" and "3,5" both parse as 3.5 under French rules.
                // NumberFormat.parse stops at the first character it cannot use, so "3.5kg" also
                // gives 3.5, while text with no leading number gives def.
                stringValue = stringValue.replace(".", ",");

                Locale France = Locale.FRENCH;
                NumberFormat formatter = NumberFormat.getInstance(France);

                value = formatter.parse(stringValue).doubleValue();
            }

        } catch (java.text.ParseException ex) {
            value = def;
        }

        return value;
    }

    public static int parseHexIntOrDefault(String stringValue, int def){
        try{
            // The 0x prefix makes the text parse as base 16: "ff" gives 255. A leading sign, null,
            // or a value above 7fffffff fails and returns def.
            return Integer.decode("0x" + stringValue);
        }catch(NumberFormatException ex){
            return def;
        }
    }

    public static int parseIntOrDefault(String stringValue, int def){
        try{
            return Integer.parseInt(stringValue);
        }catch(NumberFormatException ex){
            return def;
        }
    }

    public static long parseLongOrDefault(String stringValue, long def){
        try{
            return Long.parseLong(stringValue);
        }catch(NumberFormatException ex){
            return def;
        }
    }

    public static void parseKeyValues(String keyValuesStr, Map<String, String> existingMap){
        parseKeyValuesWithSeparator(keyValuesStr, existingMap, ";");
    }

    /**
     * Merges entries into existingMap, overwriting equal keys, so later duplicates win. separator
     * is a regular expression for String.split, so "|" would need escaping. "a=1;b;c=2=3" adds
     * a→1, b→"" and c→2, dropping the text after a second '='.
     */
    public static void parseKeyValuesWithSeparator(String keyValuesStr, Map<String,String> existingMap, String separator){
        if(keyValuesStr!=null && existingMap!=null){
            String[] m;
            String[] lines = keyValuesStr.split(separator);
            if(lines!=null){
                for (int i = 0; i < lines.length; i++) {
                    m = lines[i].split("=");
                    if(m.length>1)
                        existingMap.put(m[0],m[1]);
                    else if(m.length>0)
                        existingMap.put(m[0],"");
                }
            }

        }
    }

    // conversions courantes -----------------------------------------------------

    public static char[] hexToChars(String s) {
        int len = s.length();
        char[] data = new char[len / 2];
        // Reads two hex digits per element. With an odd length the last digit is ignored, so
        // "0aff" and "0aff1" both give {0x0A, 0xFF}.
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = (char)Short.parseShort(s.substring(i, i + 2), 16);
        }
        return data;
    }

    public static short[] hexToShorts(String s) {
        int len = s.length();
        short[] data = new short[len / 2];
        for (int i = 0; i + 1 < len; i += 2) {
            data[i / 2] = Short.parseShort(s.substring(i, i + 2), 16);
        }
        return data;
    }

    public static String charsToHex(char[] chars, char separator){
        StringBuilder builder = new StringBuilder(2 * chars.length);
        for (int i = 0; i < chars.length; i++){
            // Each char becomes at least two uppercase digits; values above 0xFF print more, so
            // 0x20AC gives "20AC".
            builder.append(String.format("%1$02X", (int)chars[i]));
            if(separator!=0)
                builder.append(separator);
        }
        String hexStr = builder.toString();
        // A zero separator means none is added; otherwise the trailing one is trimmed, so {0x0A,
        // 0xFF} with ':' gives "0A:FF".
        if(separator!=0 && hexStr.length()>0)
            hexStr = hexStr.substring(0, hexStr.length() - 1);

        return hexStr;
    }

    public static String stringToHex(String s) {
        return stringToHexWithSeparator(s, (char)0);
    }

    public static String stringToHexWithSeparator(String s, char separator) {
        String result = "";
        for (int i = 0; i < s.length(); i++) {
            // Uses the same format as charsToHex, one UTF-16 unit at a time: "AB" gives "4142".
            result += String.format("%1$02X", (short)s.charAt(i));
            if(separator!=0)
                result += separator;
        }
        if(separator!=0 && result.length()>0)
            result = result.substring(0, result.length() - 1);
        return result;
    }

    public static short[] stringToShorts(String s){
        short[] shorts = new short[s.length()];
        for (int i = 0; i < s.length(); i++) {
            shorts[i] = (short)s.charAt(i);
        }
        return shorts;
    }

    public static String byteToString(byte b){
        byte[] b2 = {0};
        b2[0] = b;
        return new String(b2, 0, 1);
    }

    public static long shortsToLong(short[] bytes){
        long total = 0;
        for (int i = 0; i < bytes.length; i++){
            // Big-endian: the first element is the most significant, and only its low 8 bits
            // count, so {0x01, 0x02} gives 258.
            total += ((long)(bytes[i]&0xFF) << (8 * ((bytes.length-1)-i)));
        }

        return total;
    }

    public static String shortsToString(short[] bytes){
        StringBuilder builder = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++){
            char c = (char) bytes[i];
            builder.insert(i, c);
        }

        return builder.toString();
    }

    public static String shortsToHex(short[] bytes){
        StringBuilder builder = new StringBuilder(2 * bytes.length);
        for (int i = 0; i < bytes.length; i++){
            // Shorts 0..255 give two digits each; a negative short prints as the four digits of
            // its 16-bit value, so -1 gives "FFFF".
            builder.append(String.format("%1$02X", bytes[i]));
        }

        return builder.toString();
    }

    public static short[] longToShortArray(long value, boolean invertBytes, int length){
        short[] bytes = new short[]{0,0,0,0,0,0,0,0};

        if(!invertBytes){
            // Without invertBytes, index 0 holds the lowest byte; with it, index 7 does. So 0x0102
            // gives {2,1,0,...} or {...,0,1,2}.
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (short)((value >> (i * 8)) & 0xFF);
            }
        }else{
            for (int i = 0; i < bytes.length; i++) {
                bytes[(bytes.length-1)-i] = (short)((value >> (i * 8)) & 0xFF);
            }
        }

        // A length of -1 keeps the slots up to the highest non-zero one and reverses them: without
        // invertBytes, 0x0102 gives {1,2} and 0 gives {0}. With invertBytes, slot 7 holds the
        // lowest byte, so a non-zero low byte keeps all eight slots, reversed.
        if(length==-1){
            int indexDernier = 0;
            for (int i = bytes.length - 1; i > 0; i--) {
                if(bytes[i] != 0){
                    indexDernier = i;
                    break;
                }
            }
            short[] resized = new short[indexDernier+1];
            for (int i = indexDernier; i >= 0; i--) {
                resized[indexDernier-i] = bytes[i];
            }
            bytes = resized;
        }else if(length<8){
            if(invertBytes)
                bytes = Arrays.copyOfRange(bytes, 8 - length, 8);
            else
                bytes = Arrays.copyOfRange(bytes, 0, length);
        }

        return bytes;

    }

    public static String getAndroidId(Context context){
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Returns three lists: [0] reference items not consumed by any input item, [1] input items
     * found in reference, and [2] input items not found. Input [a, b, x] with reference [a, b, c]
     * gives [c], [a, b], [x].
     */
    public static List<String>[] partitionByMembership(List<String> input, List<String> reference){
        List<String> remaining = new LinkedList<>();
        List<String> equalsToRef = new LinkedList<>();
        List<String> notEqualsToRef = new LinkedList<>();
        remaining.addAll(reference);

        for (String item : input) {
            // remove drops a single occurrence, so duplicates cancel one for one: input [a, a]
            // against reference [a, a, b] leaves [b].
            remaining.remove(item);
            if(reference.contains(item))
                equalsToRef.add(item);
            else
                notEqualsToRef.add(item);
        }
        return new List[]{remaining, equalsToRef, notEqualsToRef};
    }

    public static String[] splitFileName(File file){
        String[] reponse = {"",""};
        String filename = file.getName();
        int dot = filename.lastIndexOf(".");
        // dot > 0 keeps a leading-dot name whole: ".profile" gives {".profile", ""}, and
        // "a.tar.gz" gives {"a.tar", "gz"}.
        if(dot > 0){
            reponse[0] = filename.substring(0,dot);
            reponse[1] = filename.substring(dot+1,filename.length());
        }else{
            reponse[0] = filename;
        }
        return reponse;
    }

    public static String getLocalIpAddress(){
        String ip = "";
        try {
            // First tries the host's own resolved address, which may be of either address family;
            // a loopback result leaves ip empty, so the interface scan runs.
            if(!InetAddress.getLocalHost().isLoopbackAddress()){
                ip = InetAddress.getLocalHost().getHostAddress();
            }

        } catch (UnknownHostException e) {
            System.out.println(e.getMessage()+" -> Erreur à la recuperation adresse ip locale (etape1)");
        }

        if(ip.length()==0) {
            try {
                // Stops after the first up, non-virtual, non-loopback interface that has an IPv4
                // address; within that interface, the last IPv4 address listed wins.
                for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements() && ip.length()==0; ) {
                    NetworkInterface ni = e.nextElement();
                    if (!ni.isVirtual() && !ni.isLoopback() && ni.isUp()) {
                        for (Enumeration<InetAddress> e2 = ni.getInetAddresses(); e2.hasMoreElements(); ) {
                            InetAddress ia = e2.nextElement();
                            if (ia instanceof Inet4Address) {
                                ip = ia.getHostAddress();
                            }
                        }
                    }
                }
            } catch (SocketException e) {
                System.out.println(e.getMessage()+" -> Erreur à la recuperation adresse ip locale (etape2)");
            }
        }
        if (ip.length() == 0)
            ip = "127.0.0.1";

        return ip;
    }
}
