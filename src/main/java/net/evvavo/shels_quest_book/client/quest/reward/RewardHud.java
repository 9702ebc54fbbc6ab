/*
 * Shows reward notices from the server as a HUD panel of rows that slide in and fade out. receive
 * pushes packet rewards into a shared RewardNoticeQueue, and render advances that queue by real
 * frame time. render then asks the queue for the rows visible within the capacity the screen
 * allows, lays out a panel around them and draws a title, a header line and one row per reward.
 * The position editor builds the same layout from fixed sample rewards through previewLayout and
 * renderPreview, and movedTo turns a dragged screen point back into offsets. reset, which also
 * runs on logout, clears the queue, the display cache and the frame clock.
 */
package net.evvavo.shels_quest_book.client.quest.reward;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHudLayout;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHudPosition;
import net.evvavo.shels_quest_book.client.quest.render.QuestHudColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestRewards;
import net.evvavo.shels_quest_book.client.quest.screen.QuestHudLayoutScreen;
import net.evvavo.shels_quest_book.client.render.FadingText;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.config.client.ClientConfig;
import net.evvavo.shels_quest_book.network.server.S2CRewardNoticePacket;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;

/// 客户端奖励通知 HUD：持有通知队列、展示缓存和 HUD 定位算法。
@Mod.EventBusSubscriber(modid = "shels_quest_book", value = Dist.CLIENT)
public class RewardHud {
    public static final int MAX_VISIBLE_ROWS = 5;
    public static final QuestHudPosition DEFAULT = new QuestHudPosition(
            QuestHudPosition.Horizontal.RIGHT, QuestHudPosition.Vertical.CENTER, 0.0D, 36.0D, 0.90f
    );

    /// 位置编辑器预览用的样本奖励。
    private static final List<QuestDefinition.Reward> PREVIEW = List.of(
            QuestDefinition.Reward.item("bread", "minecraft:bread", 8),
            QuestDefinition.Reward.experience("xp", 20),
            QuestDefinition.Reward.item("diamond", "minecraft:diamond", 2)
    );

    private static final RewardNoticeQueue QUEUE = new RewardNoticeQueue();
    /// 按奖励实例缓存展示信息，避免每帧重新计算。
    private static final Map<QuestDefinition.Reward, QuestRewards.Display> DISPLAYS = new IdentityHashMap<>();
    private static final int HEADER_HEIGHT = 23;
    private static final int ROW_HEIGHT = 18;
    /**
     * Rows are 18 pixels tall but placed 21 apart, which leaves a 3-pixel gap between them.
     * capacity and layout size the panel using this step.
     */
    private static final int ROW_STEP = 21;
    private static final int PADDING = 8;
    private static final int EDGE = 0;
    /**
     * Holds the System.nanoTime of the previous rendered frame, with 0 meaning there is none. When
     * it is 0, the next render skips advancing, so time spent while the HUD is not drawn never
     * counts toward the animation.
     */
    private static long lastFrame;

    private RewardHud() {
    }

    /**
     * Notices are only queued when mc.f_91074_ is set; otherwise the packet's rewards are dropped.
     */
    public static void receive(S2CRewardNoticePacket packet) {
        if (Minecraft.m_91087_().f_91074_ != null) {
            QUEUE.add(packet.rewards(), packet.first());
        }
    }

    public static void reset() {
        QUEUE.clear();
        DISPLAYS.clear();
        lastFrame = 0L;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        reset();
    }

    /**
     * At the end of each client tick this zeroes lastFrame in any of these cases: f_91074_ is
     * null, m_91104_() is true, f_92062_ is set, or the layout editor is open. The next render
     * then starts a fresh time delta instead of jumping.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END
                || mc.f_91074_ != null && !mc.m_91104_() && !mc.f_91066_.f_92062_
                && !(mc.f_91080_ instanceof QuestHudLayoutScreen)) {
            return;
        }
        lastFrame = 0L;
    }

    /**
     * Works out how many 21-pixel rows fit below the 23-pixel header at the panel's scale, clamped
     * between 1 and MAX_VISIBLE_ROWS. For example, height 240 at scale 0.9 gives 266 scaled pixels
     * and (266-23)/21 = 11 rows, which is capped to 5. Height 80 at scale 1 gives 2 rows.
     */
    private static int capacity(int screenHeight, QuestHudPosition position) {
        int scaledHeight = (int) ((screenHeight - EDGE) / position.scale());
        return Math.max(1, Math.min(MAX_VISIBLE_ROWS, (scaledHeight - HEADER_HEIGHT) / ROW_STEP));
    }

