/*
 * Static helpers that report the app's version name and code, build a readable device name, and
 * pack a single log file into a zip archive. When a version lookup fails, it prints the error,
 * passes it to the Logger and returns a fallback value. The archive path used by deleteZipCreated
 * is read from LoggerConfig once, when this class is first loaded.
 */
package com.calbetra.logger.Utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calbetra.logger.Business.Logger;
import com.calbetra.logger.Model.LoggerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DeviceUtils {

    /**
     * Set at class load, so it keeps whatever folder LoggerConfig held at that moment, even if the
     * folder changes later.
     */
    public final static File zipFile = new File(LoggerConfig.getInstance().getLogZipFilePath());

    public static String getManifestVersion(Context con) {
        String version = "";
        try {
            PackageInfo pInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,"DeviceUtils","getManifestVersion()",e.getMessage(),e.getStackTrace());
        }
        return version;
    }

    public static int getVersionCode(Context con) {
        // Stays -1 when the package lookup fails.
        int version = -1;
        try {
            PackageInfo pInfo = con.getPackageManager().getPackageInfo(con.getPackageName(), 0);
            version = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,"DeviceUtils","getManifestVersion()",e.getMessage(),e.getStackTrace());
        }
        return version;
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Avoids repeating the manufacturer: "Acme" with model "Acme X1" gives "Acme X1", and
        // model "X1" also gives "Acme X1". The check is case-sensitive.
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    public static boolean deleteZipCreated(){
        return zipFile.delete();
    }

    /**
     * Writes srcFile as the only entry of a new archive at the zipFile argument, which shadows the
     * static field. Returns true after copying and false if the copy fails; errors opening either
     * file, or closing the archive, propagate as IOException.
     */
    public static boolean zip(Context context,String srcFile, String zipFile) throws IOException {
        final int BUFFER_SIZE = 1024;
        // The log is opened first, so a missing log throws here and leaves no zip behind.
        FileInputStream fi = new FileInputStream(srcFile);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
        try {
            BufferedInputStream origin = null;
            int count;

            byte data[] = new byte[BUFFER_SIZE];
            origin = new BufferedInputStream(fi, BUFFER_SIZE);
            try {
                // The entry name is the part after the last slash: "/data/logs/Log.log" becomes
                // "Log.log".
                ZipEntry entry = new ZipEntry(srcFile.substring(srcFile.lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                while ((count = origin.read(data, 0, BUFFER_SIZE)) != -1) {
                    out.write(data, 0, count);
                }
            } finally {
                origin.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.getInstance().write(Logger.LogLevel.Error,context.getClass().getName(),"zip",e.getMessage());
            return false;
        } finally {
            // Closing the ZipOutputStream finishes the archive, on both the success and the
            // failure path.
            out.close();
        }
    }

}
