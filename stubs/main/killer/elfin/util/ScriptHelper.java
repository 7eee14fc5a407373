package killer.elfin.util;

import com.cyjh.mq.sdk.MqRunner;

/** Stand-in for the host's script engine: runs the script again. */
public class ScriptHelper {

    public static void runScript() {
        MqRunner.getInstance().scriptStarted = true;
        System.out.println("script started again");
    }
}
