// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.client.event;

import com.mojang.blaze3d.platform.Window;

import net.minecraftforge.eventbus.api.Event;

/** Lets listeners move parts of the HUD before they are drawn. */
public abstract class CustomizeGuiOverlayEvent extends Event {
    private final Window window;

    protected CustomizeGuiOverlayEvent(Window window) {
        this.window = window;
    }

    public Window getWindow() {
        return window;
    }

    /** Where the chat box is drawn; listeners may move it up or down. */
    public static class Chat extends CustomizeGuiOverlayEvent {
        /**
         * Only the vertical place; Forge's Chat event also has a posX getter and setter.
         */
        private int posY;

        public Chat(Window window, int posY) {
            super(window);
            this.posY = posY;
        }

        public int getPosY() {
            return posY;
        }

        public void setPosY(int posY) {
            this.posY = posY;
        }
    }
}
