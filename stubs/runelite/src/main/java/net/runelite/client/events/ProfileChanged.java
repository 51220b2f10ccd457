/* Stand-in for RuneLite's ProfileChanged event (no members; the stand-in has one profile). */
package net.runelite.client.events;

public final class ProfileChanged {
}
