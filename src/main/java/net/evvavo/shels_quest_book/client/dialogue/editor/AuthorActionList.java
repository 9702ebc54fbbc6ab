/*
 * Builds and edits the rows of a JSON array of actions, writing every change straight into that
 * array. add filters the registered action types, leaving out flow types unless they are allowed,
 * and offers them in a picker. The chosen type opens a config screen seeded from its schema, and
 * the result is appended. build turns each element into a row with edit, delete and up or down
 * moves. Delete and move call host.refresh so the rows are rebuilt with fresh indexes, and the old
 * list's scroll is carried into the new one. Each change goes through changed.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * The action rows of an authoring screen. Edits go straight into the given array and mark the
 * open quest or dialogue author as changed.
 */
class AuthorActionList {
	private final WandScreen host;
	/**
	 * Held by reference, not copied: edits land in the caller's array.
	 */
	private final JsonArray actions;
	/**
	 * When false, add leaves out types whose local name is in AuthorActionsScreen.FLOW.
	 */
	private final boolean flowAllowed;
	/**
	 * Null until the first build; later builds read its scroll before replacing it.
	 */
	private WandList list;
	private double scroll;

	AuthorActionList(WandScreen host, JsonArray actions, boolean flowAllowed) {
		this.host = host;
		this.actions = actions;
		this.flowAllowed = flowAllowed;
	}

	/**
	 * Action types and schemas come from the quest author's book when there is one, otherwise from
	 * author().
	 */
	private DialogueAuthorScreen book() {
		// Schemas and types follow the same book that changed marks, so a quest author never sees
		// the plain dialogue author's list.
		return host.questAuthor() == null ? host.author() : host.questAuthor().book;
	}

	/**
	 * Marks whichever author book() reads from: the quest author when one is open, otherwise
	 * author().
	 */
	private void changed() {
		if (host.questAuthor() == null) host.author().changed();
		else host.questAuthor().changed();
	}

	/**
	 * Picks a registered action type, then configures its seed. The action is appended only if
	 * the configuration is applied.
	 */
	void add() {
		DialogueAuthorScreen book = book();
		// Types are compared by their local name, so both bare and namespaced ids of a flow type
		// are left out.
		var entries = book.actions.stream()
				.filter(type -> flowAllowed || !AuthorActionsScreen.FLOW.contains(WandConditionPickerScreen.local(type)))
				.map(type -> new AuthorSelectScreen.Entry(type, AuthorActionsScreen.name(type), Component.m_237113_(type)))
				.toList();
		// Two screens in turn: the type picker, then a config screen for a new config built from
		// the book's actionSchemas.
		Minecraft.m_91087_().m_91152_(new AuthorSelectScreen(host, DialogueAuthorScreen.authorText("add_action").getString(),
				entries, type -> Minecraft.m_91087_().m_91152_(new AuthorConfigScreen(host,
						WandFieldRules.newConfig(type, book.actionSchemas), false, next -> {
					actions.add(next);
					changed();
				}))));
	}

	void build(int x, int y, int width, int height) {
		// Keeps the scroll position across rebuilds.
		if (list != null) scroll = list.scroll();
		// A new framed list on every call, with no_actions passed as its empty text.
		list = host.list(x, y, width, height, DialogueAuthorScreen.authorText("no_actions"), false).framed();
		List<WandList.Row> rows = new ArrayList<>();
		for (int i = 0; i < actions.size(); i++) {
			int index = i;
			JsonElement item = actions.get(i);
			// A non-object element still gets a row, with an empty type, but its edit does
			// nothing.
			String type = item.isJsonObject() ? DialogueAuthorScreen.string(item.getAsJsonObject(), "type") : "";
			// Edits replace the element at the captured index.
			Runnable edit = () -> {
				if (item.isJsonObject()) Minecraft.m_91087_().m_91152_(new AuthorConfigScreen(host,
						item.getAsJsonObject(), false, next -> {
					actions.set(index, next);
					changed();
				}));
			};
			// Rows are numbered from 1, so the third action starts with "3. ". The first row gets
			// no up move and the last no down move, which keeps move in range.
			rows.add(new WandList.Row(Component.m_237113_((i + 1) + ". " + AuthorActionsScreen.name(type).getString()),
					Component.m_237113_(type), false, edit, Component.m_237113_(item.toString()), () -> {
				// Removal shifts later elements down, so refresh rebuilds the rows to capture
				// their new indexes.
				actions.remove(index);
				changed();
				host.refresh();
			}, i == 0 ? null : () -> move(index, -1), i == actions.size() - 1 ? null : () -> move(index, 1)));
		}
		list.rows(rows, scroll);
	}

	/**
	 * Swaps the action with its neighbour; rows only offer moves that stay in range.
	 */
	private void move(int index, int delta) {
		// Example: move(2, -1) on [a, b, c] sets index 2 to b, then index 1 to c, giving [a, c,
		// b].
		JsonElement value = actions.get(index);
		actions.set(index, actions.get(index + delta));
		actions.set(index + delta, value);
		changed();
		host.refresh();
	}
}
