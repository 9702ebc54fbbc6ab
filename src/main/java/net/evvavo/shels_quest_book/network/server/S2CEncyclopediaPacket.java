/*
 * Syncs encyclopedia categories, entries, notice ids and unread ids from the server to
 * EncyclopediaClient, with at most 256 items per list in one packet. The reset, complete and open
 * flags and the selected id travel with each batch for EncyclopediaClient.receive to act on.
 * Categories and entries go over the wire as an id plus a JSON string and are rebuilt through
 * their fromNetworkJson factories. Notices and unread are plain id lists.
 */
package net.evvavo.shels_quest_book.network.server;

import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.encyclopedia.EncyclopediaClient;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaCategory;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaEntry;

public record S2CEncyclopediaPacket(boolean reset, boolean complete, boolean open, String selected,
                                    List<EncyclopediaCategory> categories, List<EncyclopediaEntry> entries,
                                    List<ResourceLocation> notices, List<ResourceLocation> unread) {
    /**
     * Without an unread list, unread is empty.
     */
    public S2CEncyclopediaPacket(boolean reset, boolean complete, boolean open, String selected,
                                 List<EncyclopediaCategory> categories, List<EncyclopediaEntry> entries,
                                 List<ResourceLocation> notices) {this(reset,complete,open,selected,categories,entries,notices,List.of());}
    public S2CEncyclopediaPacket(boolean reset, boolean complete, boolean open, String selected,
                                 List<EncyclopediaCategory> categories, List<EncyclopediaEntry> entries,
                                 List<ResourceLocation> notices, List<ResourceLocation> unread) {
        // The lists are copied before the size check, so the check and the stored fields see the
        // same contents, and later caller changes can't push a list past 256.
        categories=List.copyOf(categories);entries=List.copyOf(entries);notices=List.copyOf(notices);unread=List.copyOf(unread);
        // The same 256 cap is applied by count in decode, so any packet that can be built passes
        // the decode limits on list size.
        if(selected.length()>256||categories.size()>256||entries.size()>256||notices.size()>256||unread.size()>256) throw new IllegalArgumentException("百科同步批次过大");
        this.reset=reset;this.complete=complete;this.open=open;this.selected=selected;this.categories=categories;this.entries=entries;this.notices=notices;this.unread=unread;
    }
    public static void encode(S2CEncyclopediaPacket p, FriendlyByteBuf b) {
        // Write order must match decode, and the 256 limit and the category and entry MAX_JSON
        // limits appear on both sides.
        b.writeBoolean(p.reset);b.writeBoolean(p.complete);b.writeBoolean(p.open);b.m_130072_(p.selected,256);b.m_130130_(p.categories.size());
        for (EncyclopediaCategory c : p.categories) {b.m_130085_(c.id());b.m_130072_(c.json().toString(),EncyclopediaCategory.MAX_JSON);}
        b.m_130130_(p.entries.size());
        for (EncyclopediaEntry e : p.entries) {b.m_130085_(e.id());b.m_130072_(e.json().toString(),EncyclopediaEntry.MAX_JSON);}
        b.m_130130_(p.notices.size()); for (ResourceLocation id : p.notices) b.m_130085_(id);
        b.m_130130_(p.unread.size()); for (ResourceLocation id : p.unread) b.m_130085_(id);
    }
    /**
     * Reads a list length and rejects it if negative or above 256 before any item is read.
     */
    private static int count(FriendlyByteBuf b) {int n=b.m_130242_();if(n<0||n>256) throw new IllegalArgumentException("百科同步数量无效");return n;}
    public static S2CEncyclopediaPacket decode(FriendlyByteBuf b) {
        boolean reset=b.readBoolean(),complete=b.readBoolean(),open=b.readBoolean();String selected=b.m_130136_(256);
        // Each category is an id then a JSON string. getAsJsonObject throws if the text is JSON
        // but not an object, which aborts the whole decode.
        ArrayList<EncyclopediaCategory> categories=new ArrayList<>();for(int i=count(b);i>0;i--)categories.add(EncyclopediaCategory.fromNetworkJson(b.m_130281_(),JsonParser.parseString(b.m_130136_(EncyclopediaCategory.MAX_JSON)).getAsJsonObject()));
        ArrayList<EncyclopediaEntry> entries=new ArrayList<>();for(int i=count(b);i>0;i--)entries.add(EncyclopediaEntry.fromNetworkJson(b.m_130281_(),JsonParser.parseString(b.m_130136_(EncyclopediaEntry.MAX_JSON)).getAsJsonObject()));
        // Notices and unread are read last, in the order encode wrote them.
        ArrayList<ResourceLocation> notices=new ArrayList<>();for(int i=count(b);i>0;i--)notices.add(b.m_130281_());
        ArrayList<ResourceLocation> unread=new ArrayList<>();for(int i=count(b);i>0;i--)unread.add(b.m_130281_());
        return new S2CEncyclopediaPacket(reset,complete,open,selected,categories,entries,notices,unread);
    }
    /**
     * Work is queued to the client main thread and runs only on the client side, so
     * EncyclopediaClient is not reached on a dedicated server.
     */
    public static void handle(S2CEncyclopediaPacket packet, Supplier<NetworkEvent.Context> supplier) {NetworkEvent.Context context=supplier.get();context.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->EncyclopediaClient.receive(packet)));context.setPacketHandled(true);}
}
