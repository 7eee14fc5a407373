/*
 * Watches a running script and, once it stops, counts down on screen and then starts a script
 * again, unless cancelled first. A start call launches one background thread that polls the runner
 * every three seconds, and a cancel call interrupts it. The single thread reference is the shared
 * state, and each start stops any earlier watcher before creating a new one.
 */
package com.plugin.api;

import android.os.SystemClock;

import com.cyjh.event.Injector;
import com.cyjh.mq.sdk.MqRunner;

import java.util.Map;

import killer.elfin.util.ScriptHelper;
import killer.openapi.core.PluginHandler;
import killer.openapi.core.PluginMapper;

@PluginMapper("abnormal")
public class AbnormalApi implements PluginHandler{

    private Thread abnormalThread;

    @PluginMapper("ScriptAbnormalRunStart")
    public void scriptAbnormalRunStart(final Map<String,String> map){
        if (abnormalThread != null)
        {
            abnormalThread.interrupt();
            abnormalThread = null;
        }
        final MqRunner mqRunner = MqRunner.getInstance();
        // A watcher is only created while a script is running; otherwise the call just leaves any
        // earlier watcher stopped.
        if (mqRunner.isScriptStarted()) {
            abnormalThread = new Thread(new Runnable() {

                // Parsed when the runnable is built, on the caller's thread, so a missing or
                // non-numeric "ms" throws here before any thread starts.
                private final int second = Integer.parseInt(map.get("ms"));

                private final String msg = map.get("msg");

                @Override
                public void run() {
                    while (true) {
                        if (Thread.interrupted())
                        {
                            break;
                        }

                        if (!mqRunner.isScriptStarted()) {
                            for (int i = second;i>0;i--) {
                                // Each "@t" becomes the seconds left: with ms=3 the message shows
                                // 3, then 2, then 1, for 1000 ms each.
                                Injector.ShowMessage(msg.replace("@t", String.valueOf(i)), 1000, 10, 10);
                                SystemClock.sleep(1000);
                                // SystemClock.sleep is not cut short by an interrupt, so the flag
                                // is checked after every second to let a cancel stop the countdown
                                // before the restart.
                                if (Thread.interrupted())
                                {
                                    return;
                                }
                            }
                            ScriptHelper.runScript();
                            // Only one restart happens; the thread then ends, and watching again
                            // needs a new start call.
                            break;
                        }
                        else {
                            SystemClock.sleep(3000);
                        }
                    }
                }
            });
            abnormalThread.start();
        }
    }

    @PluginMapper("ScriptAbnormalRunCancel")
    public void scriptAbnormalRunCancel(Map<String,String> map){
        if (abnormalThread != null)
        {
            abnormalThread.interrupt();
        }
    }
}
