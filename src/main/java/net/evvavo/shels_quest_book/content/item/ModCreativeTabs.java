/*
 * Registers one creative tab, "tools", under the namespace shels_quest_book, and fills it with the
 * mod's four items from ModItems.
 */
package net.evvavo.shels_quest_book.content.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModCreativeTabs {

    private ModCreativeTabs() {}

    public static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.f_279569_, "shels_quest_book");

    public static final RegistryObject<CreativeModeTab> TOOLS = TABS.register("tools", () -> CreativeModeTab.builder()
            .m_257941_(Component.m_237115_("itemGroup.shels_quest_book.tools"))
            .m_257737_(() -> ModItems.NPC_WAND.get().m_7968_())
            .withTabsBefore(CreativeModeTabs.f_256731_)
            .m_257501_((parameters, out) -> {
                // The items appear in the tab in this order, read from their registry objects each
                // time the tab fills its contents.
                out.m_246326_(ModItems.QUEST_BOOK_WAND.get());
                out.m_246326_(ModItems.DIALOGUE_WAND.get());
                out.m_246326_(ModItems.NPC_WAND.get());
                out.m_246326_(ModItems.NPC_SPAWN_EGG.get());
            }).m_257652_());

}
