/*
 * Keeps the tracking packet last received from the server and turns its located markers into HUD
 * icons with labels. `receive` stores the packet, and `reconcile` compares the wanted markers with
 * `ACTIVE` under a "questId#stage#objective" key. Markers that leave move to `RETIRING` so they
 * can fade out. `captureView` records the view once per frame at the after-entities stage, and
 * `beginFrame` clears it at the start of each render tick. `render` therefore draws nothing in a
 * frame without a capture. Each render reconciles again, prepares projected positions and
 * opacities, groups overlapping labels through `OVERLAP`, and then draws them.
 */
package net.evvavo.shels_quest_book.client.quest.tracking;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHud;
import net.evvavo.shels_quest_book.client.render.FadingText;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.network.server.S2CQuestTrackingPacket;
import net.evvavo.shels_quest_book.quest.definition.QuestLocation;

import org.lwjgl.opengl.GL30;

@Mod.EventBusSubscriber(modid="shels_quest_book",value= Dist.CLIENT)
public class QuestTrackingClient {
    /**
     * `LOCATION_ICON` is drawn when the projection lands inside the screen; `DIRECTION_ICON` is
     * drawn rotated by the projected angle when it does not.
     */
    private static final ResourceLocation LOCATION_ICON=ResourceLocation.fromNamespaceAndPath("shels_quest_book","textures/gui/quest_marker.png");
    private static final ResourceLocation DIRECTION_ICON=ResourceLocation.fromNamespaceAndPath("shels_quest_book","textures/gui/quest_direction.png");
    /**
     * Null while no quest is tracked, because a packet with an empty quest id clears it.
     */
    private static S2CQuestTrackingPacket current;
    /**
     * Visuals keyed by "questId#stageIndex#objectiveId"; insertion order fixes the order of bounds
     * and drawing.
     */
    private static final Map<String,Visual> ACTIVE=new LinkedHashMap<>();
    /**
     * Visuals fading out after `leave`, in the order they were retired.
     */
    private static final List<Visual> RETIRING=new ArrayList<>();
    /**
     * View captured this frame; null until `captureView` runs, and `render` returns early while it
     * is null.
     */
    private static MarkerViewProjection scene;

    private QuestTrackingClient(){}

    public static void receive(S2CQuestTrackingPacket packet){
        current=packet.questId().isEmpty()?null:packet;
        if(packet.selectQuest()) QuestHud.selectFromServer(packet.questId());
        // Reconciling at once starts the fade-outs and moves without waiting for the next frame.
        reconcile(System.nanoTime());
    }

    private static void reconcile(long now){
        var wanted=new LinkedHashMap<String,S2CQuestTrackingPacket.Marker>();
        if(current!=null)for(var marker:current.markers()){
            // Searching markers have no point to show, so they are skipped here and reported
            // through `searching` instead.
            if(marker.state().equals("searching"))continue;
            if(QuestHud.markerVisible(current.questId(),current.stageIndex(),marker.objectiveId())){
                wanted.put(current.questId()+"#"+current.stageIndex()+"#"+marker.objectiveId(),marker);
            }
        }
        var iterator=ACTIVE.entrySet().iterator();
        while(iterator.hasNext()){
            var entry=iterator.next();
            // A marker that is no longer wanted, or whose dimension changed, is retired. The loop
            // below then creates a fresh Visual under the same key, so a dimension change fades
            // out and back in instead of sliding.
            if(!wanted.containsKey(entry.getKey())||!wanted.get(entry.getKey()).dimension().equals(entry.getValue().packet.dimension())){
                entry.getValue().animation.leave(now);
                RETIRING.add(entry.getValue());
                iterator.remove();
            }
        }
        for(var entry:wanted.entrySet()){
            var visual=ACTIVE.get(entry.getKey());
            if(visual==null)ACTIVE.put(entry.getKey(),new Visual(entry.getValue(),now));
            else if(!visual.packet.equals(entry.getValue())){
                visual.packet=entry.getValue();
                visual.animation.move(visual.packet.position(),now);
            }
        }
        // Finished fades are dropped, and at most 6 remain; index 0 is the oldest because retirees
        // are appended.
        RETIRING.removeIf(visual->visual.animation.finished(now));
        while(RETIRING.size()>6)RETIRING.remove(0);
    }

