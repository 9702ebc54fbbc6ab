package net.evvavo.shels_quest_book.client.encyclopedia;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaCategory;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaEntry;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SEncyclopediaReadPacket;
import net.evvavo.shels_quest_book.network.server.S2CEncyclopediaPacket;

/**
 * Client copy of the encyclopedia. A snapshot replaces it whole, but only once its final chunk
 * arrives.
 */
@Mod.EventBusSubscriber(modid = "shels_quest_book", value = Dist.CLIENT)
public class EncyclopediaClient {
	private static Map<ResourceLocation, EncyclopediaEntry> entries = Map.of();
	private static Map<ResourceLocation, EncyclopediaCategory> categories = Map.of();
	private static Map<ResourceLocation, EncyclopediaEntry> pendingEntries;
	private static Map<ResourceLocation, EncyclopediaCategory> pendingCategories;
	private static final List<ResourceLocation> pendingNotices = new ArrayList<>();
	private static Set<ResourceLocation> unread = new HashSet<>();
	private static final Set<ResourceLocation> pendingUnread = new HashSet<>();
	private static long revision;

	private EncyclopediaClient() {
	}

	public static List<EncyclopediaEntry> entries() {
		return List.copyOf(entries.values());
	}

	public static List<EncyclopediaCategory> categories() {
		return List.copyOf(categories.values());
	}

	public static boolean hasCategory(ResourceLocation id) {
		return categories.containsKey(id);
	}

	public static EncyclopediaEntry entry(ResourceLocation id) {
		return entries.get(id);
	}

	public static long revision() {
		return revision;
	}

	public static boolean unread(ResourceLocation id) {
		return unread.contains(id);
	}

	public static void markViewed(ResourceLocation id) {
		// Sends only for a known entry that was still unread, so repeated calls send at most once.
		if (entries.containsKey(id) && unread.remove(id))
			QuestNetworkHandler.sendToServer(new C2SEncyclopediaReadPacket(id));
	}

	public static void open(Screen parent) {
		Minecraft.m_91087_().m_91152_(new EncyclopediaScreen(parent, ""));
	}

	public static void openFromShortcut() {
		ResourceLocation entry = EncyclopediaNoticeHud.currentEntry();
		Minecraft.m_91087_().m_91152_(new EncyclopediaScreen(null, entry == null ? "" : entry.toString()));
	}

	// Packets arrive in chunks; the data is only applied once the last chunk is in.
	public static void receive(S2CEncyclopediaPacket packet) {
		if (packet.reset()) {
			pendingEntries = new LinkedHashMap<>();
			pendingCategories = new LinkedHashMap<>();
			pendingNotices.clear();
			pendingUnread.clear();
		}
		// A chunk with no reset before it is ignored.
		if (pendingEntries == null) return;
		// A repeated id overwrites the earlier one. Map.copyOf below keeps no order, so entries()
		// isn't in the order sent.
		packet.entries().forEach(entry -> pendingEntries.put(entry.id(), entry));
		packet.categories().forEach(category -> pendingCategories.put(category.id(), category));
		pendingNotices.addAll(packet.notices());
		pendingUnread.addAll(packet.unread());
		if (!packet.complete()) return;

		entries = Map.copyOf(pendingEntries);
		categories = Map.copyOf(pendingCategories);
		pendingEntries = null;
		pendingCategories = null;
		// Changes with every applied snapshot and on logout.
		revision++;
		// Unread ids with no entry in this snapshot are dropped.
		pendingUnread.retainAll(entries.keySet());
		unread = new HashSet<>(pendingUnread);
		pendingUnread.clear();
		// The HUD is trimmed to current ids first. Notices for unknown ids are skipped.
		EncyclopediaNoticeHud.retain(entries.keySet());
		for (ResourceLocation noticeId : pendingNotices) {
			EncyclopediaEntry noticed = entries.get(noticeId);
			if (noticed != null) EncyclopediaNoticeHud.add(noticed);
		}
		pendingNotices.clear();

		Minecraft minecraft = Minecraft.m_91087_();
		// Opens only when f_91074_ is set and m_6084_ holds.
		if (packet.open() && minecraft.f_91074_ != null && minecraft.f_91074_.m_6084_())
			minecraft.m_91152_(new EncyclopediaScreen(null, packet.selected()));
	}

	@SubscribeEvent
	public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
		entries = Map.of();
		categories = Map.of();
		pendingEntries = null;
		pendingCategories = null;
		pendingNotices.clear();
		pendingUnread.clear();
		unread.clear();
		revision++;
		EncyclopediaNoticeHud.reset();
		EncyclopediaMedia.clear();
	}
}
