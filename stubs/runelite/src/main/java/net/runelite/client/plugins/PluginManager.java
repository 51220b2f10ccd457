/* Stand-in for RuneLite's PluginManager: the stand-in host loads no plugins. */
package net.runelite.client.plugins;

import com.google.inject.Singleton;

@Singleton
public class PluginManager {
}
