/*
 * Wraps a deep copy of the arguments in a JsonObject so AuthorParameterEditor can edit it under
 * the key "arguments". Apply hands a further deep copy to the callback and closes the screen.
 * Leaving by back drops the edits, and the caller's array is never touched.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Edits a copy of a text's parameter ids; the copy is applied only on confirm.
 */
class AuthorArgumentsScreen extends AuthorEditorScreen {
	/**
	 * Holder whose "arguments" member is the copy the editor works on.
	 */
	private final JsonObject data = new JsonObject();
	private final Consumer<? super JsonArray> apply;
	private final AuthorParameterEditor editor = new AuthorParameterEditor();

	AuthorArgumentsScreen(WandScreen screen, JsonArray arguments, Consumer<? super JsonArray> apply) {
		super(screen, Component.m_237113_("文本参数"));
		// Deep-copied so edits in the editor never reach the caller's array before apply.
		data.add("arguments", arguments.deepCopy());
		this.apply = apply;
	}

	@Override
	protected int panelWidth() {
		return 460;
	}

	@Override
	protected int panelHeight() {
		return 320;
	}

	@Override
	protected void build() {
		// The editor gets an empty array and a no-op callback for its other inputs; only data
		// matters here.
		editor.build(this, data, new JsonArray(), left + 12, top + 40, right - left - 24, footerTop() - 8 - (top + 40), () -> {});
		primaryButton("apply", footerActionEnd() - 112, footerButtonY(), 112, () -> {
			// Copied again, so what the caller receives is not tied to this screen's holder.
			apply.accept(data.getAsJsonArray("arguments").deepCopy());
			super.m_7379_();
		});
		footerBackButton();
	}

	@Override
	protected void content(GuiGraphics graphics) {
		area(graphics, f_96539_.getString(), left + 12, top + 40, right - left - 24, footerTop() - 6 - (top + 40));
	}
}