    public static boolean tracking(String questId){
        return current!=null&&current.questId().equals(questId);
    }

    public static boolean searching(String questId){
        return tracking(questId)&&current.markers().stream().anyMatch(marker->marker.state().equals("searching"));
    }
    @SubscribeEvent(priority=EventPriority.LOWEST)
    public static void captureView(RenderLevelStageEvent event){
        // Only the after-entities stage is used, and the lowest priority makes this listener run
        // after the others on that event.
        if(event.getStage()!=RenderLevelStageEvent.Stage.AFTER_ENTITIES)return;
        scene=new MarkerViewProjection(
                event.getProjectionMatrix(),event.getPoseStack().m_85850_().m_252922_(),event.getCamera().m_90583_());
    }
    @SubscribeEvent
    public static void beginFrame(TickEvent.RenderTickEvent event){
        // Clearing at START means a frame with no level render leaves `scene` null, so no markers
        // are drawn from an old view.
        if(event.phase==TickEvent.Phase.START)scene=null;
    }
    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event){
        reset();
    }
    /**
     * Also used on logout; clears `OVERLAP` so no grouping state carries into the next session.
     */
    public static void reset(){current=null;ACTIVE.clear();RETIRING.clear();scene=null;OVERLAP.reset();}

    public static void render(GuiGraphics graphics,float partialTick,int screenWidth,int screenHeight){
        var minecraft=Minecraft.m_91087_();
        long now=System.nanoTime();
        // Runs every frame so HUD visibility changes and finished fades apply even when no packet
        // arrives.
        reconcile(now);
        if(minecraft.f_91066_.f_92062_||minecraft.f_91073_==null||minecraft.f_91074_==null
                ||!minecraft.f_91074_.m_6084_()||scene==null)return;

        var hud=QuestHud.visibleLayout(partialTick,screenWidth,screenHeight);
        // The visible quest HUD's screen rectangle, which markers are pushed away from; null when
        // the HUD has no layout.
        var avoid=hud==null?null:new MarkerHudAvoidance.Area(
                hud.x(),hud.y(),hud.x()+hud.screenWidth(),hud.y()+hud.screenHeight());
        var prepared=new LinkedHashMap<String,Prepared>();
        var bounds=new ArrayList<MarkerOverlap.Item>();
        for(var entry:ACTIVE.entrySet()){
            var item=prepare(partialTick,screenWidth,screenHeight,entry.getValue(),now,avoid);
            // Below 0.025 the alpha byte would be about 6, so these markers are neither drawn nor
            // grouped.
            if(item==null||item.opacity()<0.025F)continue;
            prepared.put(entry.getKey(),item);
            var result=item.projected();
            // Half-width is the scaled label half plus 4 px padding, but never under 9 (the icon's
            // half). Example: textWidth 100 gives (50+4)*0.8 = 43.2.
            double half=Math.max(9.0,(item.textWidth()/2.0+4.0)*TEXT_SCALE);
            // Vertical extent covers the icon (±9) and the label, whose background is 21*0.8 =
            // 16.8 tall. A label below spans y-9 to y+28.8; a label above spans y-31 to y+9.
            bounds.add(new MarkerOverlap.Item(entry.getKey(),result.x(),result.y(),result.x()-half,
                    result.y()+Math.min(-9,labelTop(result,screenHeight)),result.x()+half,
                    result.y()+Math.max(9.0F,labelTop(result,screenHeight)+16.800001F),item.edge()));
        }
        // Retiring markers are drawn first, ungrouped and unfocused, so active markers paint over
        // them.
        for(var visual:RETIRING){
            var item=prepare(partialTick,screenWidth,screenHeight,visual,now,avoid);
            if(item!=null)drawMarker(graphics,item,screenHeight,now,false,1,item.distance());
        }
        var placements=OVERLAP.arrange(bounds,screenWidth,screenHeight);
        // Unfocused placements are drawn in the first pass and focused ones in the second, which
        // puts the focused marker on top.
        for(boolean focused:new boolean[]{false,true})for(var placement:placements){
            if(placement.focused()!=focused)continue;
            var representative=prepared.get(placement.id());
            // A group label shows the smallest distance among its members; it falls back to the
            // representative's own distance.
            int nearest=placement.members().stream().map(prepared::get)
                    .mapToInt(Prepared::distance).min().orElse(representative.distance());
            drawMarker(graphics,representative,screenHeight,now,focused,
                    placement.aggregate()?placement.members().size():1,nearest);
        }
    }

    private record Prepared(Visual visual,MarkerProjection.Result projected,String name,String detail,
                            int textWidth,int distance,float opacity,boolean edge){}

    /**
     * Per-marker state that lasts across frames. `frame`, `checked` and `emphasizedAt` are
     * nanoTime stamps, with 0 meaning "not yet", which makes the first update snap instead of
     * ease.
     */
    private static class Visual{
        S2CQuestTrackingPacket.Marker packet;
        final MarkerAnimation animation;
        final MarkerHudAvoidance avoidance=new MarkerHudAvoidance();
        long frame;
        long checked;
        boolean occluded;
        float visibility=1.0F;
        float emphasis=1.0F;
        long emphasizedAt;

        Visual(S2CQuestTrackingPacket.Marker packet,long now){
            this.packet=packet;
            animation=new MarkerAnimation(packet.position(),now);
            frame=0L;
        }
    }

    private static Prepared prepare(float partialTick,int screenWidth,int screenHeight,Visual visual,long now,
                                    MarkerHudAvoidance.Area avoid){
        var minecraft=Minecraft.m_91087_();
        var marker=visual.packet;
        // Null when the player is in another dimension; both callers skip null.
        if(!minecraft.f_91073_.m_46472_().m_135782_().toString().equals(marker.dimension()))return null;
        var position=visual.animation.position(now);
        // When the marker names an entity and a matching one is loaded, the entity-derived
        // position replaces the animated one; otherwise the animated position stands.
        if(marker.entity()!=null)for(var entity:minecraft.f_91073_.m_104735_()){
            if(entity.m_20148_().equals(marker.entity())){
                position=entity.m_20318_(partialTick).m_82520_(0.0,entity.m_20206_(),0.0);
                break;
            }
        }

        var camera=minecraft.f_91063_.m_109153_();
        var delta=position.m_82546_(camera.m_90583_());
        var font=minecraft.f_91062_;
        var fullName=QuestLocation.labelText(marker.label());
        // A third of the screen in unscaled font pixels, clamped to 32..120. Example: width 480
        // gives 160/0.8 = 200, which clamps to 120.
        int maxTextWidth=Math.max(32,Math.min(120,(int)((screenWidth/3.0F)/TEXT_SCALE)));
        var name=font.m_92834_(fullName.getString(),maxTextWidth);
        int distance=Mth.m_14107_(minecraft.f_91074_.m_20182_().m_82554_(position));
        var detail=Component.m_237110_("quest.shels_quest_book.tracking.distance",distance);
        if(marker.state().equals("last_known"))
            detail=Component.m_237110_("quest.shels_quest_book.tracking.last_known",distance);
        var shortDetail=font.m_92834_(detail.getString(),maxTextWidth);
        int textWidth=Math.max(font.m_92895_(name),font.m_92895_(shortDetail));
        var result=scene.project(position,screenWidth,screenHeight,(int)Math.ceil(textWidth*TEXT_SCALE));
        // Near an edge or with a HUD to avoid, the marker may be grouped. The width is therefore
        // widened and the marker re-projected with it.
        if(avoid!=null||nearEdge(result,textWidth,screenWidth,screenHeight)){
            // Reserve room for the group and nearest-distance labels that may replace this one
            var aggregateLabel=Component.m_237110_("quest.shels_quest_book.tracking.group",3);
            var nearestLabel=Component.m_237110_("quest.shels_quest_book.tracking.nearest",distance);
            textWidth=Math.max(textWidth,Math.min(maxTextWidth,
                    Math.max(font.m_92852_(aggregateLabel),font.m_92852_(nearestLabel))));
            result=scene.project(position,screenWidth,screenHeight,(int)Math.ceil(textWidth*TEXT_SCALE));
        }
        // The occlusion raycast runs at most every 100 ms per marker; between checks the cached
        // `occluded` is reused.
        if(now-visual.checked>=100_000_000L||visual.checked==0){
            // The ray reaches the marker but is capped at 16 times the options value read here.
            double rayDistance=Math.min(delta.m_82553_(),minecraft.f_91066_.m_193772_()*16.0);
            var end=camera.m_90583_().m_82549_(delta.m_82541_().m_82490_(rayDistance));
            var hit=minecraft.f_91073_.m_45547_(new ClipContext(camera.m_90583_(),end,
                    ClipContext.Block.COLLIDER,ClipContext.Fluid.NONE,camera.m_90592_()));
            // Squared distances are compared, so a hit counts as blocking only if it is nearer
            // than the marker by the 0.04 margin.
            visual.occluded=hit.m_6662_()!=HitResult.Type.MISS
                    &&hit.m_82450_().m_82557_(camera.m_90583_())<delta.m_82556_()-0.04;
            visual.checked=now;
        }
        // Crosshair offset in units of the smaller screen side. Example: 54 px on a 1920x1080
        // screen gives 0.05, which feeds the centre dimming.
        double distanceFromCrosshair=Math.hypot(result.x()-screenWidth/2.0,result.y()-screenHeight/2.0);
        double screensAway=distanceFromCrosshair/Math.min(screenWidth,screenHeight);
        float targetVisibility=MarkerVisibility.target(
                minecraft.f_91074_.m_20182_().m_82554_(position),screensAway,result.inside(),visual.occluded);
        // The first frame snaps to the target; later frames ease by the elapsed seconds.
        visual.visibility=visual.frame==0?targetVisibility
                :MarkerVisibility.approach(visual.visibility,targetVisibility,(now-visual.frame)/1_000_000_000.0);
        visual.frame=now;
        float opacity=visual.animation.opacity(now)*visual.visibility;
        // The HUD shift uses the same half-width as the overlap bounds and a height of 34.
        result=visual.avoidance.apply(result,avoid,screenWidth,screenHeight,
                Math.max(9.0,(textWidth/2.0+4.0)*TEXT_SCALE),34.0);
        // Computed after avoidance, because the shift can move the marker toward or away from an
        // edge.
        boolean edge=nearEdge(result,textWidth,screenWidth,screenHeight);
        return new Prepared(visual,result,name,shortDetail,textWidth,distance,opacity,edge);
    }

    private static boolean nearEdge(MarkerProjection.Result result,int textWidth,int screenWidth,int screenHeight){
        // Near edge means off-screen, a label within 16 px of the left or right side, or y within
        // 24 px of the top or 40 px of the bottom.
        return !result.inside()||result.x()-textWidth*TEXT_SCALE/2.0F<=16||result.x()+textWidth*TEXT_SCALE/2.0F>=screenWidth-16||
                result.y()<=24||result.y()>=screenHeight-40;
    }

    private static int labelTop(MarkerProjection.Result result,int screenHeight){
        // In the bottom 35% of the screen the label sits above the icon (-31); elsewhere it sits
        // below (12).
        return result.y()>screenHeight*0.65?-31:12;
    }

    private static void drawMarker(GuiGraphics graphics,Prepared prepared,int screenHeight,long now,boolean emphasized,
                                   int stackCount,int nearestDistance){
        var minecraft=Minecraft.m_91087_();
        var font=minecraft.f_91062_;
        var visual=prepared.visual();
        // Emphasis eases toward 1 for focused placements and 0 otherwise. It is updated before the
        // opacity check so its timestamp keeps advancing.
        visual.emphasis=visual.emphasizedAt==0?(emphasized?1:0)
                :MarkerVisibility.approach(visual.emphasis,emphasized?1:0,(now-visual.emphasizedAt)/1_000_000_000.0);
        visual.emphasizedAt=now;
        float opacity=prepared.opacity();
        if(opacity<0.025F)return;
        var result=prepared.projected();
        // Grouped placements replace the name with a count and the detail with the nearest
        // member's distance.
        var fullName=stackCount>1
                ?Component.m_237110_("quest.shels_quest_book.tracking.group",stackCount).getString()
                :prepared.name();
        var fullDetail=stackCount>1
                ?Component.m_237110_("quest.shels_quest_book.tracking.nearest",nearestDistance).getString()
                :prepared.detail();
        // Cut to the width `prepare` reserved, which was widened for these group labels.
        var name=font.m_92834_(fullName,prepared.textWidth());
        var detail=font.m_92834_(fullDetail,prepared.textWidth());
        int textWidth=Math.max(font.m_92895_(name),font.m_92895_(detail));
        float labelOpacity=opacity*visual.emphasis;
        graphics.m_280168_().m_85836_();
        try{
            graphics.m_280168_().m_85837_(result.x(),result.y(),300.0);
            // The label fades with emphasis, while the icon alpha only drops to 70% of its
            // opacity.
            if(labelOpacity>=0.025F){
                graphics.m_280168_().m_85836_();
                graphics.m_280168_().m_252880_(0.0F,labelTop(result,screenHeight),0.0F);
                graphics.m_280168_().m_85841_(TEXT_SCALE,TEXT_SCALE,1F);
                PlayerUiMaterials.HUD_LOCATION_TEXT_BACKGROUND.draw(
                        graphics,-textWidth/2-3,0,textWidth/2*2+7,21,color(0x00FFFFFF,labelOpacity));
                FadingText.centered(graphics,font,Component.m_237113_(name),0,2,color(0x00F0D391,labelOpacity));
                FadingText.centered(graphics,font,Component.m_237113_(detail),0,11,color(0x00D0D0D0,labelOpacity));
                graphics.m_280168_().m_85849_();
            }

            graphics.m_280262_();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            RenderSystem.setShaderColor(1,1,1,opacity*MarkerVisibility.iconEmphasis(visual.emphasis));
            // Off-screen markers rotate the direction arrow by the projected angle.
            if(!result.inside())graphics.m_280168_().m_252781_(Axis.f_252403_.m_252961_((float)result.angle()));
            ResourceLocation texture=result.inside()?LOCATION_ICON:DIRECTION_ICON;
            var abstractTexture=minecraft.m_91097_().m_118506_(texture);
            abstractTexture.setBlurMipmap(true,true);
            try{
                // Once per texture: limit mip levels to 7 and build the mipmap chain
                if(FILTERED_TEXTURES.add(abstractTexture.m_117963_())){
                    GlStateManager._texParameter(3553,33085,7);
                    GlStateManager._texParameter(3553,33083,7);
                    GL30.glGenerateMipmap(3553);
                }
                // The 128 px texture is drawn as an 18 px icon centred on the marker point.
                graphics.m_280411_(texture,-9,-9,ICON_SIZE,ICON_SIZE,0.0F,0.0F,TEXTURE_SIZE,TEXTURE_SIZE,TEXTURE_SIZE,TEXTURE_SIZE);
                graphics.m_280262_();
            }finally{abstractTexture.restoreLastBlurMipmap();}
        }finally{
            // Resets shader colour and blend and pops the pose pushed before the try, even if
            // drawing throws.
            graphics.m_280262_();
            RenderSystem.setShaderColor(1,1,1,1);
            RenderSystem.disableBlend();
            graphics.m_280168_().m_85849_();
        }
    }

    public static void clearTextureCache(){FILTERED_TEXTURES.clear();}

    private static int color(int rgb,float opacity){
        // Opacity becomes the alpha byte, clamped to 0..255, over an rgb with zero alpha. Example:
        // 0.5 gives 127, i.e. 0x7F000000|rgb.
        return (Mth.m_14045_((int)(opacity*255),0,255)<<24)|rgb;
    }

    private static final int ICON_SIZE=18,TEXTURE_SIZE=128;
    private static final float TEXT_SCALE=0.8F;
    private static final Set<Integer> FILTERED_TEXTURES=new HashSet<>();
    private static final MarkerOverlap OVERLAP=new MarkerOverlap();
}
