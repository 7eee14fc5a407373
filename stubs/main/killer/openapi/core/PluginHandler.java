package killer.openapi.core;

/** Stand-in for the host app's API: the type of every handler a plug-in registers. */
public interface PluginHandler {
}