    /// 预览容量由目标缩放后的完整面板高度计算，确保编辑器中始终展示真实可能出现的最大行数。
    private static List<RewardNoticeQueue.Notice> previewNotices(int screenHeight, QuestHudPosition position) {
        // The diamond sample is flagged as first, so the preview also shows the first-reward
        // marker.
        return PREVIEW.stream().limit(capacity(screenHeight, position))
                .map(reward -> new RewardNoticeQueue.Notice(reward, reward.id().equals("diamond")))
                .toList();
    }

    public static QuestHudLayout previewLayout(int screenWidth, int screenHeight, QuestHudPosition position) {
        return layout(screenWidth, screenHeight, position, previewNotices(screenHeight, position));
    }

    /// 以整体面板矩形确定缩放与锚点。
    private static QuestHudLayout layout(
            int screenWidth,
            int screenHeight,
            QuestHudPosition position,
            List<RewardNoticeQueue.Notice> notices
    ) {
        // The panel's unscaled width is capped at 230 and at the screen width divided by the
        // configured scale, but never falls below 72. Content width is the widest row or the
        // padded title, within that cap.
        int maxWidth = Math.min(230, Math.max(72, (int) ((screenWidth - EDGE) / position.scale())));
        // 标题宽度也计入面板宽度，避免标题越过屏幕边缘。
        Font font = Minecraft.m_91087_().f_91062_;
        int titleWidth = font.m_92852_(Component.m_237115_("quest.shels_quest_book.reward_notice.title")) + PADDING * 2;
        int contentWidth = Math.min(maxWidth, Math.max(titleWidth,
                notices.stream().mapToInt(notice -> rowWidth(notice, maxWidth)).max().orElse(72)));
        int contentHeight = HEADER_HEIGHT + notices.size() * ROW_STEP;
        // The configured scale is lowered when needed so the whole panel fits on screen. For
        // example, content 200x86 on a 160-wide screen at scale 1 gives 160/200 = 0.8.
        float scale = Math.min(position.scale(), Math.min(
                (float) Math.max(1, screenWidth - EDGE) / contentWidth,
                (float) Math.max(1, screenHeight - EDGE) / contentHeight
        ));
        int width = (int) Math.ceil(contentWidth * scale);
        int height = (int) Math.ceil(contentHeight * scale);
        double baseX = switch (position.horizontal()) {
            case LEFT -> EDGE;
            case CENTER -> (screenWidth - width) / 2.0D;
            case RIGHT -> screenWidth - width - EDGE;
        };
        double baseY = switch (position.vertical()) {
            case TOP -> EDGE;
            case CENTER -> (screenHeight - height) / 2.0D;
            case BOTTOM -> screenHeight - height - EDGE;
        };
        // The offset is applied after anchoring, and the result is clamped so the scaled panel
        // stays fully on screen.
        int x = (int) Math.round(Math.max(EDGE, Math.min(screenWidth - width, baseX + position.offsetX())));
        int y = (int) Math.round(Math.max(EDGE, Math.min(screenHeight - height, baseY + position.offsetY())));
        // Width and height are stored unscaled along with the scale. draw applies the scale
        // through the pose stack, so all row coordinates are in content pixels.
        return new QuestHudLayout(x, y, contentWidth, notices.size(), contentHeight, false, scale);
    }

    /// 将目标屏幕位置钳制到屏幕内，再转换为偏移量。
    public static QuestHudPosition movedTo(
            QuestHudPosition position,
            double x,
            double y,
            int screenWidth,
            int screenHeight
    ) {
        // The layout with zero offsets gives the bare anchor point. The dragged point is clamped
        // to the screen, and its distance from that anchor becomes the new offset, so layout adds
        // it back and lands on the same spot.
        QuestHudLayout screenLayout = previewLayout(screenWidth, screenHeight, position.withOffsets(0.0D, 0.0D));
        x = Math.max(EDGE, Math.min(screenWidth - screenLayout.screenWidth(), x));
        y = Math.max(EDGE, Math.min(screenHeight - screenLayout.screenHeight(), y));
        return position.withOffsets(x - screenLayout.x(), y - screenLayout.y());
    }

