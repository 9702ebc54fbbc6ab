/*
 * Edits one choice object in place through child screens, each writing its result back into the
 * same JsonObject. The text is edited in AuthorTextScreen and previewed in a text panel. The
 * enabled toggle and the two condition buttons share one row. The actions array goes to
 * AuthorActionList with flow allowed. The toggle and the condition edits mark the dialogue author
 * as changed.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;

/**
 * Edits one dialogue choice in place: its text, its actions, whether it is enabled, and its
 * show_if and enabled_if conditions.
 */
class AuthorChoiceScreen extends WandScreen {
	private static final int PADDING = 12;
	private static final int TEXT_Y = 46;
	/**
	 * 46 + 86 = 132, just below the 70-high text area.
	 */
	private static final int STATE_Y = TEXT_Y + 86;
	/**
	 * 36 below the state row, so the action area starts at 168.
	 */
	private static final int ACTION_Y = STATE_Y + 36;

	private final JsonObject choice;
	private final AuthorActionList actions;

	AuthorChoiceScreen(WandScreen parent, JsonObject choice) {
		super(parent, Component.m_237113_("配置选项"));
		this.choice = choice;
		// Flow is allowed, so choice actions may include goto, back, close and the other FLOW
		// types.
		actions = new AuthorActionList(this, DialogueAuthorScreen.array(choice, "actions"), true);
	}

	@Override
	protected int panelWidth() {
		return 460;
	}

	@Override
	protected int panelHeight() {
		return 420;
	}

	@Override
	protected int framePadding() {
		return PADDING;
	}

	@Override
	protected int footerTop() {
		// The footer starts 48 above the bottom; the action list ends at bottom - 61 and its area
		// at bottom - 60, both above it.
		return bottom - 48;
	}

	private int contentX() {
		return left + PADDING;
	}

	private int contentEnd() {
		return right - PADDING;
	}

	private int contentWidth() {
		return contentEnd() - contentX();
	}

	@Override
	protected void build() {
		icon("edit_text", GuiIcons.SETTINGS, contentEnd() - 24, top + TEXT_Y + 2, () -> f_96541_
				.m_91152_(new AuthorTextScreen(this, "选项文本", DialogueAuthorScreen.string(choice, "text"),
						next -> choice.addProperty("text", next))));
		// Starts 24 below the text area's top and is 45 high, so it ends 1 inside the 70-high
		// area.
		WandTextPanel text = m_142416_(new WandTextPanel(contentX() + 1, top + TEXT_Y + 24,
				contentWidth() - 2, 45));
		// The stored text passes through author().text before it is shown.
		text.text(Component.m_237113_(author().text(DialogueAuthorScreen.string(choice, "text"))));
		// "enabled" defaults to true, as the dialogue reader does.
		boolean enabled = !choice.has("enabled") || choice.get("enabled").getAsBoolean();
		// Three equal buttons with two 8-wide gaps. For example, a panel 460 wide gives a content
		// width of 436 and buttons of (436 - 16) / 3 = 140.
		int width = (contentWidth() - 16) / 3;
		button(Component.m_237113_(enabled ? "选项：启用" : "选项：停用"), contentX(), top + STATE_Y, width, () -> {
			// Writes the opposite of the value read when the button was built.
			choice.addProperty("enabled", !enabled);
			author().changed();
			m_232761_();
		});
		condition("show_if", "显示条件", contentX() + width + 8, width);
		condition("enabled_if", "可选条件", contentX() + 2 * (width + 8), width);
		icon("add_action", GuiIcons.ADD, contentEnd() - 24, top + ACTION_Y + 2, actions::add);
		// List height runs from 24 below ACTION_Y to 61 above the bottom, 1 inside the area
		// content draws.
		actions.build(contentX() + 1, top + ACTION_Y + 24, contentWidth() - 2, bottom - 61
				- (top + ACTION_Y + 24));
		// The back button is 36 above the bottom, inside the 48-high footer.
		footerBackButton(bottom - 36);
	}

	/**
	 * A missing condition is edited as the literal true.
	 */
	private void condition(String key, String title, int x, int width) {
		// Each condition result is stored back under the same key it was read from.
		button(Component.m_237113_(title), x, top + STATE_Y, width, () -> f_96541_.m_91152_(new WandConditionScreen(this,
				choice.has(key) ? choice.get(key) : new JsonPrimitive(true), next -> {
			choice.add(key, next);
			author().changed();
		}, 0)));
	}

	@Override
	protected void content(GuiGraphics graphics) {
		area(graphics, "选项文本", contentX(), top + TEXT_Y, contentWidth(), 70);
		// The actions area spans from ACTION_Y down to 60 above the bottom, just above the footer.
		area(graphics, "选择后执行", contentX(), top + ACTION_Y, contentWidth(), bottom - 60 - (top + ACTION_Y));
	}
}
