/*
 * Client-side editor for the ordered dialogue rules bound to one entity, opened and updated by
 * server packets through receive. Rules load from a JSON array into Draft objects, are reordered,
 * edited through WandRuleScreen or deleted on a paged two-column grid, and are written back as
 * JSON on save. Writes and inspection lookups share one request counter, so each reply can be
 * matched to the request it answers. Only the latest write reply is applied, and any pending write
 * or lookup gives up after ten seconds. Inspection results are cached per action and id, and
 * inspectionRevision lets other screens notice when the cache changes.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.render.EditorSounds;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueBindings;
import net.evvavo.shels_quest_book.dialogue.entity.EntityDialogueEditor;
import net.evvavo.shels_quest_book.dialogue.text.DialogueSpeakerNames;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SEntityDialogueEditorPacket;
import net.evvavo.shels_quest_book.network.server.S2CEntityDialogueEditorPacket;

public class EntityDialogueScreen extends WandScreen implements WandEditorContext {
	/**
	 * Session id sent with every request; receive ignores packets whose view differs from the open
	 * editor's.
	 */
	private final UUID view;
	private Component entityName;
	private List<String> dialogues, quests, conditionTypes;
	@Override public Component defaultName() { return DialogueSpeakerNames.defaultName(entityName); }
	private JsonObject conditionSchemas = new JsonObject();
	@Override public JsonObject conditionSchemas() { return conditionSchemas; }
	private Map<String, String> dialogueNames = Map.of();
	private final List<Draft> rules = new ArrayList<>();
	/**
	 * request numbers every outgoing packet; writeRequest keeps the number of the last save or
	 * reload so that stale replies to older writes are dropped.
	 */
	private int page, request, writeRequest;
	private Button saveButton;
	/**
	 * waiting is set between a save or reload and its reply (or the timeout), and disables every
	 * control meanwhile.
	 */
	private boolean dirty, waiting;
	private long sentAt;
	private String feedback = "";
	/**
	 * Compared by identity, so it keeps pointing at the same Draft after moves and is cleared when
	 * that Draft is deleted.
	 */
	private Draft selectedRule;

	private record Inspection(String key, long sentAt){}
	/**
	 * Outstanding inspection lookups by request number, with their send time for expiry.
	 */
	private final Map<Integer, Inspection> pending = new HashMap<>();
	/**
	 * Insertion-ordered, so cacheInspection can evict the oldest entry first.
	 */
	private final Map<String, JsonObject> inspections = new LinkedHashMap<>();
	/**
	 * Bumped on every cache change so callers can tell that earlier lookups may be stale.
	 */
	private int inspectionRevision;
	public int inspectionRevision(){return inspectionRevision;}
	public JsonObject cachedInspection(EntityDialogueEditor.Action action, String id){return inspections.get(action.name() + ":" + id);}
	/**
	 * Drops both the cached result and any pending request, so the next inspect call asks the
	 * server again. A reply that arrives later finds no pending entry and is ignored by receive.
	 */
	public void invalidateInspection(EntityDialogueEditor.Action action, String id){
		String key = action.name() + ":" + id;
		inspections.remove(key); pending.values().removeIf(p -> p.key().equals(key)); inspectionRevision++;
	}

	/**
	 * Gathers every flag name used in any rule's conditions, sorted and without duplicates,
	 * through a TreeSet.
	 */
	public Set<String> knownFlags(){
		TreeSet<String> flags = new TreeSet<>(); rules.forEach(r -> collectFlags(r.when, flags)); return flags;
	}

	private static void collectFlags(JsonElement value, Set<String> flags){
		if(value.isJsonArray()) value.getAsJsonArray().forEach(c -> collectFlags(c, flags));
		else if(value.isJsonObject()) {
			JsonObject object = value.getAsJsonObject();
			// A node counts as a flag condition when its type is "flag" or "shels_quest_book:flag"
			// and its flag value is a primitive; its other values are still searched below, since
			// conditions can nest.
			if(object.has("type") && object.has("flag") && object.get("type").isJsonPrimitive() && List.of("flag", "shels_quest_book:flag").contains(object.get("type").getAsString()) && object.get("flag").isJsonPrimitive()) flags.add(object.get("flag").getAsString());
			object.entrySet().forEach(e -> collectFlags(e.getValue(), flags));
		}
	}

	/**
	 * Returns the cached result or null. A request goes out only when the key is neither cached
	 * nor already pending, so repeated calls while waiting send one packet.
	 */
	public JsonObject inspect(EntityDialogueEditor.Action action, String id){
		String key = action.name()+":"+id;
		if(!inspections.containsKey(key) && pending.values().stream().noneMatch(p -> p.key().equals(key))) { pending.put(++request, new Inspection(key, System.nanoTime())); QuestNetworkHandler.sendToServer(new C2SEntityDialogueEditorPacket(view, request, action, id)); }
		return inspections.get(key);
	}

	/**
	 * Any lookup pending longer than ten seconds (10_000_000_000 ns) is turned into a cached
	 * {"error":"timeout"} result, so callers stop waiting for it.
	 */
	public void expireInspections(){
		var pendingIterator = pending.entrySet().iterator(); while(pendingIterator.hasNext()){var p = pendingIterator.next(); if(System.nanoTime()-p.getValue().sentAt()>10_000_000_000L){JsonObject error=new JsonObject(); error.addProperty("error","timeout"); cacheInspection(p.getValue().key(),error); pendingIterator.remove();}}
	}

	/**
	 * Holds at most 64 results; re-putting an existing key keeps its old position, so it is
	 * evicted as if it had never been refreshed.
	 */
	private void cacheInspection(String key, JsonObject data){ inspections.put(key,data); inspectionRevision++; while(inspections.size()>64) inspections.remove(inspections.keySet().iterator().next()); }

	public EntityDialogueScreen(S2CEntityDialogueEditorPacket packet){this(packet,null);}
	/**
	 * The parent is where the screen returns on close; the public constructor passes none.
	 */
	private EntityDialogueScreen(S2CEntityDialogueEditorPacket packet,WandScreen parent){super(parent,label("entity_title",packet.name()));view=packet.view();catalog(packet);load(packet.config());}
	@Override protected EntityDialogueScreen editor(){return this;}
	@Override protected WandEditorContext context(){return this;}
	@Override protected boolean isPopup(){return false;}
	@Override protected int layoutWindowMargin(){return 32;}
	@Override protected boolean sizesBackgroundToWindow(){return true;}
	@Override protected boolean centeredButtonText(){return true;}
	@Override protected float bodyTextScale(){return 1.2F;}
	@Override protected float buttonTextScale(int height){return 1.25F;}
	@Override protected int controlHeight(){return 26;}
	/**
	 * Refreshes the lists, names and condition schemas the rule editor offers; a reply with
	 * schemas that are not valid JSON throws here.
	 */
	private void catalog(S2CEntityDialogueEditorPacket packet){entityName=packet.name().m_6881_();dialogues=packet.dialogues();quests=packet.quests();conditionTypes=packet.conditionTypes();dialogueNames=packet.dialogueNames();conditionSchemas=JsonParser.parseString(packet.conditionSchemas()).getAsJsonObject();}
	/**
	 * Routes every editor packet: open packets build a new screen, returning to an NpcConfigScreen
	 * if that was showing; other packets apply only to an open editor with the same view.
	 */
	public static void receive(S2CEntityDialogueEditorPacket packet){var minecraft=Minecraft.m_91087_();
		if(packet.open()){minecraft.m_91152_(new EntityDialogueScreen(packet,minecraft.f_91080_ instanceof NpcConfigScreen npc?npc:null));return;}
		// Closing feedback shows its label to the player and leaves the screen. Otherwise the
		// request number decides whether this is an inspection reply.
		if(!(minecraft.f_91080_ instanceof WandScreen screen) || screen.editor()==null || !screen.editor().view.equals(packet.view()))return;if(packet.feedback().equals("closed_distance") || packet.feedback().equals("closed_target")){if(minecraft.f_91074_!=null)minecraft.f_91074_.m_5661_(label(packet.feedback()),true);minecraft.m_91152_(null);return;}var editorScreen=screen.editor();var inspection=editorScreen.pending.remove(packet.request());
		// An inspection reply whose feedback is not "inspection" or whose JSON is bad is cached as
		// an error, named by its feedback or "inspection_missing" when that is empty. Other
		// replies count only if they answer the latest write, and rules reload only on empty or
		// "saved" feedback, so a rejected save keeps the user's unsaved edits.
		if(inspection!=null){JsonObject data;try{if(!packet.feedback().equals("inspection"))throw new IllegalArgumentException();data=JsonParser.parseString(packet.config()).getAsJsonObject();}catch(RuntimeException e){data=new JsonObject();data.addProperty("error",packet.feedback().isEmpty()?"inspection_missing":packet.feedback());}editorScreen.cacheInspection(inspection.key(),data);return;} if(packet.feedback().equals("inspection")||editorScreen.writeRequest!=packet.request())return;editorScreen.waiting=false;editorScreen.feedback=packet.feedback();editorScreen.catalog(packet);if(packet.feedback().isEmpty()||packet.feedback().equals("saved")){editorScreen.load(packet.config());editorScreen.dirty=false;}if(minecraft.f_91080_==editorScreen)editorScreen.m_232761_();
	}
	/**
	 * Missing fields default to name "", priority 0, enabled and an always-true condition, but a
	 * missing dialogue or more than 32 rules fails. Any failure empties the list and shows
	 * "invalid_saved". The stable sort orders by priority descending, keeping file order among
	 * ties.
	 */
	private void load(String json){selectedRule=null;rules.clear();try{var array=JsonParser.parseString(json).getAsJsonArray();if(array.size()>32)throw new IllegalArgumentException("Too many rules");for(var element:array){var data=element.getAsJsonObject();var draft=new Draft();draft.dialogue=data.get("dialogue").getAsString();draft.name=data.has("name")?data.get("name").getAsString():"";draft.priority=data.has("priority")?data.get("priority").getAsInt():0;draft.enabled=!data.has("enabled") || data.get("enabled").getAsBoolean();var when=data.has("when")?data.get("when"):new JsonPrimitive(true);EntityDialogueBindings.validateShape(when);draft.when=when.deepCopy();rules.add(draft);}rules.sort(Comparator.comparingInt((Draft rule)->rule.priority).reversed());}catch(RuntimeException e){rules.clear();feedback="invalid_saved";}page=Math.min(page,pages()-1);}
	/**
	 * A dialogue's own name is used only when it is set and differs from its id; otherwise the raw
	 * id is shown as literal text.
	 */
	public List<String> dialogues(){return dialogues;} public Component dialogueName(String id){var name=dialogueNames.getOrDefault(id,"");return name.isBlank()||name.equals(id)?Component.m_237113_(id):Component.m_237115_(name);} Component ruleName(Draft rule){if(!rule.name.isBlank())return Component.m_237115_(rule.name);return dialogueNames.containsKey(rule.dialogue)&&!dialogueNames.get(rule.dialogue).equals(rule.dialogue)?dialogueName(rule.dialogue):rule.display(entityName);} public List<String> quests(){return quests;} public List<String> conditionTypes(){return conditionTypes;}
	/**
	 * Rows per column are (bottom-top-190)/36 clamped to 4–7, with two columns per page; for a
	 * height of 500 that is 310/36=8, so 7 rows and 14 rules per page, and 15 rules make
	 * (15+13)/14=2 pages. Card index divided by rows picks the column, the remainder picks the
	 * row.
	 */
	@Override protected int panelWidth(){return 740;} private int rowsPerColumn(){return Math.min(7,Math.max(4,(bottom-top-190)/36));} private int pageSize(){return rowsPerColumn()*2;} private int pages(){return Math.max(1,(rules.size()+pageSize()-1)/pageSize());} private int cardWidth(){return (right-left-24)/2;} private int rowPitch(){return (bottom-top-190)/rowsPerColumn();} private int cardX(int index){return left+12+(index/rowsPerColumn())*cardWidth();} private int cardY(int index){return top+72+(index%rowsPerColumn())*rowPitch();} private void changed(){dirty=true;feedback="";}
	/**
	 * The page is clamped again because deletions or a smaller window can leave it past the end.
	 * The local right shadows the panel edge so the icons line up with each card's right side.
	 */
	@Override protected void build(){backButton().f_93623_=!waiting;page=Math.max(0,Math.min(page,pages()-1));button("add",right-110,top+38,98,()->edit(-1)).f_93623_=!waiting&&rules.size()<32;var start=page*pageSize();for(int local=0;local<pageSize()&&start+local<rules.size();local++){var index=start+local;var x=cardX(local);var y=cardY(local);var right=x+cardWidth();icon("move_up",GuiIcons.ARROW_UP,right-92,y+8,()->move(index,-1)).f_93623_=!waiting&&index>0;icon("move_down",GuiIcons.ARROW_DOWN,right-70,y+8,()->move(index,1)).f_93623_=!waiting&&index+1<rules.size();icon("configure",GuiIcons.SETTINGS,right-48,y+8,()->edit(index)).f_93623_=!waiting;icon("delete",GuiIcons.DELETE,right-26,y+8,()->{if(selectedRule==rules.remove(index))selectedRule=null;changed();m_232761_();}).f_93623_=!waiting;}int center=(left+right)/2;icon("previous_page",GuiIcons.CHEVRON_LEFT,center-52,bottom-102,()->{page--;m_232761_();}).f_93623_=!waiting&&page>0;icon("next_page",GuiIcons.CHEVRON_RIGHT,center+32,bottom-102,()->{page++;m_232761_();}).f_93623_=!waiting&&page+1<pages();button("reload",right-248,bottom-34,112,()->send(EntityDialogueEditor.Action.REFRESH)).f_93623_=!waiting;saveButton=primaryButton("save",right-124,bottom-34,112,()->send(EntityDialogueEditor.Action.SAVE));saveButton.f_93623_=!waiting&&dirty;}
	/**
	 * Edits a copy, so cancelling leaves the list untouched. A new rule starts on the first known
	 * dialogue and, once accepted, is appended with the view jumping to the last page.
	 */
	private void edit(int index){selectedRule=index<0?null:rules.get(index);Draft rule=index<0?new Draft():rules.get(index).copy();if(index<0&&!dialogues.isEmpty())rule.dialogue=dialogues.get(0);f_96541_.m_91152_(new WandRuleScreen(this,rule,next->{selectedRule=next.copy();if(index<0){rules.add(selectedRule);page=(rules.size()-1)/pageSize();}else rules.set(index,selectedRule);changed();}));}
	/**
	 * The page follows the moved rule, and it stays selected.
	 */
	private void move(int index,int delta){selectedRule=rules.get(index);Collections.swap(rules,index,index+delta);page=(index+delta)/pageSize();changed();m_232761_();}
	/**
	 * Priorities are written from list order, first highest: three rules get 3, 2 and 1, matching
	 * the descending sort in load. Saves over 24000 characters are refused locally. Reload clears
	 * every inspection, since the server state may have changed.
	 */
	private void send(EntityDialogueEditor.Action action){if(waiting)return;String json="";if(action==EntityDialogueEditor.Action.SAVE){var array=new JsonArray();for(int i=0;i<rules.size();i++){var rule=rules.get(i);var data=new JsonObject();data.addProperty("dialogue",rule.dialogue);data.addProperty("priority",rules.size()-i);data.addProperty("enabled",rule.enabled);if(!rule.name.isBlank())data.addProperty("name",rule.name);data.add("when",rule.when.deepCopy());array.add(data);}json=array.toString();if(json.length()>24000){feedback="too_large";m_232761_();return;}}if(action==EntityDialogueEditor.Action.REFRESH){inspections.clear();pending.clear();inspectionRevision++;}waiting=true;sentAt=System.nanoTime();feedback="";writeRequest=++request;QuestNetworkHandler.sendToServer(new C2SEntityDialogueEditorPacket(view,writeRequest,action,json));m_232761_();}
	/**
	 * Ten-second timeout for a save or reload that gets no reply, which re-enables the controls.
	 */
	@Override public void m_86600_(){super.m_86600_();if(waiting&&System.nanoTime()-sentAt>10_000_000_000L){waiting=false;feedback="timeout";m_232761_();}}
	/**
	 * The status line prefers, in order: waiting, "invalid:" feedback with its reason, other
	 * feedback, unsaved changes, then the saved state. Disabled rules get a dim background and
	 * grey title; row stripes alternate within each column.
	 */
	@Override protected void content(GuiGraphics graphics,int mx,int my){drawText(graphics,label("rules_count",rules.size()),left+12,top+39,0xE7C98B,right-left-160);drawText(graphics,label("column_order"),left+12,top+55,0xA5ADB7,right-left-160);int start=page*pageSize(),gx=left+12,gy=top+72,gw=right-left-24,gh=rowsPerColumn()*rowPitch();graphics.m_280509_(gx,gy,gx+gw,gy+gh,AREA_BODY);for(int local=0;local<pageSize()&&start+local<rules.size();local++){var rule=rules.get(start+local);var x=cardX(local);var y=cardY(local);var right=x+cardWidth();var bottom=y+rowPitch();var hovered=!waiting&&mx>x&&mx<right-1&&my>y&&my<y+rowPitch();var selected=rule==selectedRule;graphics.m_280509_(x,y,right,bottom,selected?ROW_SELECTED:hovered?ROW_HOVER:!rule.enabled?0xFF1C222A:(local%rowsPerColumn()%2==0?ROW_BODY:ROW_ALTERNATE));if(selected||hovered)graphics.m_280509_(x+2,y+2,x+4,bottom,selected?0xFFE7C98B:0xFFADC6E6);graphics.m_280509_(x+6,y+8,x+29,y+29,0xFF344256);drawText(graphics,Component.m_237113_(String.format(Locale.ROOT,"%02d",start+local+1)),x+9,y+13,0xE7C98B,22);drawText(graphics,ruleName(rule),x+35,y+6,rule.enabled?0xECE9DF:0xA5ADB7,cardWidth()-135);drawText(graphics,Component.m_237113_(rule.dialogue),x+35,y+22,0xA5ADB7,cardWidth()-135);}for(int row=1;row<rowsPerColumn();row++)graphics.m_280509_(gx,gy+row*rowPitch(),gx+gw,gy+row*rowPitch()+1,ROW_BORDER);graphics.m_280509_(gx,gy,gx+gw,gy+1,AREA_BORDER);graphics.m_280509_(gx,gy+gh,gx+gw,gy+gh+1,AREA_BORDER);graphics.m_280509_(gx,gy,gx+1,gy+gh,AREA_BORDER);graphics.m_280509_(gx+gw-1,gy,gx+gw,gy+gh,AREA_BORDER);graphics.m_280509_(gx+cardWidth(),gy,gx+cardWidth()+1,gy+gh,AREA_BORDER);String pageText=(page+1)+"/"+pages();drawText(graphics,Component.m_237113_(pageText),(left+right-(int)Math.ceil(f_96547_.m_92895_(pageText)*bodyTextScale()))/2,bottom-96,0xECE9DF,60);graphics.m_280509_(left+12,bottom-76,right-12,bottom-75,0xFF3E4858);drawText(graphics,label("fallback"),left+12,bottom-70,0xA5ADB7,right-left-24);var message=waiting?label("saving"):feedback.startsWith("invalid:")?label("invalid",feedback.substring(8)):!feedback.isEmpty()?label(feedback):dirty?label("unsaved"):label("saved_state");drawText(graphics,message,left+12,bottom-54,0xE7C98B,right-left-24);}
	/**
	 * The tooltip area stops 98 pixels short of the card's right edge, where the icons sit.
	 */
	@Override protected void hoverContent(int mx,int my){for(int local=0;local<pageSize()&&page*pageSize()+local<rules.size();local++){var x=cardX(local);var y=cardY(local);if(!waiting&&mx>x&&mx<x+cardWidth()-98&&my>y&&my<y+rowPitch()){var rule=rules.get(page*pageSize()+local);tooltip(ruleName(rule).m_6881_().m_130946_("\n").m_130946_(rule.dialogue).m_130946_("\n").m_7220_(label(rule.enabled?"enabled":"disabled")).m_130946_("\n").m_7220_(label("click_configure")));return;}}}
	/**
	 * Widgets get the click first. A left click on a card opens its editor unless it lands in the
	 * right-hand 98-pixel icon strip, which is still consumed.
	 */
	@Override public boolean m_6375_(double x,double y,int button){if(super.m_6375_(x,y,button))return true;if(waiting||button!=0)return false;double mx=localX(x),my=localY(y);for(int local=0;local<pageSize()&&page*pageSize()+local<rules.size();local++){if(mx>=cardX(local)+1&&mx<cardX(local)+cardWidth()-1&&my>cardY(local)&&my<cardY(local)+rowPitch()){if(mx<cardX(local)+cardWidth()-98){EditorSounds.click();edit(page*pageSize()+local);}return true;}}return false;}
	/**
	 * Tells the server the session is closing before returning to the parent screen.
	 */
	@Override public void m_7379_(){QuestNetworkHandler.sendToServer(new C2SEntityDialogueEditorPacket(view,++request,EntityDialogueEditor.Action.CLOSE,""));f_96541_.m_91152_(parent);}
	/**
	 * Editable rule state; copy deep-copies the condition tree so edits on a copy never reach the
	 * listed rule. display shows a set name as literal text, unlike ruleName, which treats it as a
	 * translation key.
	 */
	static class Draft{String dialogue="", name="";int priority;boolean enabled=true;JsonElement when=new JsonPrimitive(true);Draft copy(){var d=new Draft();d.dialogue=dialogue;d.name=name;d.priority=priority;d.enabled=enabled;d.when=when.deepCopy();return d;}Component display(Component entityName){return !name.isBlank()?Component.m_237113_(name):DialogueSpeakerNames.defaultName(entityName);}} }
