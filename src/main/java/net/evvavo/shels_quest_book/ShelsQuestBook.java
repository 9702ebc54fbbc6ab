/*
 * Forge mod entry point: the loader constructs it with its loading context, which goes straight to
 * ModRegistrations, and it exposes the mod id and a shared logger.
 */
package net.evvavo.shels_quest_book;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.evvavo.shels_quest_book.registration.ModRegistrations;

import org.slf4j.Logger;

@Mod(ShelsQuestBook.MOD_ID)
public class ShelsQuestBook {

    public static final String MOD_ID = "shels_quest_book";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ShelsQuestBook(FMLJavaModLoadingContext context) {
        ModRegistrations.register(context);
    }

}
