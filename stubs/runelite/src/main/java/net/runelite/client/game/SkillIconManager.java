/* Stand-in for RuneLite's SkillIconManager: blank placeholder skill icons. */
package net.runelite.client.game;

import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import com.google.inject.Singleton;

import net.runelite.api.Skill;

@Singleton
public class SkillIconManager {
	private final Map<Skill, BufferedImage> icons = new EnumMap<>(Skill.class);

	public synchronized BufferedImage getSkillImage(Skill skill) {
		// This stub hands out a blank 25×25 image, while RuneLite loads each skill's real icon.
		return icons.computeIfAbsent(skill, s -> new BufferedImage(25, 25, BufferedImage.TYPE_INT_ARGB));
	}
}
