// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.fml;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * One mod is loaded, so "every mod in mod order" is the mod bus of the single loading context.
 */
public class ModLoader {
    private static final ModLoader INSTANCE = new ModLoader();

    private ModLoader() {
    }

    public static ModLoader get() {
        return INSTANCE;
    }

    public <T extends Event & IModBusEvent> void postEventWrapContainerInModOrder(T event) {
        FMLJavaModLoadingContext.get().getModEventBus().post(event);
    }
}
