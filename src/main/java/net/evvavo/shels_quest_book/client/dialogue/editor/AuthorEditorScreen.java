/*
 * Base class for the in-pack editor screens. When either a dialogue author or a quest author is
 * present, it enlarges the screen: the background is sized to the window, button text is centred,
 * text is scaled by 1.2, controls are 24 pixels high and the footer starts 10 pixels above the
 * buttons. Otherwise every setting falls back to WandScreen.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.util.function.Consumer;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/** 包内创作界面基类；创作模式下使用更大的文字与控件。 */
abstract class AuthorEditorScreen extends WandScreen {
    AuthorEditorScreen(WandScreen parent, Component title) { super(parent, title); }
    private boolean authoring() { return this.author() != null || this.questAuthor() != null; }
    @Override protected boolean sizesBackgroundToWindow() { return this.authoring() || super.sizesBackgroundToWindow(); }
    @Override protected boolean centeredButtonText() { return this.authoring() || super.centeredButtonText(); }
    @Override protected float bodyTextScale() { return this.authoring() ? 1.2F : super.bodyTextScale(); }
    @Override protected float buttonTextScale(int height) { return this.authoring() ? 1.2F : super.buttonTextScale(height); }
    @Override protected int controlHeight() { return this.authoring() ? 24 : super.controlHeight(); }
    @Override protected int footerTop() { return this.authoring() ? this.footerButtonY() - 10 : super.footerTop(); }
    /**
     * The short input overload passes controlHeight, so text boxes match the enlarged buttons in
     * authoring mode.
     */
    @Override protected EditBox input(int x, int y, int width, String value, String hint, Consumer<String> change) {
        return input(x, y, width, controlHeight(), value, hint, change); }
}
