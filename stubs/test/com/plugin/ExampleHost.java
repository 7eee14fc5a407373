package com.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.cyjh.mq.sdk.MqRunner;

import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;

import killer.openapi.core.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/** Stand-in for the host app: loads com.plugin.Register and runs -Dscript=FILE, a line a call. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    static final List<PluginHandler> handlers = new ArrayList<>();

    static PluginRegister load() throws Exception {
        PluginRegister register = new Register();
        handlers.clear();
        register.register(handlers);
        return register;
    }

    static Object call(String line) throws Exception {
        if (handlers.isEmpty()) {
            load();
        }
        String[] words = line.split(" ", 2), name = words[0].split("\\.");
        Map<String, String> map = JSON.parseObject(words.length > 1 ? words[1] : "{}",
                new TypeReference<Map<String, String>>() {});
        for (PluginHandler handler : handlers) {
            if (handler.getClass().getAnnotation(PluginMapper.class).value().equals(name[0])) {
                for (Method method : handler.getClass().getMethods()) {
                    PluginMapper mapper = method.getAnnotation(PluginMapper.class);
                    if (mapper != null && mapper.value().equals(name[1])) {
                        return method.invoke(handler, map);
                    }
                }
            }
        }
        throw new NoSuchMethodException(words[0]);
    }

    @Test
    public void run() throws Exception {
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        System.out.println(load().getPluginName() + " " + handlers);
        MqRunner.getInstance().scriptStarted = true;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            System.out.println(line + " -> " + call(line));
        }
        MqRunner.getInstance().scriptStarted = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Thread-")) {
                thread.join(5000);
            }
        }
    }
}
