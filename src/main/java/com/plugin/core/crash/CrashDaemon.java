/*
 * Runs in its own VM with a pid and a package name as arguments: it records its own pid in
 * /data/local/tmp/Ext.id, then checks once a second until /proc/<pid> disappears. After that it
 * relaunches the package through monkey, and it mails a crash notice if files/mail.json exists
 * beside the ANDROID_DATA folder.
 */
package com.plugin.core.crash;

import com.alibaba.fastjson.JSON;
import com.plugin.api.EmailApi;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * 崩溃守护: CrashDaemon pid package, own VM
 */
public class CrashDaemon {

    public static void main(String[] args) throws Exception {
        File idFile = new File("/data/local/tmp", "Ext.id");
        // /proc/self resolves to /proc/<own pid>, so the canonical file's name is this process's
        // pid.
        FileUtils.writeStringToFile(idFile, new File("/proc/self").getCanonicalFile().getName(), "utf-8", false);
        File app = new File("/proc", args[0]);
        while (app.exists()) {
            Thread.sleep(1000);
        }
        // waitFor holds back the mail until monkey has exited.
        new ProcessBuilder("monkey", "-p", args[1], "-c", "android.intent.category.LAUNCHER", "1")
                .inheritIO().start().waitFor();
        File mailJsonFile = new File(new File(System.getenv("ANDROID_DATA")).getParentFile(), "files/mail.json");
        if (mailJsonFile.exists()) {
            EmailApi.sendCrashMail(JSON.parseObject(FileUtils.readFileToString(mailJsonFile, "utf-8"), Map.class), args[1]);
        }
    }
}
