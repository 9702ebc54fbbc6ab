// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui.screens;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Asks a yes/no question: the title, the message split to the screen's width less 50 px, and a
 * Yes and a No button ("gui.yes" and "gui.no" unless other labels are given). The callback gets
 * true for Yes and false for No or escape.
 */
public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;
    private final Component yesButton;
    private final Component noButton;
    private List<FormattedCharSequence> lines = List.of();

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        this(callback, title, message, Component.m_237115_("gui.yes"), Component.m_237115_("gui.no"));
    }

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message, Component yesButton,
                         Component noButton) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yesButton = yesButton;
        this.noButton = noButton;
    }

    @Override
    protected void m_7856_() {
        lines = f_96547_.m_92923_(message, f_96543_ - 50);
        // Only capped at the bottom here; Minecraft also keeps the buttons at least height / 6 +
        // 96 down, so on a tall screen they sit lower.
        int y = Math.min(90 + lines.size() * f_96547_.f_92710_, f_96544_ - 24);
        m_142416_(new ChoiceButton(f_96543_ / 2 - 155, y, yesButton, true));
        m_142416_(new ChoiceButton(f_96543_ / 2 + 5, y, noButton, false));
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280614_(f_96547_, f_96539_, (f_96543_ - f_96547_.m_92852_(f_96539_)) / 2, 70, 0xFFFFFF, true);
        int y = 90;
        for (FormattedCharSequence line : lines) {
            graphics.m_280649_(f_96547_, line, (f_96543_ - f_96547_.m_92724_(line)) / 2, y, 0xFFFFFF, true);
            y += f_96547_.f_92710_;
        }
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) {
            callback.accept(false);
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    private class ChoiceButton extends Button {
        private ChoiceButton(int x, int y, Component message, boolean answer) {
            super(x, y, 150, 20, message, button -> callback.accept(answer), f_252438_);
        }
    }
}
