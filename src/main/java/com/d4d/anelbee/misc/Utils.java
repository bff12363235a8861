package com.d4d.anelbee.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.d4d.anelbee.R;
import com.d4d.anelbee.controllers.Assets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils
 * Various utility functions
 */
public class Utils {

    /**
     * Loads file into string
     *
     * @param file File to load
     * @return String with file context
     * @throws IOException
     */
    public static String parseFile(File file) throws IOException {
        StringBuilder fileContents = new StringBuilder();
        BufferedReader objReader = new BufferedReader(new
                FileReader(file));
        String strCurrentLine;
        // readLine strips line terminators, so the lines are joined without any newline between
        // them.
        while ((strCurrentLine = objReader.readLine()) != null) {
            fileContents.append(strCurrentLine);
        }
        objReader.close();
        return fileContents.toString();
    }

    /**
     * Saves string to file without writing additional tags (strings and/or tabs and/or spaces)
     *
     * @param file File to write to
     * @param str  String to write
     */
    public static void writeFile(File file, String str) {
        try {        /* Save a file */
            String filename = file.getAbsolutePath();
            // getBytes uses the platform default charset. The file is overwritten, and failures
            // are only logged.
            try (FileOutputStream outputStream = new FileOutputStream(new File(filename))) {
                outputStream.write(str.getBytes());
            }
        } catch (Exception e) {
            MyLogger.Instance().error("ERROR -> writeFile", e);
        }
    }

    /**
     * Safely converts object to string
     *
     * @param obj Object to convert
     * @return Converted string or "" (currently)
     */
    public static String safeConvertToString(Object obj) {
        // Null maps to an empty string rather than "null".
        if (obj == null) {
            return "";
        }
        return String.valueOf(obj);
    }

    /**
     * Get default read settings object
     *
     * @param cont Context
     * @return SharedPreferences object
     */
    public static SharedPreferences getSettingsForRead(Context cont) {
        return PreferenceManager.getDefaultSharedPreferences(cont);
    }

