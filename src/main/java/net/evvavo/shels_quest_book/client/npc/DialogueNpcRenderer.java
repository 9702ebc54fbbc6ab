/*
 * Renders dialogue NPCs as players: the constructor prepares a wide and a slim PlayerModel,
 * m_7392_ picks one from slim() before each draw, and m_5478_ resolves the entity's skin string,
 * falling back to the default Steve texture.
 */
package net.evvavo.shels_quest_book.client.npc;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.content.entity.DialogueNpc;

/** 对话人物的玩家皮肤渲染器，按 slim 标志在宽/窄手臂模型间切换；皮肤缺失时回退到默认 Steve 皮肤。 */
public class DialogueNpcRenderer extends HumanoidMobRenderer<DialogueNpc, PlayerModel<DialogueNpc>> {

    private final PlayerModel<DialogueNpc> wide;
    private final PlayerModel<DialogueNpc> slim;

    public DialogueNpcRenderer(EntityRendererProvider.Context context) {
        super(context, new PlayerModel<>(context.m_174023_(ModelLayers.f_171162_), false), 0.5F);
        // The superclass constructor stored the wide model (slim flag false) in f_115290_, so
        // keeping it here lets m_7392_ switch back after a slim NPC was drawn.
        this.wide = this.f_115290_;
        this.slim = new PlayerModel<>(context.m_174023_(ModelLayers.f_171166_), true);
    }

    @Override
    public ResourceLocation m_5478_(DialogueNpc entity) {
        var texture = ResourceLocation.m_135820_(entity.skin());
        // A skin string that yields no location, or whose lookup comes back empty, renders with
        // Steve instead.
        return texture == null || Minecraft.m_91087_().m_91098_().m_213713_(texture).isEmpty()
                ? ResourceLocation.parse("minecraft:textures/entity/player/wide/steve.png")
                : texture;
    }

    @Override
    public void m_7392_(DialogueNpc entity, float yaw, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight) {
        // One renderer instance draws every NPC, so the model is chosen on each call; otherwise a
        // slim NPC's model would carry over to the next wide one.
        this.f_115290_ = entity.slim() ? slim : wide;
        super.m_7392_(entity, yaw, partialTick, poseStack, bufferSource, packedLight);
    }
}
