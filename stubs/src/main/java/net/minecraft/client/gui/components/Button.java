// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** A widget that runs its action when clicked; it draws its message centred. */
public class Button extends AbstractWidget {
    public static final CreateNarration f_252438_ = Supplier::get;

    private final OnPress onPress;

    protected Button(int x, int y, int width, int height, Component message,
                     OnPress onPress, CreateNarration createNarration) {
        super(x, y, width, height, message);
        // The narration argument is dropped here, while the real button uses it.
        this.onPress = onPress;
    }

    /** Runs the action. */
    @Override
    public void m_5716_(double mouseX, double mouseY) {
        onPress.onPress(this);
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Only the text is drawn, while the real button also draws its background.
        drawCenteredMessage(graphics);
    }

    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    @FunctionalInterface
    public interface CreateNarration {
        MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultNarration);
    }
}
