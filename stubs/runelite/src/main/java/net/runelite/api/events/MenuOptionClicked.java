/* Stand-in for RuneLite's MenuOptionClicked event: a menu entry about to run; consume() stops it. */
package net.runelite.api.events;

import net.runelite.api.MenuAction;

/**
 * Fixed values here; RuneLite's reads them from its menu entry.
 */
public final class MenuOptionClicked {
	private final String menuOption;
	private final int id, param1;
	private final MenuAction menuAction;
	private boolean consumed;

	public MenuOptionClicked(String menuOption, int id, int param1, MenuAction menuAction) {
		this.menuOption = menuOption;
		this.id = id;
		this.param1 = param1;
		this.menuAction = menuAction;
	}

	public String getMenuOption() {
		return menuOption;
	}

	public int getId() {
		return id;
	}

	public int getParam1() {
		return param1;
	}

	public MenuAction getMenuAction() {
		return menuAction;
	}

	public boolean isConsumed() {
		return consumed;
	}

	public void consume() {
		consumed = true;
	}
}
