/* Stand-in for RuneLite's ClientTick event (no members). */
package net.runelite.api.events;

public final class ClientTick {
}
