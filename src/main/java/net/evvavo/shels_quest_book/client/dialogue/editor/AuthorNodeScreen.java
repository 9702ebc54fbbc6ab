/*
 * Edits one dialogue node of the author's project: its speaker key, its on_enter actions and its
 * id. The node's definition object is edited in place, and the action list is built over its
 * on_enter array. Renaming goes through the project and moves both this screen and the author to
 * the new id.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.GuiIcons;

class AuthorNodeScreen extends WandScreen {
	private static final int PADDING = 12;
	private static final int NAME_Y = 46;
	/**
	 * The action area starts 86 below the name area, 16 past the name area's 70-pixel frame drawn
	 * in content.
	 */
	private static final int ACTION_Y = NAME_Y + 86;

	private String node;
	private final JsonObject definition;
	private final AuthorActionList actions;

	AuthorNodeScreen(WandScreen parent, String node) {
		super(parent, Component.m_237113_("配置节点"));
		this.node = node;
		definition = author().project.nodes().getAsJsonObject(node);
		actions = new AuthorActionList(this, DialogueAuthorScreen.array(definition, "on_enter"), true);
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
	protected int framePadding() {
		return PADDING;
	}

	@Override
	protected int footerTop() {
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
		icon("edit_text", GuiIcons.SETTINGS, contentEnd() - 24, top + NAME_Y + 2, () -> f_96541_
				.m_91152_(new AuthorTextScreen(this, "节点显示名称（说话者）",
						DialogueAuthorScreen.string(definition, "speaker"), definition,
						next -> definition.addProperty("speaker", next))));
		// Drops the speaker property, then hands the old key to removeUnusedKey before reporting
		// the change.
		describe(button(DialogueAuthorScreen.authorText("inherit"), contentEnd() - 118, top + NAME_Y + 2, 82, () -> {
			String old = DialogueAuthorScreen.string(definition, "speaker");
			definition.remove("speaker");
			author().project.removeUnusedKey(old);
			author().changed();
			m_232761_();
		}), DialogueAuthorScreen.authorText("help.inherit"));
		WandTextPanel name = m_142416_(new WandTextPanel(contentX() + 1, top + NAME_Y + 24,
				contentWidth() - 2, 45));
		// With a speaker, the key is shown through author().text; without one, a fixed placeholder
		// is shown.
		String speaker = definition.has("speaker") ? author().text(DialogueAuthorScreen.string(definition, "speaker"))
				: "继承对话默认名称";
		name.text(Component.m_237113_(speaker));
		icon("add_action", GuiIcons.ADD, contentEnd() - 24, top + ACTION_Y + 2, actions::add);
		actions.build(contentX() + 1, top + ACTION_Y + 24, contentWidth() - 2, bottom - 61
				- (top + ACTION_Y + 24));
		button(DialogueAuthorScreen.authorText("rename_node"), contentX(), bottom - 36, 112, () -> f_96541_
				.m_91152_(new AuthorFormScreen(this, "重命名节点 ID", List.of(new AuthorFormScreen.Field("节点 ID", node)),
						"同步更新入口与内部跳转，保留翻译键。", values -> {
					// The input is stripped, and an unchanged id returns before renameNode, so no
					// change is reported.
					String next = values.get(0).strip();
					if (next.equals(node))
						return;
					author().project.renameNode(node, next);
					node = next;
					// The author's node is moved too, so the book keeps pointing at the renamed
					// node.
					author().node = next;
					author().changed();
				})));
		footerBackButton(bottom - 36);
	}

	@Override
	protected void content(GuiGraphics graphics) {
		area(graphics, "显示名称 · 说话者", contentX(), top + NAME_Y, contentWidth(), 70);
		area(graphics, "节点开始时执行", contentX(), top + ACTION_Y, contentWidth(), bottom - 60 - (top + ACTION_Y));
	}

	@Override
	protected void hoverContent(int mx, int my) {
		// Matches the rename button's rectangle: 112 wide from contentX, from bottom - 36 to
		// bottom - 16.
		if (mx >= contentX() && mx < contentX() + 112 && my >= bottom - 36 && my < bottom - 16)
			tooltip(Component.m_237113_("节点 ID：" + node));
	}
}
