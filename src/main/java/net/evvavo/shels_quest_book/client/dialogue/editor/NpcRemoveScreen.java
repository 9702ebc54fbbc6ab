/*
 * Shows a warning and asks for confirmation before removal; the danger button calls removeNpc on
 * the config screen, which makes that screen current again and sends the remove request.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import net.minecraft.client.gui.GuiGraphics;

/** 移除前的实体级确认界面。 */
class NpcRemoveScreen extends WandScreen {
    private final NpcConfigScreen npc;

    NpcRemoveScreen(NpcConfigScreen parent) {
        super(parent, label("npc_remove"));
        this.npc = parent;
    }

    @Override protected int panelWidth() { return 300; }
    @Override protected int panelHeight() { return 124; }

    @Override
    protected void build() {
        footerBackButton();
        dangerButton("npc_confirm_remove", footerActionEnd() - 100, bottom - 29, 100, npc::removeNpc);
    }

    @Override
    protected void content(GuiGraphics graphics) {
        graphics.m_280554_(f_96547_, label("npc_remove_warning"), left + 12, top + 42, right - left - 24, 0xECE9DF);
    }
}
