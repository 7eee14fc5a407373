/*
 * Registers this plugin under the fixed name "Ext". It adds one new instance each of the five
 * handler classes to the list the caller passes in, so each registration call creates fresh
 * handlers.
 */
package com.plugin;

import com.plugin.api.AbnormalApi;
import com.plugin.api.CrashApi;
import com.plugin.api.ElfinApi;
import com.plugin.api.EmailApi;
import com.plugin.api.ZipApi;

import java.util.List;

import killer.openapi.core.PluginHandler;
import killer.openapi.core.PluginRegister;

public class Register implements PluginRegister {

    @Override
    public String getPluginName() {
        return "Ext";
    }

    @Override
    public void register(List<PluginHandler> handlers) {
        //注册elfinapi
        handlers.add(new ElfinApi());
        handlers.add(new CrashApi());
        handlers.add(new EmailApi());
        handlers.add(new AbnormalApi());
        handlers.add(new ZipApi());
    }
}
