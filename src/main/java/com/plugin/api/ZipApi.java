/*
 * Gives plugin callers two zip operations driven by string maps. One extracts an archive into a
 * directory, and the other adds one file to an existing archive under a chosen entry name. Both
 * return true on success. They return false and log when an input file is missing or the zip
 * library throws ZipException.
 */
package com.plugin.api;

import android.util.Log;

import java.io.File;
import java.util.Map;

import killer.openapi.core.PluginHandler;
import killer.openapi.core.PluginMapper;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;

@PluginMapper("zip")
public class ZipApi implements PluginHandler {

    @PluginMapper("unzip")
    public boolean unzip(Map<String,String> map){
        boolean ret = true;
        // A missing "zip" key makes the File constructor throw NullPointerException, which this
        // method does not catch.
        File srcFile = new File(map.get("zip"));
        if (!srcFile.exists())
        {
            ret = false;
        }
        else
        {
            ZipFile zipFile = new ZipFile(srcFile);
            try{
                // "path" is the target directory for all entries.
                zipFile.extractAll(map.get("path"));
            }
            catch (ZipException e){
                Log.e("ZipApi","unzip",e);
                ret = false;
            }
        }
        return ret;
    }

    @PluginMapper("addFile")
    public boolean addFile(Map<String,String> map){
        boolean ret = true;
        try {
            File zipFile = new File(map.get("zip"));
            File addFile = new File(map.get("file"));

            // Both files must already exist, so this never creates a new archive.
            if (!zipFile.exists() || !addFile.exists())
            {
                ret = false;
            }
            else
            {
                ZipFile zFile = new ZipFile(zipFile);
                ZipParameters zipParameters = new ZipParameters();
                // "path" sets the entry name inside the archive, for example "docs/a.txt".
                zipParameters.setFileNameInZip(map.get("path"));
                zFile.addFile(addFile,zipParameters);
            }
        }
        catch (ZipException e)
        {
            Log.e("ZipApi","addFile",e);
            ret = false;
        }
        return ret;
    }
}
