/*
 * Shared base for quest editor screens: the background is sized to the window, button text is
 * centred, body and button text are both scaled by 1.2, and controls are 24 pixels tall.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import net.minecraft.network.chat.Component;

/** 任务编辑界面共用骨架：自适应背景和按钮尺寸。 */
abstract class QuestEditorScreen extends AuthorEditorScreen {
    QuestEditorScreen(WandScreen parent, Component title) {
        super(parent, title);
    }

    @Override
    protected boolean sizesBackgroundToWindow() {
        return true;
    }

    @Override
    protected boolean centeredButtonText() {
        return true;
    }

    @Override
    protected float bodyTextScale() {
        return 1.2f;
    }

    @Override
    protected float buttonTextScale(int height) {
        return 1.2f;
    }

    @Override
    protected int controlHeight() {
        return 24;
    }
}
