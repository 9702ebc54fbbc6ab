/*
 * Holds at most one pack export download, tied to one dialogue author screen, in static fields.
 * append feeds packets into a PackDownload under .exports in GlobalPacks.root(). The state is
 * cleared when a packet completes the file, when a packet arrives for another screen, or when the
 * client tick finds that screen no longer current.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.content.authoring.PackDownload;
import net.evvavo.shels_quest_book.content.pack.GlobalPacks;
import net.evvavo.shels_quest_book.network.server.S2CPackExportPacket;

/** Collects pack export packets into a file while the author screen that requested it stays open. */
@Mod.EventBusSubscriber(modid = "shels_quest_book", value = Dist.CLIENT)
public class AuthorPackDownload {
	private static DialogueAuthorScreen owner;
	private static PackDownload download;

	private AuthorPackDownload() {
	}

	static Path append(DialogueAuthorScreen book, S2CPackExportPacket packet) throws IOException {
		// A packet for a different book discards the earlier partial download, so one screen's
		// data never mixes into another's file.
		if (owner != book) {
			cancel();
			owner = book;
		}
		if (download == null)
			download = new PackDownload(GlobalPacks.root().resolve(".exports"), packet);
		Path output = download.append(packet);
		// A non-null path means the file is complete; cancel then closes the download and clears
		// owner.
		if (output != null)
			cancel();
		return output;
	}

	static int percent() {
		return download == null ? 0 : download.percent();
	}

	static void cancel() {
		if (download != null) {
			try {
				download.close();
			} catch (IOException failure) {
				// Clearing continues even when close fails; the failure is only logged.
				ShelsQuestBook.LOGGER.warn("清理整包下载临时文件失败", failure);
			}
		}
		download = null;
		owner = null;
	}

	@SubscribeEvent
	public static void tick(TickEvent.ClientTickEvent event) {
		// Checks run once per tick at the END phase and only while a download has an owner.
		if (event.phase != TickEvent.Phase.END || owner == null) {
			return;
		}
		Minecraft mc = Minecraft.m_91087_();
		if (mc.f_91074_ == null || !(mc.f_91080_ instanceof WandScreen screen) || screen.author() != owner)
			cancel();
	}
}
