/* Stand-in for the host's key-remapping chat state: with no key-remapping plugin loaded, no remapped typing is in progress (-1). */
package net.runelite.client.plugins.keyremapping;

import net.runelite.client.plugins.PluginManager;

public final class OsastraChatInput {
	private OsastraChatInput() {
	}

	public static int typing(PluginManager plugins) {
		return -1;
	}
}
