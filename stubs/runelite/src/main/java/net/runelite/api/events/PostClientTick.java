/* Stand-in for RuneLite's PostClientTick event (no members). */
package net.runelite.api.events;

public final class PostClientTick {
}
