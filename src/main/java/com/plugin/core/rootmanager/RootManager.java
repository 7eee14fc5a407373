/*
 * Runs shell commands as root by writing them to the standard input of a su process, through a
 * single shared instance.
 */
package com.plugin.core.rootmanager;

import android.util.Log;

import java.io.File;
import java.io.OutputStream;

public class RootManager {

    private static final RootManager INSTANCE = new RootManager();

    public static RootManager getInstance() {
        return INSTANCE;
    }

    public void runCommand(String command) {
        try {
            // Output and errors go to /dev/null, so su cannot block on a full pipe and the caller
            // gets no output back.
            Process su = new ProcessBuilder("su").redirectErrorStream(true)
                    .redirectOutput(new File("/dev/null")).start();
            OutputStream in = su.getOutputStream();
            // The trailing exit ends the su shell, which lets waitFor return.
            in.write((command + "\nexit\n").getBytes("utf-8"));
            in.close();
            su.waitFor();
        } catch (Exception e) {
            // Failures are only logged, so callers get no sign that a command failed.
            Log.e("RootManager", "runCommand", e);
        }
    }

    public void killProcessById(String id) {
        runCommand("kill " + id);
    }
}
