/*
 * Declares a plug-in handler mapped to module elfin, with no functions.
 */
package com.plugin.api;

import killer.openapi.core.PluginHandler;
import killer.openapi.core.PluginMapper;

@PluginMapper("elfin")
public class ElfinApi implements PluginHandler {
}
