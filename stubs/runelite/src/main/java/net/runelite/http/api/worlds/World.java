/* Stand-in for RuneLite's World: one game world of a world list. */
package net.runelite.http.api.worlds;

import java.util.EnumSet;

public final class World {
	/**
	 * Only id and address have getters here, while RuneLite's World also exposes types, activity,
	 * region and players.
	 */
	private final int id, players;
	private final EnumSet<WorldType> types;
	private final String address, activity;
	private final WorldRegion region;

	private World(Builder builder) {
		id = builder.id;
		types = builder.types;
		address = builder.address;
		activity = builder.activity;
		region = builder.region;
		players = builder.players;
	}

	public static Builder builder() {
		return new Builder();
	}

	public int getId() {
		return id;
	}

	public String getAddress() {
		return address;
	}

	public static final class Builder {
		private int id, players;
		private EnumSet<WorldType> types;
		private String address, activity;
		private WorldRegion region;

		public Builder id(int id) {
			this.id = id;
			return this;
		}

		public Builder types(EnumSet<WorldType> types) {
			this.types = types;
			return this;
		}

		public Builder address(String address) {
			this.address = address;
			return this;
		}

		public Builder activity(String activity) {
			this.activity = activity;
			return this;
		}

		public Builder region(WorldRegion region) {
			this.region = region;
			return this;
		}

		public Builder players(int players) {
			this.players = players;
			return this;
		}

		public World build() {
			return new World(this);
		}
	}
}
