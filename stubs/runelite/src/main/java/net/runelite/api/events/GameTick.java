/* Stand-in for RuneLite's GameTick event (no members). */
package net.runelite.api.events;

public final class GameTick {
}
