/*
 * Caches HTTP response text as plain files under the app's cache root, one file per URL, named by
 * the URL's hash code. writeToCache stores content and then prunes stale files, and readFromCache
 * returns content only while its file is younger than interval. Caching is gated by the shared
 * mcpVars.enableHttpCache flag, checked on every read and write. Errors are printed and turned
 * into null or silent no-ops, never thrown to callers.
 */
package at.quatevo.android.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;

public class HttpCache {
    /**
     * 1000 * 60 * 60 * 12 = 43,200,000 ms, the age at which a cache file counts as stale for both
     * reading and deleting.
     */
    public static final int interval = 1000 * 60 * 60 * 12;// 12 hours

    static final int illegalChars[] = { 34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17,
            18, 19, 20, 21, 22, 23, 24, 25, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47 };
    static {
        // Sorting at class load is required because removeSpecialChars looks characters up with
        // Arrays.binarySearch, which only works on a sorted array.
        Arrays.sort(illegalChars);
    }

    public static String removeSpecialChars(String inPath){
        // Keeps only the text before the first "?ids=", so "list?ids=3,4" becomes "list"; without
        // that marker the whole string stays.
        inPath = inPath.split("\\?ids=")[0];
        StringBuilder path = new StringBuilder();

        for(int i=0;i<inPath.length();i++){
            int c = inPath.charAt(i);
            if (Arrays.binarySearch(illegalChars, c) < 0) {
                path.append((char) c);
            }
        }

        return path.toString();
    }

    /*
    Cache file name derived from the hash code of the url
     */
    public static String cleanFileName(String inPath)
    {
        // The decimal form of String.hashCode can be negative, so a name such as "-123" is
        // possible.
        return ""+inPath.hashCode();
    }

    public static String getCachePath(Context ctx){
        return mcpVars.getCacheRoot(ctx)+"/httpcache/";
    }

    private static String getCacheFilePath(Context ctx, String url){
        return getCachePath(ctx)+cleanFileName(url);
    }

    public static void deleteOldFiles(Context ctx){
        deleteOldFiles(ctx, false);
    }

    public static void deleteOldFiles(Context ctx, boolean deleteAll)
    {
        File folder = new File(getCachePath(ctx));
        folder.mkdirs();

        try {
            if(folder.isDirectory()) {
                for (String child : folder.list()){
                    File file = new File(folder, child);

                    final long time = file.lastModified();
                    // A file goes when its modification time plus interval is already past, or
                    // always when deleteAll is true.
                    if( (time + interval) < new Date().getTime() || deleteAll )
                    {
                        Utils.l("delete file:" + file);
                        file.delete();
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String readFromCache(Context ctx, String url){
        if( !mcpVars.enableHttpCache )return null;

        // read cache
        try {
            // Every lookup waits 50 ms in TV UI mode and 450 ms otherwise, even when the result
            // will be a miss.
            Thread.sleep(TvHelper.isTvUiMode(ctx)?50:450);
            File tmpFile = new File(getCacheFilePath(ctx, url));
            // Fresh means modified at most interval ago; a missing or stale file falls through to
            // the null return.
            if (tmpFile.exists() && (tmpFile.exists() && (tmpFile.lastModified() + interval) >= new Date().getTime()))
            {
                Utils.l("read: "+url);
                return readFromFile(new File(getCacheFilePath(ctx, url)));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Lines are joined with no separator, so line breaks in the stored text are lost.
     */
    private static String readFromFile(File file){
        if( !mcpVars.enableHttpCache )return null;

        try {
            InputStream in = new FileInputStream(file);
            InputStreamReader streamReader = new InputStreamReader(in);
            BufferedReader reader = new BufferedReader(streamReader);
            StringBuilder json = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            reader.close();
            streamReader.close();

            return json.toString();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static void writeToCache(Context ctx, String url, String content){
        if( !mcpVars.enableHttpCache )return;

        final String fileName = cleanFileName(url);
        final File cacheFolder = new File(getCachePath(ctx));

        if (!cacheFolder.exists()){
            cacheFolder.mkdirs();
        }

        final File file = new File(cacheFolder.toString() + "/" + fileName);

        // write file
        writeContentToFile(file.toString(), content);

        // Each write also sweeps the folder, so stale entries are removed without a separate
        // cleanup call.
        deleteOldFiles(ctx);
    }



    /**
     * FileWriter replaces any existing file at path; a failure is only printed.
     */
    public static void writeContentToFile(String path, String content){
        // write file
        try {
            FileWriter file = new FileWriter(path);
            file.write(content);
            file.close();
            Utils.l("written: " + path);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