    public static void render(GuiGraphics graphics, int screenWidth, int screenHeight) {
        Minecraft mc = Minecraft.m_91087_();
        long now = System.nanoTime();
        if (mc.f_91074_ == null || mc.f_91073_ == null || mc.f_91066_.f_92062_
                || mc.f_91080_ instanceof QuestHudLayoutScreen) {
            lastFrame = 0L;
            return;
        }
        // Each frame advances the queue by at most 100 ms, so a long stall only moves the
        // animation a little. While mc.m_91104_() is true the queue holds still, but lastFrame
        // keeps moving so no gap builds up.
        if (lastFrame != 0L && !mc.m_91104_()) {
            QUEUE.advance(Math.min(100.0D, (now - lastFrame) / 1_000_000.0D));
        }
        lastFrame = now;
        QuestHudPosition position = ClientConfig.rewardPosition();
        // Capacity is computed again every frame, so changing the scale or resizing the window can
        // push active rows back into the pending queue.
        List<RewardNoticeQueue.Row> rows = QUEUE.frame(capacity(screenHeight, position));
        if (rows.isEmpty()) {
            // Once nothing is active or pending, the display cache is emptied so it does not keep
            // entries for rewards that are gone.
            if (QUEUE.remaining() == 0) {
                DISPLAYS.clear();
            }
            return;
        }
        draw(graphics, layout(screenWidth, screenHeight, position, QUEUE.activeNotices()), rows, position);
    }

    public static void renderPreview(
            GuiGraphics graphics,
            int screenWidth,
            int screenHeight,
            QuestHudPosition position
    ) {
        draw(
                graphics, previewLayout(screenWidth, screenHeight, position),
                previewNotices(screenHeight, position).stream()
                        .map(notice -> new RewardNoticeQueue.Row(notice, 1.0F, 0.0F, 0.0F))
                        .toList(),
                position
        );
    }

    /**
     * Puts a 0-255 alpha from the clamped opacity into the top byte of a 24-bit colour. For
     * example, opacity 0.5 gives alpha round(127.5) = 128, so base 0xFFFFFF becomes 0x80FFFFFF.
     */
    private static int color(int base, float opacity) {
        int alpha = Math.round(255.0F * Math.max(0.0F, Math.min(1.0F, opacity)));
        return (alpha << 24) | base;
    }

    /**
     * The cache is keyed by reward identity, not equality, so equal rewards from separate packets
     * each get their own entry.
     */
    private static QuestRewards.Display display(QuestDefinition.Reward reward) {
        return DISPLAYS.computeIfAbsent(reward, QuestRewards::display);
    }

    private static Component name(QuestDefinition.Reward reward, QuestRewards.Display display) {
        if (display.actualItem()) {
            return display.item().m_41786_();
        }
        if (display.experience() > 0) {
            return Component.m_237115_("quest.shels_quest_book.reward_notice.experience");
        }
        return display.text();
    }

    /**
     * The count comes from the item stack when there is an actual item, otherwise from the
     * experience quantity, otherwise from the icon's count, and defaults to 1. It is shown with a
     * multiplication sign, as in "×8".
     */
    private static String quantity(QuestDefinition.Reward reward, QuestRewards.Display display) {
        Object count = display.actualItem() ? display.item().m_41613_()
                : display.experience() > 0 ? QuestRewards.experienceQuantity(reward)
                : (display.icon() != null ? display.icon().count() : 1);
        return "×" + count;
    }

    /**
     * A row's width is two paddings plus 24 pixels for the icon area, plus the name and quantity
     * widths. It never goes below 76 and never above the width it is given.
     */
    private static int rowWidth(RewardNoticeQueue.Notice notice, int maxWidth) {
        QuestRewards.Display display = display(notice.reward());
        Font font = Minecraft.m_91087_().f_91062_;
        return Math.min(maxWidth, Math.max(76, PADDING + 24 + PADDING
                + font.m_92852_(name(notice.reward(), display)) + font.m_92895_(quantity(notice.reward(), display))));
    }

