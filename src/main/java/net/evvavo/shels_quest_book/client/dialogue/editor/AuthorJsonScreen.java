/*
 * Pretty-prints a JSON element into a multi-line box. On apply it parses the typed text and hands
 * the result to the callback, or shows the failure message when parsing or the callback throws.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.MultiLineEditBox;
import net.minecraft.network.chat.Component;

/** JSON editor that parses the text before handing it to the caller. */
class AuthorJsonScreen extends AuthorEditorScreen {
	private final Consumer<JsonElement> apply;
	private String value;
	private String error = "";
	private MultiLineEditBox text;

	AuthorJsonScreen(WandScreen parent, String title, JsonElement json, Consumer<JsonElement> apply) {
		super(parent, Component.m_237113_(title));
		this.apply = apply;
		value = new GsonBuilder().setPrettyPrinting().create().toJson(json);
	}

	@Override
	protected int panelWidth() {
		return 540;
	}

	@Override
	protected int panelHeight() {
		return 380;
	}

	@Override
	protected void build() {
		text = m_142416_(new WandMultiline(f_96547_, left + 12, top + 41,
				right - left - 24, bottom - top - 114, Component.m_237119_(), Component.m_237113_("JSON")));
		text.m_239313_(180000);
		// The box starts from value, and its listener writes each edit back into value, which is
		// what apply parses.
		text.m_240159_(value);
		text.m_239273_(next -> value = next);
		footerBackButton();
		primaryButton("apply", footerActionEnd() - 84, footerButtonY(), 84, () -> {
			// m_7379_ runs only when parsing and the callback both succeed. A rejecting callback,
			// like the non-object check in AuthorIssueNavigation, leaves its message on screen, or
			// a fixed text when the exception has no message.
			try {
				apply.accept(JsonParser.parseString(value));
				m_7379_();
			} catch (RuntimeException e) {
				error = e.getMessage() == null ? "JSON 无效" : e.getMessage();
			}
		});
	}

	@Override
	protected void content(GuiGraphics graphics) {
		graphics.m_280614_(f_96547_, shorten(Component.m_237113_(error.isEmpty()
				? "仅编辑定义；不会执行任何行为。应用到游戏前由服务端检查。" : error), right - left - 24),
				left + 12, bottom - 60, 0xe7c98b, false);
	}

	@Override
	public void m_86600_() {
		super.m_86600_();
		text.m_239213_();
	}
}