    /**
     * Get default write settings object
     *
     * @param cont Context
     * @return SharedPreferences object
     */
    public static SharedPreferences.Editor getSettingsForWrite(Context cont) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(cont);
        // Changes take effect only after the caller calls apply or commit on this editor.
        return settings.edit();
    }

    /**
     * Checks if network is available
     *
     * @param ctx Context
     * @return True if available
     */
    public static boolean isThereConnectivity(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The active network must exist, be available and be connected. Any missing condition
        // returns false.
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected())
            return true;
        else
            return false;
    }

    /**
     * Converts LDPI and DPI screen measurements to Pixel format
     *
     * @param context Context
     * @param sp      LDPI font size
     * @return Appropriate pixel measurement for current screen
     */
    public static int spToPixels(Context context, int sp) {
        Resources r = context.getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // For example, 14 sp with a scaledDensity of 2.0 gives 28 px. The user's font scale is
        // included, and the result is rounded to the nearest pixel.
        return Math.round(sp * metrics.scaledDensity);
    }

    /** Looks for directory to stores all application files
     *
     * @param ctx Context
     * @return Absolute path of the path
     */
    public static String getAppDir(Context ctx) {

        String appDirAbs = "";

        // We always should check if the external storage is available!
        boolean isExtStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        if (isExtStorageAvailable) {
            MyLogger.Instance().debug("ACCESSING EXTERNAL STORAGE");
            File appDirExternal = ctx.getExternalFilesDir(null);

            if (appDirExternal != null) {
                appDirAbs = appDirExternal.getAbsolutePath();
            }
        } else {
            MyLogger.Instance().debug("ACCESSING INTERNAL STORAGE");
            File appDirInternal = ctx.getFilesDir(); //Internal storage!

            if (appDirInternal != null) {
                appDirAbs = appDirInternal.getAbsolutePath();
            }
        }

        // When the chosen directory is null, the result is just "/".
        return appDirAbs + "/";
    }

    /** Unzips file using direct stream method
     *
     * @param inputPath Path of the input (ZIP file)
     * @param outputPath Path of the output (Destination folder)
     * @return True if at least one file was extracted and no errors occurred
     */
    public static boolean unzip(String inputPath, String outputPath) {

        Boolean re = false;
        try {
            final int BUFFER_SIZE = 1024;
            BufferedOutputStream dest = null;
            ZipEntry entry;

            //Make sure the destination has directory ending slash
            if (!outputPath.endsWith("/")) {
                outputPath = outputPath + "/";
            }

            //Create missing output dirs
            File outputDir = new File(outputPath);
            if (!outputDir.isDirectory()) {
                outputDir.mkdirs();
            }
            // The separator is appended so a sibling folder that shares the prefix, such as "out2"
            // next to "out", fails the startsWith check below.
            String outputDirCanonical = outputDir.getCanonicalPath() + File.separator;

            ZipInputStream zipfile = new ZipInputStream(new BufferedInputStream(new FileInputStream(inputPath), BUFFER_SIZE));
            // Result is only committed once the whole archive was processed
            Boolean extracted = re;
            try {

                while ((entry = zipfile.getNextEntry()) != null) {

                    String entryName = outputPath + entry.getName();

                    File entryFile = new File(entryName);

                    // Skip entries that would end up outside the destination folder
                    if (!entryFile.getCanonicalPath().startsWith(outputDirCanonical)) {
                        continue;
                    }

                    if (entry.isDirectory()) {

                        if (!entryFile.isDirectory()) {

                            entryFile.mkdirs();
                        }

                    } else {

                        // Get the parent directory of this file out of the entry and create it if it does not exist
                        File parentDir = entryFile.getParentFile();
                        if (parentDir != null && !parentDir.isDirectory()) {
                            parentDir.mkdirs();
                        }

                        int count;
                        byte data[] = new byte[BUFFER_SIZE];

                        // write the current file to disk
                        FileOutputStream fos = new FileOutputStream(entryFile, false);

                        // save file
                        dest = new BufferedOutputStream(fos, BUFFER_SIZE);
                        try {
                            while ((count = zipfile.read(data, 0, BUFFER_SIZE)) != -1) {
                                dest.write(data, 0, count);
                            }
                            // Only file entries set this. An archive holding only directories, or
                            // only skipped entries, returns false.
                            extracted = true;
                            zipfile.closeEntry();
                        } finally {
                            // close the file
                            dest.flush();
                            dest.close();
                        }
                    }
                }
            } finally {
                zipfile.close();
            }
            // The result is assigned only after the archive is closed. Any exception therefore
            // returns false, even if some files were already written.
            re = extracted;
        } catch (Exception e) {
            MyLogger.Instance().error("Error -> Utils -> unzip", e);
        }

        return re;
    }

    /** Returns path to cache location
     *
     * @param ctx Context
     * @return Absolute path
     */
    public static String getCachePath(Context ctx) {

        return getAppDir(ctx) + "cache/";
    }

    public static void emptyFolder(File folder) {
        File[] files = folder.listFiles();
        if (files != null) { //null if not a directory or on I/O error
            for (File f : files) {
                if (f.isDirectory()) {
                    // Contents are removed first because File.delete fails on a non-empty
                    // directory. The folder passed in is itself kept.
                    emptyFolder(f);
                }
                f.delete();
            }
        }
    }

    /**
     * Write object to JSON file by serialization
     *
     * @param obj  Object to write
     * @param type Object type
     * @param path FName
     */
    public static void writeObjectToJson(Object obj, Type type, String path) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        // The explicit type keeps generic element types when serializing collections. An existing
        // file is overwritten.
        try (FileWriter writer = new FileWriter(path)) {
            gson.toJson(obj, type, writer);
        } catch (IOException e) {
            MyLogger.Instance().error("Utilities -> writeObjectToJson -> ERROR", e);
        }
    }

    /**
     * Parse JSON file to object
     *
     * @param type Type of the file
     * @param path File name
     * @return Parsed object
     */
    public static Object readObjectFromJson(Type type, String path) {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        Object result = null;
        // Only IOException is caught, so Gson parse errors propagate to the caller. On I/O failure
        // the result is null.
        try (FileReader reader = new FileReader(path)) {
            result = gson.fromJson(reader, type);
        } catch (IOException e) {
            MyLogger.Instance().error("Utilities -> readObjectFromJson -> ERROR", e);
        }
        return result;
    }

    /**
     * Writes binary object to file
     *
     * @param file FName
     * @param obj  Object to write
     */
    public static void writeObjectToFile(File file, Object obj) {
        try (FileOutputStream fileOut = new FileOutputStream(file.getAbsolutePath())) {
            BufferedOutputStream buffedFile = new BufferedOutputStream(fileOut);
            ObjectOutput out = new ObjectOutputStream(buffedFile);
            out.writeObject(obj);
            out.close();
        } catch (Exception e) {
            MyLogger.Instance().error("Utilities -> writeObjectToFile -> ERROR", e);
        }
    }

    /**
     * Load binary object from file
     *
     * @param file FName
     * @return Object
     */
    public static Object parseObjectFromFile(File file) throws InvalidClassException {
        Object obj = null;
        try (FileInputStream fileIn = new FileInputStream(file.getAbsolutePath())) {
            BufferedInputStream buffedFile = new BufferedInputStream(fileIn);
            ObjectInput in = new ObjectInputStream(buffedFile);
            obj = in.readObject();
            in.close();
        } catch (InvalidClassException e) {
            // Rethrown so callers can tell a class mismatch with the stored data apart from other
            // failures. All other errors are logged and return null.
            throw e;
        } catch (Exception e) {
            MyLogger.Instance().error("Utilities -> parseObjectFromFile -> ERROR", e);
        }
        return obj;
    }

    /**
     * String from date
     *
     * @param date    Date
     * @param pattern Pattern for returned string
     * @return Date in provided format. Empty string if errors occured
     */
    public static String stringFromDate(Calendar date, String pattern) {
        String re = "";
        try {
            // A null date or an invalid pattern yields an empty string.
            if (date != null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
                re = dateFormat.format(date.getTime());
            }
        } catch (Exception e) {
            MyLogger.Instance().error("Error -> stringFromDate", e);
        }
        return re;
    }

    /**
     * Date from string
     *
     * @param date    Date
     * @param pattern Pattern of the input string
     * @return Parsed date. Null if the input is empty or errors occured
     */
    public static Calendar dateFromString(String date, String pattern) {
        Calendar cal = Calendar.getInstance();
        // An invalid pattern throws here, before the try, and is not caught.
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, Locale.getDefault());
        try {
            // Null or empty input yields null rather than the current time. Parse failures also
            // yield null.
            if (date != null && !date.equalsIgnoreCase("")) {
                cal.setTime(dateFormat.parse(date));
            } else {
                cal = null;
            }
        } catch (Exception e) {
            MyLogger.Instance().error("ERROR on dateFromString", e);
            cal = null;
        }
        return cal;
    }

    /**
     * Gather device information for mail report
     *
     * @return Device info String
     */
    public static String getDeviceInfoString() {
        return Build.MODEL + "\n" +
                Build.VERSION.RELEASE + "\n" +
                System.getProperty("os.version") + "\n" +
                "\n";
    }

    /** Generates device obj as JSONObject class obj
     * @return A generated device object
     */
    public static JSONObject generateDeviceObject() {
        JSONObject dev = null;

        try {
            dev = new JSONObject();
            dev.put("os", "Android");
            dev.put("os_version", System.getProperty("os.version"));
            dev.put("brand", Build.BRAND);
            dev.put("model", Build.MODEL);
            dev.put("version_release", Build.VERSION.RELEASE);
        } catch (Exception e) {
            MyLogger.Instance().error("ERROR -> generateDeviceObject", e);
            // Callers must handle null when building the object fails.
            dev = null;
        }
        return dev;
    }

    /**
     * Remove element from JSONArray
     *
     * @param pos Position of the element of need to delete
     * @param arr Array of the elements
     * @throws Exception
     */
    public static JSONArray removeObjectFormJsonArray(int pos, JSONArray arr) throws Exception {
        JSONArray arrNew = new JSONArray();
        // A new array is always returned, never null. A position out of range yields an unchanged
        // copy.
        if (arr != null && arr.length() > 0) {
            for (int i = 0; i < arr.length(); i++) {
                if (i != pos) {
                    arrNew.put(arr.get(i));
                }
            }
        }
        return arrNew;
    }

    /**
     * Create zip fle audio with selected inspection
     *
     * @param inspection  Inspection
     * @param outFileName Pats for zip
     */
    public static boolean zipHiveInspectionAudioFiles(JSONObject inspection, String outFileName)
            throws JSONException, ParseException, FileNotFoundException {

        String inspectionDate = inspection.getString("inspection_date");
        // This parse uses the default locale, while the folder name below is always formatted with
        // Locale.US in yyyyMMdd_HHmmss form.
        final Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(inspectionDate);
        final String identifier = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);

        String audioFolder = Assets.SPHINX_PATH + identifier;
        // This stream is opened outside the try, so an unwritable output path throws
        // FileNotFoundException to the caller instead of returning false.
        FileOutputStream dest = new FileOutputStream(outFileName);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
        byte data[] = new byte[1024];
        int count;
        try (out) {
            Iterator<String> keysIterator = inspection.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                // Only values that are JSON objects and have an "audio" key contribute files. The
                // key iteration order is not defined by JSONObject.
                if (inspection.get(key) instanceof JSONObject) {
                    JSONObject sound = (JSONObject) inspection.get(key);
                    if (sound.has("audio")) {
                        Log.e("tag", key);
                        Log.e("tag", sound.toString());
                        String audio = (String) sound.get("audio");
                        // Every sound with "audio" must also carry a string "audio_error", or a
                        // JSONException reaches the caller. An empty value means no error file is
                        // added.
                        String audioError = (String) sound.get("audio_error");

                        File f = new File(audioFolder + "/" + audio);
                        FileInputStream fiAudio = new FileInputStream(f);
                        // Entries are named by file name only. Two sounds referring to the same
                        // file raise a ZipException, and the method returns false.
                        out.putNextEntry(new ZipEntry(f.getName()));
                        while ((count = fiAudio.read(data)) > 0) {
                            out.write(data, 0, count);
                        }
                        out.closeEntry();
                        fiAudio.close();

                        if (!audioError.equals("")) {
                            f = new File(audioFolder + "/" + audioError);
                            fiAudio = new FileInputStream(f);
                            out.putNextEntry(new ZipEntry(f.getName()));
                            while ((count = fiAudio.read(data)) > 0) {
                                out.write(data, 0, count);
                            }
                            out.closeEntry();
                            fiAudio.close();
                        }
                    }
                }
            }
            out.close();

        } catch (IOException e) {
            MyLogger.Instance().error("Error creating zip file", e);
            return false;
        }
        return true;
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(MyApplication.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    public static ArrayList<String> getControlTabNames(Context context) {
        String[] tabsList = context.getResources().getStringArray(R.array.params);
        // Items 4 to 7 of the params array. The array needs at least 8 items.
        return new ArrayList<>(Arrays.asList(tabsList[4], tabsList[5], tabsList[6], tabsList[7]));
    }

    public static ArrayList<String> getDevTabNames(Context context) {
        String[] tabsList = context.getResources().getStringArray(R.array.params);
        // Items 0 to 3 of the same params array used for the control tabs.
        return new ArrayList<>(Arrays.asList(tabsList[0], tabsList[1], tabsList[2], tabsList[3]));
    }
}