    private static void draw(
            GuiGraphics graphics,
            QuestHudLayout layout,
            List<RewardNoticeQueue.Row> rows,
            QuestHudPosition position
    ) {
        Font font = Minecraft.m_91087_().f_91062_;
        QuestHudColors colors = QuestHudColors.current();
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(layout.x(), layout.y(), 0.0F);
        graphics.m_280168_().m_85841_(layout.scale(), layout.scale(), 1.0F);
        // The header fades with the most opaque row, so it lasts until the last row has faded out.
        float headerOpacity = rows.stream().map(RewardNoticeQueue.Row::opacity).max(Float::compare).orElse(0.0F);
        MutableComponent title = Component.m_237115_("quest.shels_quest_book.reward_notice.title");
        int titleX = switch (position.horizontal()) {
            case LEFT -> PADDING;
            case CENTER -> (layout.width() - font.m_92852_(title)) / 2;
            case RIGHT -> layout.width() - PADDING - font.m_92852_(title);
        };
        FadingText.draw(graphics, font, title, titleX, 5, color(colors.title(), headerOpacity), true);
        PlayerUiMaterials.HUD_REWARD_HEADER_LINE.draw(
                graphics,
                EDGE,
                ROW_HEIGHT,
                layout.width(),
                1,
                color(0xFFFFFF, headerOpacity)
        );
        for (int index = 0; index < rows.size(); index++) {
            RewardNoticeQueue.Row row = rows.get(index);
            float opacity = row.opacity();
            // Rows that are almost invisible are skipped, which saves building their text and
            // icon.
            if (opacity < 0.02f) {
                continue;
            }
            QuestDefinition.Reward reward = row.notice().reward();
            QuestRewards.Display display = display(reward);
            int width = rowWidth(row.notice(), layout.width());
            // Rows are aligned to the same side as the panel's anchor. The slide then pushes a row
            // 14 pixels outward, to the left for LEFT anchors and to the right otherwise, and lift
            // raises it as it leaves.
            int rowX = switch (position.horizontal()) {
                case LEFT -> EDGE;
                case CENTER -> (layout.width() - width) / 2;
                case RIGHT -> layout.width() - width;
            };
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(
                    rowX + row.slide() * (position.horizontal() == QuestHudPosition.Horizontal.LEFT ? -14 : 14),
                    HEADER_HEIGHT + index * ROW_STEP - row.lift(),
                    0.0F
            );
            PlayerUiMaterials.HUD_REWARD_BORDER.slice(
                    graphics,
                    EDGE,
                    EDGE,
                    width,
                    ROW_HEIGHT,
                    8,
                    1,
                    8,
                    1,
                    color(0xFFFFFF, opacity)
            );
            PlayerUiMaterials.HUD_REWARD_FILL.draw(
                    graphics,
                    1,
                    1,
                    width - 2,
                    ROW_HEIGHT - 2,
                    color(0xFFFFFF, opacity * 0.96F)
            );
            if (row.notice().first()) {
                QuestRewards.firstMarker(graphics, width, EDGE, opacity);
            }
            String value = quantity(reward, display);
            int valueWidth = font.m_92895_(value);
            // Space left for the label is the row width minus padding, 16 for the icon, an 8-pixel
            // gap, the quantity and the trailing padding. A row 120 wide with a 12-pixel quantity
            // leaves 120-8-16-8-12-8 = 68 pixels.
            int labelWidth = Math.max(1, width - PADDING - 16 - 8 - valueWidth - PADDING);
            String label = name(reward, display).getString();
            if (font.m_92895_(label) > labelWidth) {
                // Overlong labels are cut so that the text plus the ellipsis fits within the label
                // width.
                label = font.m_92834_(label, Math.max(1, labelWidth - font.m_92895_("…"))) + "…";
            }
            FadingText.draw(graphics, font, label, 25, 5, color(colors.text(), opacity), false);
            FadingText.draw(
                    graphics, font, value, width - valueWidth - PADDING,
                    5, color(colors.secondary(), opacity), false
            );
            graphics.m_280262_();
            RenderSystem.enableBlend();
            // The icon is faded through the shader colour alpha. The finally block sets the colour
            // back to opaque white even if drawing the icon throws, so later draws are not tinted.
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, opacity);
            try {
                QuestRewards.drawIcon(graphics, display, EDGE + PADDING, 3, 12);
            } finally {
                graphics.m_280262_();
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            }
            graphics.m_280168_().m_85849_();
        }
        graphics.m_280168_().m_85849_();
    }
}
