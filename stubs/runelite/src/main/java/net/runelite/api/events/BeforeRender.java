/* Stand-in for RuneLite's BeforeRender event (no members). */
package net.runelite.api.events;

public final class BeforeRender {
}
