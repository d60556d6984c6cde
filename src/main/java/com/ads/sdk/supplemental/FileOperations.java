/*
 * Reads and writes whole text files in an "adsSDK" directory, and offers async wrappers that run
 * on the common ForkJoinPool. One static lock serializes file access, so a read cannot interleave
 * with a write from another thread in this process. Read failures are logged and turned into "",
 * and most write failures are logged and skipped.
 */
package com.ads.sdk.supplemental;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;

public class FileOperations {

    /**
     * Shared by readFile and writeFile. readFile resolves the directory before taking the lock,
     * while writeFile does so inside it.
     */
    private static final Object lock = new Object();
    /**
     * Returns the whole content, or "" for a null context, a missing directory, a missing file or
     * any read error. Callers therefore cannot tell an empty file from a failure.
     */
    public static String readFile(Context context, String name) {
        if (context == null) {
            Log.e(Constants.LogTag,"FileOperations: null context provided");
            return "";
        }
        File publicStorageDirectory = getDirectory(context);
        if(publicStorageDirectory == null){
            Log.e(Constants.LogTag, "FileOperations: failed to get/create directory" );
            return "";
        }
        synchronized (lock) {
            File file = new File(publicStorageDirectory, name);
            try (FileInputStream fis = new FileInputStream(file)) {
                // Read the file's content into a byte array
                byte[] buffer = new byte[(int) file.length()];
                // A single read call. If it returns fewer bytes than the file length, that is
                // treated as an error, and the method logs it and returns "".
                int bytesRead = fis.read(buffer);

                // Verify that all bytes were read successfully
                if (bytesRead != buffer.length) {
                    throw new IOException("Failed to read the entire file.");
                }

                // Convert the byte array to a string
                return new String(buffer);
            }catch (Exception e){
                Log.e(Constants.LogTag, "FileOperations: error reading file: " + e.getMessage());
            }
        }
        return "";
    }

    /**
     * Expects a non-null context, since, unlike readFile, it calls getDirectory without a null
     * check.
     */
    public static void writeFile(Context context, String name, String content) {
        synchronized (lock) {
            File publicStorageDirectory = getDirectory(context);
            if(publicStorageDirectory == null){
                return;
            }
            File file = new File(publicStorageDirectory, name);
            FileOutputStream outputStream = null;
            try {
                if (!file.exists()) {
                    if(!file.createNewFile()){
                        return;
                    }
                }
                // Opening without append mode truncates the file, so each write replaces the
                // previous content. The platform default charset is used, matching the decoding in
                // readFile.
                outputStream = new FileOutputStream(file);
                outputStream.write(content.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(Constants.LogTag, "FileOperations: error writing file: " + e.getMessage());
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private static File getDirectory(Context context){
        File directory = context.getFilesDir();
        // Sits beside files/ under the app's data directory, not inside it. mkdir only needs to
        // create this last level; a call on another thread may have just created it.
        File file = new File(directory.getParent(), "adsSDK");
        if (!file.isDirectory()){
            if (!file.mkdir() && !file.isDirectory()){
                return null;
            }
        }
        return file;
    }
    /**
     * The lock still applies on the pool thread, so async and sync calls stay serialized with each
     * other.
     */
    public static CompletableFuture<String> readFileAsync(Context context, String name) {
        return CompletableFuture.supplyAsync(() -> readFile(context, name));
    }

    public static CompletableFuture<Void> writeFileAsync(Context context, String name, String content) {
        return CompletableFuture.runAsync(() -> writeFile(context, name, content));
    }
}
