/*
 * Lists the raw strings in the owner's messages array, each rendered through the active author's
 * language, with add, edit, delete and reorder actions that change that array in place. Each
 * helper uses the quest author when questAuthor() is non-null and the dialogue author otherwise.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;

class AuthorMessagesScreen extends AuthorEditorScreen {
	private final JsonArray messages;
	private final JsonObject owner;
	private WandList messageList;

	private double scroll;

	AuthorMessagesScreen(WandScreen parent, JsonObject owner) {
		super(parent, Component.m_237113_("台词列表"));
		this.owner = owner;
		messages = owner.getAsJsonArray("messages");
	}

	@Override
	protected int panelWidth() {
		return 460;
	}

	@Override
	protected int panelHeight() {
		return 340;
	}

	@Override
	protected void build() {
		// Keeps the old list's scroll across rebuilds. After an add the list is nulled, so this
		// step is skipped and the Double.MAX_VALUE set by the add callback reaches rows.
		if (messageList != null)
			scroll = messageList.scroll();
		icon("add_message", GuiIcons.ADD, right - 36, top + 42, () -> f_96541_.m_91152_(
				new AuthorTextScreen(this, "添加台词", "", owner, next -> {
					messages.add(next);
					messageList = null;
					scroll = Double.MAX_VALUE;
				})));
		messageList = list(left + 13, top + 64, right - left - 26,
				bottom - top - 118, f_96539_, false);
		ArrayList<WandList.Row> rows = new ArrayList<>();
		for (int i = 0; i < messages.size(); i++) {
			// A fixed copy of i for the row callbacks. The first row gets no up action and the
			// last gets no down action.
			int index = i;
			String raw = messages.get(i).getAsString();
			rows.add(new WandList.Row(Component.m_237113_(rendered(raw)), Component.m_237113_(raw), false,
					() -> f_96541_.m_91152_(new AuthorTextScreen(this, "编辑台词", raw, owner,
							next -> messages.set(index, new JsonPrimitive(next)))),
					Component.m_237113_(rendered(raw) + "\n" + raw), () -> {
						messages.remove(index);
						// The key goes to removeUnusedKey only after it is already gone from
						// messages.
						removeKey(raw);
						changed();
						m_232761_();
					}, i == 0 ? null : () -> move(index, -1),
					i == messages.size() - 1 ? null : () -> move(index, 1)));
		}
		messageList.rows(rows, scroll);
		footerBackButton();
	}

	private String rendered(String value) {
		// Looks in the project language for the author's locale first, then I18n, then falls back
		// to the raw string.
		JsonObject language = questAuthor() == null ? author().project.language(author().locale)
				: questAuthor().project.language(questAuthor().locale);
		return language.has(value) ? language.get(value).getAsString()
				: I18n.m_118936_(value) ? I18n.m_118938_(value, new Object[0]) : value;
	}

	private void changed() {
		if (questAuthor() == null)
			author().changed();
		else
			questAuthor().changed();
	}

	private void removeKey(String key) {
		if (questAuthor() == null)
			author().project.removeUnusedKey(key);
		else
			questAuthor().project.removeUnusedKey(key);
	}

	/**
	 * Rows offer -1 or 1 only where that neighbour exists, so index + delta stays in range.
	 */
	private void move(int index, int delta) {
		JsonElement other = messages.get(index + delta);
		messages.set(index + delta, messages.get(index));
		messages.set(index, other);
		changed();
		m_232761_();
	}

	@Override
	protected void content(GuiGraphics graphics) {
		area(graphics, "台词内容", left + 12, top + 40, right - left - 24, bottom - top - 93);
	}
}
