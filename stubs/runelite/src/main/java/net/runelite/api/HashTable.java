/* Stand-in for RuneLite's HashTable: the engine's table of open interface nodes. */
package net.runelite.api;

public interface HashTable extends Iterable<Object> {
}
