/*
 * Opens or refreshes the client editor for an entity's dialogue configuration. The server sends
 * the config text, catalogs of dialogue ids, quest ids and condition types, a feedback line, and a
 * map from dialogue id to display name. It also sends a JSON snapshot of condition schemas, and
 * EntityDialogueScreen.receive gets the packet on the client main thread. The shorter constructors
 * chain down to the canonical one, which enforces the limits that decode also checks.
 */
package net.evvavo.shels_quest_book.network.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.evvavo.shels_quest_book.client.dialogue.editor.EntityDialogueScreen;
import net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas;

public record S2CEntityDialogueEditorPacket(UUID view, int request, UUID entity, Component name, String config, List<String> dialogues, List<String> quests, List<String> conditionTypes, String feedback, boolean open, Map<String,String> dialogueNames, String conditionSchemas) {
    /**
     * Without dialogue names, the map is empty.
     */
    public S2CEntityDialogueEditorPacket(UUID view,int request,UUID entity,Component name,String config,List<String> dialogues,List<String> quests,List<String> conditionTypes,String feedback,boolean open){this(view,request,entity,name,config,dialogues,quests,conditionTypes,feedback,open,Map.of());}
    /**
     * Without schemas given, AuthoringSchemas.snapshot(true) is turned into a string at
     * construction time, so the packet carries the schemas as they are when it is built.
     */
    public S2CEntityDialogueEditorPacket(UUID view,int request,UUID entity,Component name,String config,List<String> dialogues,List<String> quests,List<String> conditionTypes,String feedback,boolean open,Map<String,String> dialogueNames){this(view,request,entity,name,config,dialogues,quests,conditionTypes,feedback,open,dialogueNames,net.evvavo.shels_quest_book.content.authoring.AuthoringSchemas.snapshot(true).toString());}
    /**
     * Rejects schemas over 200,000 characters, and name maps with more than 4096 entries or any id
     * or title over 512 characters. The checks run after copying, so they see the stored contents,
     * and List.copyOf and Map.copyOf also reject null entries.
     */
    public S2CEntityDialogueEditorPacket(UUID view,int request,UUID entity,Component name,String config,List<String> dialogues,List<String> quests,List<String> conditionTypes,String feedback,boolean open,Map<String,String> dialogueNames,String conditionSchemas){if(conditionSchemas.length()>200_000)throw new IllegalArgumentException("Condition editor schemas too large");dialogues=List.copyOf(dialogues);quests=List.copyOf(quests);conditionTypes=List.copyOf(conditionTypes);dialogueNames=Map.copyOf(dialogueNames);if(dialogueNames.size()>4096||dialogueNames.entrySet().stream().anyMatch(e->e.getKey().length()>512||e.getValue().length()>512))throw new IllegalArgumentException("对话名称目录过大");this.view=view;this.request=request;this.entity=entity;this.name=name;this.config=config;this.dialogues=dialogues;this.quests=quests;this.conditionTypes=conditionTypes;this.feedback=feedback;this.open=open;this.dialogueNames=dialogueNames;this.conditionSchemas=conditionSchemas;}
    /**
     * decode follows this field order: ids, name, config, three catalogs, feedback, open flag,
     * name map, schemas.
     */
    public static void encode(S2CEntityDialogueEditorPacket p, FriendlyByteBuf b){b.m_130077_(p.view());b.m_130130_(p.request());b.m_130077_(p.entity());b.m_130083_(p.name());b.m_130072_(p.config(),200_000);list(b,p.dialogues());list(b,p.quests());list(b,p.conditionTypes());b.m_130072_(p.feedback(),512);b.writeBoolean(p.open());b.m_130130_(p.dialogueNames().size());p.dialogueNames().forEach((id,title)->{b.m_130072_(id,512);b.m_130072_(title,512);});b.m_130072_(p.conditionSchemas(),200_000);}
    /**
     * Writes a count, then each string; read reverses this.
     */
    private static void list(FriendlyByteBuf b,List<String> l){b.m_130130_(l.size());l.forEach(b::m_130070_);}
    /**
     * Caps each catalog at 4096 strings of at most 512 characters, rejecting a negative count as
     * well.
     */
    private static List<String> read(FriendlyByteBuf b){int size=b.m_130242_();if(size<0||size>4096)throw new IllegalArgumentException("实体对话目录过大");ArrayList<String>l=new ArrayList<>();for(int i=0;i<size;i++)l.add(b.m_130136_(512));return l;}
    /**
     * A repeated dialogue id in the name list aborts decoding with an exception instead of
     * replacing the first title. The schema string is read last as the final argument, matching
     * encode.
     */
    public static S2CEntityDialogueEditorPacket decode(FriendlyByteBuf b){UUID view=b.m_130259_();int request=b.m_130242_();UUID entity=b.m_130259_();Component name=b.m_130238_();String config=b.m_130136_(200_000);List<String> dialogues=read(b),quests=read(b),conditionTypes=read(b);String feedback=b.m_130136_(512);boolean open=b.readBoolean();int size=b.m_130242_();if(size<0||size>4096)throw new IllegalArgumentException("对话名称目录过大");LinkedHashMap<String,String>names=new LinkedHashMap<>();for(int i=0;i<size;i++){String id=b.m_130136_(512);if(names.putIfAbsent(id,b.m_130136_(512))!=null)throw new IllegalArgumentException("Duplicate dialogue name");}return new S2CEntityDialogueEditorPacket(view,request,entity,name,config,dialogues,quests,conditionTypes,feedback,open,names,b.m_130136_(200_000));}
    public static void handle(S2CEntityDialogueEditorPacket p, java.util.function.Supplier<NetworkEvent.Context> s){NetworkEvent.Context c=s.get();c.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->EntityDialogueScreen.receive(p)));c.setPacketHandled(true);}
}
