/*
 * Tests the plug-in's handlers under Robolectric by passing one text command per ExampleHost.call.
 * They cover handler loading, unzipping and adding zip entries, the countdown restart of a stopped
 * script, mail settings and the crash daemon. The tests share the stub MqRunner singleton and
 * /data/local/tmp/Ext.id, where CrashDaemon records its pid. startDaemon clears that file, starts
 * a dummy app process and waits until the daemon has written the file.
 */
package com.plugin;

import static com.plugin.ExampleHost.call;
import static org.junit.Assert.*;

import com.cyjh.mq.sdk.MqRunner;
import com.plugin.util.AppUtils;

import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.zip.*;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ExtTest {

    /**
     * The application's cache folder is a writable scratch folder, and the trailing slash lets
     * paths be built by concatenation.
     */
    final String dir = AppUtils.getContext().getCacheDir() + "/";
    final File id = new File("/data/local/tmp/Ext.id");
    final MqRunner runner = MqRunner.getInstance();

    @Test
    public void loadsFiveHandlers() throws Exception {
        assertEquals("Ext", ExampleHost.load().getPluginName());
        assertEquals(5, ExampleHost.handlers.size());
    }

    @Test
    public void unzipsAndAddsFile() throws Exception {
        // Entry a gets no bytes because the next putNextEntry closes it, and d/b holds the single
        // byte b, so unzip must also create folder d.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dir + "a.zip"))) {
            out.putNextEntry(new ZipEntry("a"));
            out.putNextEntry(new ZipEntry("d/b"));
            out.write('b');
        }
        // Arguments are single-quoted JSON objects that ExampleHost parses into a string map, and
        // each zip function returns a Boolean for success.
        assertEquals(true, call("zip.unzip {zip:'" + dir + "a.zip',path:'" + dir + "out'}"));
        assertEquals("b", read(dir + "out/d/b"));
        // Adds the empty extracted file out/a back into a.zip under the new entry name c/x, which
        // is then checked by reopening the archive.
        assertEquals(true, call("zip.addFile {zip:'" + dir + "a.zip',file:'" + dir + "out/a',path:'c/x'}"));
        assertNotNull(new ZipFile(dir + "a.zip").getEntry("c/x"));
    }

    @Test
    public void zipFailsOnBrokenOrMissingFiles() throws Exception {
        // Covers a file that is not a zip, a missing archive for unzip and a missing archive for
        // addFile; each must return false.
        FileUtils.writeStringToFile(new File(dir + "broken.zip"), "no zip", "utf-8");
        assertEquals(false, call("zip.unzip {zip:'" + dir + "broken.zip',path:'" + dir + "'}"));
        assertEquals(false, call("zip.unzip {zip:'" + dir + "none.zip',path:'" + dir + "'}"));
        assertEquals(false, call("zip.addFile {zip:'" + dir + "none.zip',file:'" + dir + "broken.zip',path:'x'}"));
    }

    @Test
    public void restartsStoppedScriptAfterCountdown() throws Exception {
        // The stub ShowMessage and runScript print to stdout, so capturing stdout records both the
        // countdown and the restart.
        ByteArrayOutputStream shown = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(shown));
        // The flag is true while the countdown is started and false afterwards, so the script has
        // stopped by the time the countdown ends.
        runner.scriptStarted = true;
        call("abnormal.ScriptAbnormalRunStart {ms:'2',msg:'@t left'}");
        runner.scriptStarted = false;
        Thread.sleep(3000);
        System.setOut(stdout);
        // ms:'2' gives two countdown lines, with @t replaced by 2 and then by 1, followed by the
        // restart line, and the three-second sleep lets all of them appear.
        assertEquals("2 left\n1 left\nscript started again\n", shown.toString());
    }

    @Test
    public void cancelOrNoScriptMeansNoRestart() throws Exception {
        String start = "abnormal.ScriptAbnormalRunStart {ms:'1',msg:'@t'}";
        runner.scriptStarted = true;
        call(start);
        // A cancelled countdown and a countdown started while no script runs must both leave the
        // flag false, which shows that runScript was never called.
        call("abnormal.ScriptAbnormalRunCancel");
        runner.scriptStarted = false;
        Thread.sleep(1000);
        assertFalse(runner.isScriptStarted());
        call(start);
        Thread.sleep(1000);
        assertFalse(runner.isScriptStarted());
    }

    @Test
    public void storesMailConfigOnlyWhenComplete() throws Exception {
        File mailJson = new File(AppUtils.getContext().getFilesDir(), "mail.json");
        // An empty pwd means nothing is written; once all four values are filled, mail.json
        // appears in the files folder.
        call("crash.crashSendMailConfig {host:'h',userName:'u',pwd:'',toMail:'t'}");
        assertFalse(mailJson.exists());
        call("crash.crashSendMailConfig {host:'h',userName:'u',pwd:'p',toMail:'t'}");
        assertTrue(mailJson.exists());
    }

    @Test
    public void daemonRestartsAppAndMailsWhenItDies() throws Exception {
        // The socket acts as the SMTP server on port 25, where sendCrashMail connects because it
        // sets only the host.
        try (ServerSocket smtp = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.1"))) {
            call("crash.crashSendMailConfig {host:'127.0.0.1',userName:'u@h',pwd:'p',toMail:'t@h'}");
            // Destroying the dummy app ends the daemon's /proc check, after which the daemon runs
            // monkey and sends the mail.
            startDaemon().destroy();
            smtp.setSoTimeout(30000);
            Socket socket = smtp.accept();
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            String mail = "";
            boolean data = false;
            // This is a minimal SMTP dialogue: greet with 220, answer each command with 250 and
            // DATA with 354, stay silent inside the message until the lone dot, and collect every
            // line until QUIT.
            out.printf("220 x\r\n");
            for (String line; !(line = in.readLine()).equals("QUIT"); mail += line + "\n") {
                if (!data || line.equals(".")) {
                    data = line.equals("DATA");
                    out.printf(data ? "354 x\r\n" : "250 x\r\n");
                }
            }
            socket.close();
            // TO:<t@h> comes from the RCPT TO command, and the package name, the Robolectric
            // default, comes from the subject and body.
            assertTrue(mail, mail.contains("TO:<t@h>") && mail.contains("org.robolectric.default crashed"));
            assertTrue(read("/tmp/monkey.log").endsWith("monkey -p org.robolectric.default -c android.intent.category.LAUNCHER 1\n"));
            // After a further start, crash.sh in the files folder must exist and must not be
            // writable by others.
            call("crash.crashStart {plugin:'x'}");
            assertFalse(Files.getPosixFilePermissions(Paths.get(dir, "../files/crash.sh")).toString().contains("OTHERS_WRITE"));
        }
    }

    @Test
    public void stopKillsDaemon() throws Exception {
        Process app = startDaemon();
        // Ext.id holds the daemon's pid, so the daemon's /proc entry shows whether it still runs.
        File daemon = new File("/proc/" + read(id));
        call("crash.crashStop");
        // Waits up to 50 × 100 ms = 5 s for crashStop to kill the daemon.
        for (int i = 0; i < 50 && daemon.exists(); i++) {
            Thread.sleep(100);
        }
        // The app is destroyed only after the wait, so the daemon cannot have ended by seeing the
        // app die.
        app.destroy();
        assertFalse(daemon.exists());
        id.delete();
        // A second stop with no id file must still not throw.
        call("crash.crashStop");
    }

    private Process startDaemon() throws Exception {
        // A stale id file would end the wait below too early.
        id.delete();
        // A 60-second sleep process plays the app, and ShadowProcess.setPid makes
        // android.os.Process.myPid() report that process's pid.
        Process app = new ProcessBuilder("sleep", "60").start();
        ShadowProcess.setPid((int) app.pid());
        call("crash.crashStart {plugin:'" + System.getProperty("surefire.test.class.path") + "'}");
        // length() is 0 for a missing or empty file, so the loop waits up to 100 × 100 ms = 10 s
        // for the daemon's pid.
        for (int i = 0; i < 100 && id.length() == 0; i++) {
            Thread.sleep(100);
        }
        return app;
    }

    private static String read(Object file) throws IOException {
        // Taking an Object lets callers pass either a String path or a File.
        return FileUtils.readFileToString(new File(file.toString()), "utf-8");
    }
}
