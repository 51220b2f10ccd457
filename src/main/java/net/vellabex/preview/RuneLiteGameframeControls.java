/*
 * Reshapes gameframe and bank buttons each frame and intercepts their clicks to open preset
 * shortcuts. A BeforeRender hook relabels the bank worn-items button, renames the preset button
 * and swaps a sprite among its children. In legacy mode it also hides the account tab and dims two
 * skill icons. A MenuOptionClicked hook consumes clicks on those buttons; when handleClick returns
 * true, it schedules openPresetPlanner for the bank button or openBank for the preset button on
 * the client thread. Widgets can be rebuilt at any time, so nothing is cached: every step looks
 * widgets up again and skips null or hidden ones.
 */
package net.vellabex.preview;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MenuAction;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.events.MenuOptionClicked;
import net.runelite.api.widgets.Widget;
import net.runelite.api.widgets.WidgetInfo;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;

/** Adjusts gameframe and bank buttons so they route to preset shortcuts. */
public final class RuneLiteGameframeControls
{
	private static final int PRESET_BUTTON = 38_862_896;
	private static final int COMBAT_SAILING_SPRITE = 7_067;
	private static final int EQUIPMENT_SPRITE = 901;
	private static final int SAILING_SKILL = 20_971_544;
	private static final int GRAPHIC_WIDGET = 5;
	private static final int UNAVAILABLE_ICON_TRANSPARENCY = 160;
	private static final int BANK_WORN_BUTTON = WidgetInfo.BANK_EQUIPMENT_BUTTON.getPackedId();
	private static final String SHOW_WORN = "Show worn items";
	private static final String HIDE_WORN = "Hide worn items";
	private static final String OPEN_PRESETS = "Open presets";

	/**
	 * Interface group and child ids of the account tab for one top-level layout; stone is the
	 * child whose clicks are blocked.
	 */
	private record AccountTab(int group, int stone, int icon, int panel) {}

	private static final AccountTab FIXED = new AccountTab(548, 49, 56, 89);
	private static final AccountTab RESIZABLE = new AccountTab(161, 44, 51, 84);
	private static final AccountTab RESIZABLE_SIDE_PANELS = new AccountTab(164, 39, 45, 81);

	private RuneLiteGameframeControls() {}

	public static void install(Client client, ClientThread clientThread, EventBus eventBus,
			Runnable openPresetPlanner, Runnable openBank)
	{
		install(client, clientThread, eventBus, openPresetPlanner, openBank, true);
	}

	/** Installs the preset shortcuts without the legacy gameframe changes. */
	public static void installPresetShortcuts(Client client, ClientThread clientThread, EventBus eventBus,
			Runnable openPresetPlanner, Runnable openBank)
	{
		install(client, clientThread, eventBus, openPresetPlanner, openBank, false);
	}

	private static void install(Client client, ClientThread clientThread, EventBus eventBus,
			Runnable openPresetPlanner, Runnable openBank, boolean hideLegacySkillIndicators)
	{
		// The click handler's high priority lets it consume clicks before lower-priority
		// subscribers see them.
		eventBus.register(BeforeRender.class, event -> refresh(client, hideLegacySkillIndicators), -1_000f);
		eventBus.register(MenuOptionClicked.class, click ->
		{
			// Run the callback later on the client thread.
			if (handleClick(client, click, hideLegacySkillIndicators))
			{
				// Read before deferring, because the task runs after the event has been handled.
				boolean bankWorn = click.getParam1() == BANK_WORN_BUTTON;
				clientThread.invokeLater(() ->
				{
					// The player may have logged out while the task was queued.
					if (client.getGameState() != GameState.LOGGED_IN)
					{
						return;
					}
					// The bank button may have been hidden while this task waited.
					if (!bankWorn || visiblePresetBankButton(client) != null)
					{
						if (bankWorn)
						{
							openPresetPlanner.run();
						}
						else
						{
							openBank.run();
						}
					}
				});
			}
		}, 1_000f);
	}

	static void refresh(Client client)
	{
		refresh(client, true);
	}

	private static void refresh(Client client, boolean hideLegacySkillIndicators)
	{
		if (client.getGameState() != GameState.LOGGED_IN)
		{
			return;
		}

		if (hideLegacySkillIndicators)
		{
			refreshLegacyGameframe(client);
		}

		// Matches only while the button still reads Show worn; once relabelled, it is skipped on
		// later frames.
		Widget button = visibleWornButton(client, SHOW_WORN);
		if (button != null)
		{
			// Relabel the bank worn-items button as a presets shortcut.
			button.setAction(0, OPEN_PRESETS);
		}

		Widget presets = client.getWidget(PRESET_BUTTON);
		if (presets == null || presets.isHidden())
		{
			return;
		}
		// Name and action are rewritten only when the name differs, avoiding a rewrite every
		// frame.
		if (!"Presets".equals(presets.getName()))
		{
			presets.setName("Presets");
			presets.setAction(0, "Open");
		}
		Widget[] children = presets.getChildren();
		if (children == null)
		{
			return;
		}
		for (Widget child : children)
		{
			if (child != null && child.getSpriteId() == COMBAT_SAILING_SPRITE)
			{
				// Swap the sailing sprite for the equipment icon; reapplied every frame.
				child.setSpriteId(EQUIPMENT_SPRITE);
			}
		}
	}

