/*
 * Sets up a root-launched daemon that restarts the app after a crash. crashStart kills any earlier
 * daemon and writes crash.sh into the app's files directory. The script exports a data directory
 * and class path, then launches CrashDaemon through app_process with this process's pid and
 * package name. crashStart then runs the script with nohup on a background thread. crashStop only
 * kills the daemon whose id is read from /data/local/tmp/Ext.id. crashSendMailConfig separately
 * stores the request map as mail.json.
 */
package com.plugin.api;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.plugin.core.crash.CrashDaemon;
import com.plugin.core.rootmanager.RootManager;
import com.plugin.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import killer.openapi.core.PluginHandler;
import killer.openapi.core.PluginMapper;

import org.apache.commons.io.FileUtils;

/**
 * 崩溃自启
 */

@PluginMapper("crash")
public class CrashApi implements PluginHandler
{

    @PluginMapper("crashSendMailConfig")
    public void crashSendMailConfig(Map<String, String> map)
    {
        String host = map.get("host");
        String userName = map.get("userName");
        String pwd = map.get("pwd");
        String toMail = map.get("toMail");
        // All four mail fields and a context are needed; otherwise nothing is written and any
        // existing mail.json is kept.
        if (!TextUtils.isEmpty(host) &&
                !TextUtils.isEmpty(userName) &&
                !TextUtils.isEmpty(pwd) &&
                !TextUtils.isEmpty(toMail) &&
                AppUtils.getContext() != null)
        {
            File mailJsonFile = new File(AppUtils.getContext().getFilesDir(),"mail.json");
            try {
                // The whole map is serialised, so extra keys are stored too; false means the file
                // is overwritten, not appended to.
                FileUtils.writeStringToFile(mailJsonFile,JSON.toJSONString(map),"UTF-8",false);
            } catch (IOException e) {
                Log.e("CrashApi","crashSendMailConfig",e);
            }
        }
    }

    @PluginMapper("crashStop")
    public void crashStop(Map<String, String> map)
    {
        killCrashDaemon();
    }

    @PluginMapper("crashStart")
    public void crashStart(Map<String, String> map)
    {
        // Killing first makes a restart replace a running daemon rather than add a second one.
        killCrashDaemon();

        String plugin = map.get("plugin");
        // With no plugin path the old daemon is still killed, but no new one is started.
        if (TextUtils.isEmpty(plugin))
        {
            return;
        }
        String script = "";
        {
            // Gives the standalone app_process a data directory named mycache inside the app's own
            // data folder.
            script += "export ANDROID_DATA=" +
                    AppUtils.getContext().getFilesDir().getParentFile().getAbsolutePath() +
                    File.separator + "mycache" + "\n";

            // Quoting keeps spaces or shell characters in the plugin path literal; the app's own
            // APK path is then appended as a second class path entry.
            script += "export CLASSPATH=" + shellQuote(plugin);
            try {
                script += ":" + AppUtils.getContext().getPackageManager().
                            getApplicationInfo(AppUtils.getContext().getPackageName(),0).sourceDir + "\n";
            }
            catch (PackageManager.NameNotFoundException e) {

            }

            // The 32-bit binary is preferred if present, then the default one; otherwise the bare
            // name is left to a PATH lookup.
            String appProcess = "app_process";
            File file32 = new File("/system/bin/app_process32");
            File file64 = new File("/system/bin/app_process");
            if (file32.exists())
            {
                appProcess = file32.getAbsolutePath();
            }
            else if (file64.exists())
            {
                appProcess = file64.getAbsolutePath();
            }

            // The files directory is the command directory for app_process and the class name
            // names the entry point; the pid and package name are passed to it as arguments.
            script += String.format("exec %s %s %s %s %s &\necho Okay",
                    appProcess,
                    AppUtils.getContext().getFilesDir().getAbsolutePath(),
                    CrashDaemon.class.getName(),
                    android.os.Process.myPid(),
                    AppUtils.getContext().getPackageName());
        }

        final File crashShell = new File(AppUtils.getContext().getFilesDir(),"crash.sh");
        crashShell.setReadable(true,false);
        crashShell.setWritable(true,true);
        crashShell.setExecutable(true,false);

        try
        {
            // Overwrites any earlier crash.sh.
            FileUtils.writeStringToFile(crashShell,script,"utf-8",false);
        }
        catch (IOException e)
        {
            Log.e("CrashApi","crashStart",e);
        }
        // The root command runs on its own thread, so the caller returns without waiting for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // nohup and the trailing & let the script outlive the root shell that starts it.
                RootManager.getInstance().runCommand("nohup sh " + crashShell.getAbsolutePath() + " &");
                Log.e("CrashApi","崩溃自启启动成功");
            }
        }).start();
    }


    private static String shellQuote(String value)
    {
        // Each embedded ' becomes '\'' (close quote, escaped quote, reopen), so a'b turns into
        // 'a'\''b'.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    private void killCrashDaemon()
    {
        File idFile = new File("/data/local/tmp","Ext.id");
        try
        {
            // A missing id file throws and is only logged, so stopping when no daemon is running
            // does nothing.
            String id = FileUtils.readFileToString(idFile,"utf-8");
            if (!TextUtils.isEmpty(id))
            {
                RootManager.getInstance().killProcessById(id);
            }
        }
        catch (Exception e)
        {
            Log.e("CrashApi","killCrashDaemon",e);
        }
    }
}
