/*
 * A popup whose body is an AuthorActionList over one callback's actions. It also holds two helpers
 * other authoring screens use: name, which resolves an action type's display name, and terminal,
 * which decides whether an action ends the flow. The title depends on which book is open: the
 * quest author's q(event, count) or the dialogue author's text for the event. build places the add
 * icon, fits the list between the area heading and the footer, and adds the back button. content
 * draws the framed area behind them.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.action.DialogueActionTypes;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;

/**
 * Popup editing the action list of one lifecycle callback (on_start, on_complete, on_end) in
 * place.
 */
class AuthorActionsScreen extends AuthorEditorScreen {
	/**
	 * Action types that move or end the dialogue flow, matched on their local name. Lists that
	 * do not allow flow leave them out, as quest action lists do.
	 */
	static final List<String> FLOW = List.of("goto", "back", "close", "open_quests", "interact_entity");
	private static final int PADDING = 12;
	private static final int LIST_Y = 46;

	private final AuthorActionList actions;

	AuthorActionsScreen(WandScreen parent, JsonArray actions, boolean flowAllowed, String event) {
		// The quest title also gets the action count; under the dialogue author only the event key
		// is used.
		super(parent, parent.questAuthor() != null ? QuestAuthorScreen.q(event, actions.size())
				: DialogueAuthorScreen.authorText(event));
		this.actions = new AuthorActionList(this, actions, flowAllowed);
	}

	/**
	 * Built like WandConditionPickerScreen.name: the translation built from the id with ':' and
	 * '/' turned into '.', or the raw id when there is none. A bare type is in this mod's
	 * namespace, so "close" looks up "dialogue.shels_quest_book.close.action_name".
	 */
	static Component name(String type) {
		// Every ':' and '/' becomes '.', so separators at any depth turn into key segments.
		String key = "dialogue." + AuthoringSchemas.typeId(type).replace(':', '.').replace('/', '.') + ".action_name";
		// A type with no translation is shown as its literal id text.
		return I18n.m_118936_(key) ? Component.m_237115_(key) : Component.m_237113_(type);
	}

	/**
	 * Whether the action ends the flow, as its registered type says. An action that does not
	 * parse yet, such as a goto with no target, falls back to its type's local name.
	 */
	static boolean terminal(JsonElement action) {
		try {
			// parse throws for an action its type rejects, and that case falls through to the
			// catch below.
			return DialogueActionTypes.terminal(DialogueActionTypes.parse(action));
		} catch (RuntimeException invalid) {
			// A non-object element, or a type whose local name is not in FLOW, counts as not
			// terminal.
			return action.isJsonObject() && FLOW.contains(WandConditionPickerScreen.local(
					DialogueAuthorScreen.string(action.getAsJsonObject(), "type")));
		}
	}

	@Override
	protected int panelWidth() {
		return 460;
	}

	@Override
	protected int panelHeight() {
		return 370;
	}

	@Override
	protected void build() {
		// The icon sits 2 below the area's top and 24 in from the right padding, level with the
		// band above the list.
		icon("add_action", GuiIcons.ADD, right - PADDING - 24, top + LIST_Y + 2, actions::add);
		// The list starts 24 below the area's top and ends 8 above the footer; it is inset 1
		// further on each side than the area drawn in content, so it sits inside the frame.
		actions.build(left + PADDING + 1, top + LIST_Y + 24, right - left - 2 * PADDING - 2,
				footerTop() - 8 - (top + LIST_Y + 24));
		footerBackButton();
	}

	@Override
	protected void content(GuiGraphics graphics) {
		// The area ends 6 above the footer, 2 below the list, so the frame wraps the list.
		area(graphics, f_96539_.getString(), left + PADDING, top + LIST_Y, right - left - 2 * PADDING,
				footerTop() - 6 - (top + LIST_Y));
	}
}