	private static void refreshLegacyGameframe(Client client)
	{
		// An unrecognised top-level interface yields null, and nothing is hidden.
		AccountTab tab = accountTab(client);
		if (tab != null)
		{
			// Hide the account tab stone, icon and panel.
			hide(client.getWidget(tab.group(), tab.stone()));
			hide(client.getWidget(tab.group(), tab.icon()));
			hide(client.getWidget(tab.group(), tab.panel()));
		}

		Widget sailing = client.getWidget(SAILING_SKILL);
		if (sailing != null)
		{
			// Dim the two skill icons as unavailable.
			dimSkillIcon(sailing.getChild(2), 7_454);
			dimSkillIcon(sailing.getChild(3), 228);
		}
	}

	static boolean handleClick(Client client, MenuOptionClicked click)
	{
		return handleClick(client, click, true);
	}

	private static boolean handleClick(Client client, MenuOptionClicked click, boolean hideLegacySkillIndicators)
	{
		if (click.isConsumed() || client.getGameState() != GameState.LOGGED_IN)
		{
			return false;
		}

		MenuAction action = click.getMenuAction();
		if (action != MenuAction.CC_OP && action != MenuAction.CC_OP_LOW_PRIORITY)
		{
			return false;
		}

		int widgetId = click.getParam1();
		if (widgetId == PRESET_BUTTON)
		{
			// Every op on the preset button is consumed so the native action never runs, but only
			// op 1 on a visible button returns true.
			click.consume();
			Widget presets = client.getWidget(widgetId);
			return click.getId() == 1 && presets != null && !presets.isHidden();
		}
		// Both labels are accepted because a click can arrive before refresh has relabelled the
		// button.
		if (widgetId == BANK_WORN_BUTTON && click.getId() == 1
				&& (SHOW_WORN.equals(click.getMenuOption()) || OPEN_PRESETS.equals(click.getMenuOption())))
		{
			// Replace the native worn-items action with the presets shortcut.
			click.consume();
			return visiblePresetBankButton(client) != null;
		}

		AccountTab tab = hideLegacySkillIndicators ? accountTab(client) : null;
		// Packed id is group << 16 | child; for FIXED this is 548 * 65536 + 49 = 35913777.
		if (tab != null && widgetId == ((tab.group() << 16) | tab.stone()))
		{
			// Block clicks on the hidden account tab stone.
			click.consume();
		}
		// Blocked or unmatched clicks return false, so nothing is scheduled.
		return false;
	}

	/** Closes the bank worn-items view if it is open. */
	static void hideBankWornItems(Client client)
	{
		Widget container = client.getWidget(WidgetInfo.BANK_EQUIPMENT_CONTAINER);
		if (container == null || container.isHidden())
		{
			return;
		}
		Widget button = visibleWornButton(client, HIDE_WORN);
		if (button != null)
		{
			// Sends the native hide action, but only while the button still offers Hide worn
			// items.
			client.menuAction(-1, BANK_WORN_BUTTON, MenuAction.CC_OP, 1, -1, HIDE_WORN, button.getName());
		}
	}

	private static Widget visiblePresetBankButton(Client client)
	{
		Widget button = visibleWornButton(client, OPEN_PRESETS);
		// Prefers the relabelled button and falls back to the original label before the first
		// refresh.
		return button != null ? button : visibleWornButton(client, SHOW_WORN);
	}

	private static Widget visibleWornButton(Client client, String option)
	{
		Widget button = client.getWidget(BANK_WORN_BUTTON);
		if (button == null || button.isHidden())
		{
			return null;
		}
		String[] actions = button.getActions();
		// Only an exact match on the first action counts.
		return actions != null && actions.length > 0 && option.equals(actions[0]) ? button : null;
	}

	private static AccountTab accountTab(Client client)
	{
		return switch (client.getTopLevelInterfaceId())
		{
			case 548 -> FIXED;
			case 161 -> RESIZABLE;
			case 164 -> RESIZABLE_SIDE_PANELS;
			default -> null;
		};
	}

	private static void hide(Widget widget)
	{
		if (widget == null || widget.isSelfHidden())
		{
			return;
		}
		widget.setHidden(true);
	}

	private static void dimSkillIcon(Widget widget, int expectedSprite)
	{
		// Icons already at or above the target opacity are left unchanged, so this never lowers an
		// existing value.
		if (widget == null || widget.getType() != GRAPHIC_WIDGET
				|| widget.getSpriteId() != expectedSprite
				|| widget.getOpacity() >= UNAVAILABLE_ICON_TRANSPARENCY)
		{
			return;
		}
		widget.setOpacity(UNAVAILABLE_ICON_TRANSPARENCY);
	}

}
