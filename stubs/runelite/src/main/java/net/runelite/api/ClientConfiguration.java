/* Stand-in for RuneLite's ClientConfiguration: the engine's loaded jav_config. */
package net.runelite.api;

import java.net.URL;

public interface ClientConfiguration {
	URL getCodeBase();
}
