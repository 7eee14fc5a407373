package killer.openapi.core;

import java.util.List;

/** Stand-in for the host app's API: the class the host loads from a plug-in. */
public interface PluginRegister {

    String getPluginName();

    void register(List<PluginHandler> handlers);
}
