/*
 * Draws sample HUD elements for the skin chooser and supplies fake quest progress to feed them.
 * renderHud places four cards in a 2×2 grid, at x 0 and 194 and at y 0 and 122, which leaves 8 px
 * gaps between 186×114 cards. card draws each frame and heading, then moves the pose to the card's
 * content origin before the preview callback runs. entries builds four active quests under a
 * separate preview namespace, so the samples can be told apart from real quest ids.
 */
package net.evvavo.shels_quest_book.client.quest.screen;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.Items;
import net.evvavo.shels_quest_book.client.encyclopedia.EncyclopediaNoticeHud;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHud;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHudPosition;
import net.evvavo.shels_quest_book.client.quest.notification.QuestNoticeToast;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookMaterials;
import net.evvavo.shels_quest_book.client.quest.reward.RewardHud;
import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

class QuestSkinPreview {

    private static final String TEXT = "skin.shels_quest_book.preview.";
    private static final int CARD_WIDTH = 186;
    private static final int CARD_HEIGHT = 114;
    private static final int HUD_WIDTH = 174;
    private static final int HUD_HEIGHT = 88;
    /**
     * Centered anchor at 0.85 scale, shared by the tracking, reward and encyclopedia previews.
     */
    private static final QuestHudPosition CENTER = new QuestHudPosition(
            QuestHudPosition.Horizontal.CENTER, QuestHudPosition.Vertical.CENTER, 0.0D, 0.0D, 0.85F);

    private QuestSkinPreview() {
    }

    static void renderHud(GuiGraphics graphics, Font font) {
        // The HUD preview lays itself out in a 400×104 viewport, so the pose is first shifted by
        // ((174 - 400) / 2, (88 - 104) / 2) = (-113, -8) to center that viewport over the 174×88
        // content area.
        card(graphics, font, "tracking", 0, 0, g -> {
            int viewportWidth = 400;
            int viewportHeight = 104;
            g.m_280168_().m_252880_(
                    (HUD_WIDTH - viewportWidth) / 2.0F,
                    (HUD_HEIGHT - viewportHeight) / 2.0F,
                    0.0F);
            QuestHud.renderSkinPreview(g, viewportWidth, viewportHeight, CENTER);
        });
        card(graphics, font, "toast", 194, 0, g -> {
            g.m_280168_().m_252880_(7.0F, 28.0F, 0.0F);
            QuestNoticeToast.renderPreview(g);
        });
        card(graphics, font, "rewards", 0, 122,
                g -> RewardHud.renderPreview(g, HUD_WIDTH, HUD_HEIGHT, CENTER));
        card(graphics, font, "encyclopedia", 194, 122,
                g -> EncyclopediaNoticeHud.renderPreview(
                        g, HUD_WIDTH, HUD_HEIGHT, CENTER, 3400L));
    }

    /**
     * Content origin is (x + 6, y + 24), just below the divider at y + 21.
     */
    private static void card(GuiGraphics graphics, Font font, String name, int x, int y,
            Consumer<GuiGraphics> draw) {
        QuestBookMaterials.ROW.frame(graphics, x, y, CARD_WIDTH, CARD_HEIGHT);
        MutableComponent heading = Component.m_237115_("quest.shels_quest_book.hud.layout." + name);
        graphics.m_280614_(font, heading, x + 8, y + 8, QuestBookColors.current().text(), false);
        QuestBookMaterials.DIVIDER.draw(graphics, x + 8, y + 21, CARD_WIDTH - 16, 1);
        graphics.m_280168_().m_85836_();
        // The finally block flushes and pops the pose even if a preview throws, so the caller's
        // transform is never left shifted.
        try {
            graphics.m_280168_().m_252880_(x + 6, y + 24, 0.0F);
            draw.accept(graphics);
        } finally {
            graphics.m_280262_();
            graphics.m_280168_().m_85849_();
        }
    }

    /**
     * The trail quest shows mixed progress: logs 3 of 5, stone 12 of 12 (complete), coal 2 of 4,
     * and no entry for torches. The other three quests are active with no progress map, so the HUD
     * has several entries to list.
     */
    static List<S2CQuestProgressPacket.Entry> entries() {
        QuestDefinition trail = quest("trail", QuestPrimaryCategory.MAIN, 0, List.of(
                QuestDefinition.Objective.collect("logs", Items.f_41837_, 5, TEXT + "objective"),
                QuestDefinition.Objective.collect("stone", Items.f_42594_, 12),
                QuestDefinition.Objective.collect("coal", Items.f_42413_, 4),
                QuestDefinition.Objective.collect("torches", Items.f_42000_, 8)));
        return List.of(
                new S2CQuestProgressPacket.Entry(trail, QuestProgress.Status.ACTIVE, Map.of(
                        "logs", 3, "stone", 12, "coal", 2)),
                new S2CQuestProgressPacket.Entry(quest("camp", QuestPrimaryCategory.SIDE, 1, List.of(
                        QuestDefinition.Objective.collect("bed", Items.f_42503_, 1))), QuestProgress.Status.ACTIVE),
                new S2CQuestProgressPacket.Entry(quest("supply", QuestPrimaryCategory.OTHER, 2, List.of(
                        QuestDefinition.Objective.collect("food", Items.f_42410_, 5))), QuestProgress.Status.ACTIVE),
                new S2CQuestProgressPacket.Entry(quest("light", QuestPrimaryCategory.OTHER, 3, List.of(
                        QuestDefinition.Objective.collect("torches", Items.f_42000_, 8))), QuestProgress.Status.ACTIVE));
    }

    /**
     * Every sample uses manual completion, no prerequisites, and a reward of 4 emeralds. The
     * title, description and active-note text keys point into the preview translation prefix.
     */
    private static QuestDefinition quest(String name, QuestPrimaryCategory category, int order,
            List<QuestDefinition.Objective> objectives) {
        return new QuestDefinition("shels_quest_book_preview:" + name, category,
                QuestDefinition.CompletionMode.MANUAL, objectives, List.of(), order,
                TEXT + name, List.of(QuestDefinition.Reward.item("emeralds", Items.f_42616_, 4)))
                .withTextKeys(Map.of(
                        "title", TEXT + name,
                        "description", TEXT + "description",
                        "active_note", TEXT + "note"));
    }
}
