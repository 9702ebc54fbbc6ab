/*
 * Shows a title and message in a text panel with one acknowledge button that calls m_7379_;
 * AuthorIssueNavigation uses it for language-file issues and the draft notice.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import net.minecraft.network.chat.Component;

class AuthorNoticeScreen extends AuthorEditorScreen {
	private final String message;

	AuthorNoticeScreen(WandScreen parent, String title, String message) {
		super(parent, Component.m_237113_(title));
		this.message = message;
	}

	@Override
	protected int panelWidth() {
		return 420;
	}

	@Override
	protected int panelHeight() {
		return 260;
	}

	@Override
	protected void build() {
		WandTextPanel text = m_142416_(new WandTextPanel(left + 16, top + 42,
				right - left - 32, bottom - top - 96));
		text.text(Component.m_237113_(message));
		primaryButton("acknowledge", right - 100, footerButtonY(), 84, this::m_7379_);
	}
}
