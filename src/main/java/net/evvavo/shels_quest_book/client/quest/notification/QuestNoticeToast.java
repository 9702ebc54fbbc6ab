/*
 * Shows quest notices sent by the server as toasts, and also plays their sound and an optional
 * chat line. receive builds a toast from each packet and adds it. When a toast with the same quest
 * and stage group from the current generation is still on screen, receive rewrites that toast in
 * place and flags it to restart instead. Each render times the toast from its own startedAt,
 * fading the previous heading and title out while the new ones fade in. The static generation
 * counter, raised by reset, hides every toast made before the raise.
 */
package net.evvavo.shels_quest_book.client.quest.notification;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHud;
import net.evvavo.shels_quest_book.client.quest.render.QuestHudColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestNotificationIcons;
import net.evvavo.shels_quest_book.client.quest.sound.QuestBookSounds;
import net.evvavo.shels_quest_book.client.render.FadingText;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.config.client.ClientConfig;
import net.evvavo.shels_quest_book.network.server.S2CQuestNoticePacket;
import net.evvavo.shels_quest_book.quest.definition.QuestNotificationIcon;

import org.jetbrains.annotations.NotNull;

public class QuestNoticeToast implements Toast {
    private static final QuestNoticeToast PREVIEW = new QuestNoticeToast("shels_quest_book:skin_preview", Component.m_237115_("skin.shels_quest_book.preview.camp"), Component.m_237115_("quest.shels_quest_book.toast_completed"), true);
    /**
     * Shared by all toasts; each toast copies it at construction, and reset raises it so that
     * older toasts stop matching.
     */
    private static int generation;
    private final int createdGeneration = generation;
    private final String questId;
    private QuestNotificationIcon icon;
    private Component questTitle, heading;
    /**
     * Holds the text shown before the last in-place update; draw keeps it only until the new text
     * has fully faded in, then clears it.
     */
    private Component previousTitle, previousHeading;
    private boolean previousCompleted;
    /**
     * Set by receive when this toast is reused; the next render moves startedAt to that render's
     * elapsed value, so the full duration starts over.
     */
    private boolean completed, restart;
    private long startedAt;

    public QuestNoticeToast(String questId, Component questTitle, Component heading, boolean completed) {
        this(questId, questTitle, heading, completed, null);
    }

    public QuestNoticeToast(String questId, Component questTitle, Component heading, boolean completed,
            QuestNotificationIcon icon) {
        this.questId = questId;
        this.icon = icon;
        this.questTitle = questTitle;
        this.heading = heading;
        this.completed = completed;
    }

    /**
     * Returns the string from m_237508_ with the mod prefix removed, so
     * "quest.shels_quest_book.toast_accepted" becomes "toast_accepted"; a heading whose contents
     * are not TranslatableContents gives an empty string.
     */
    private static String stage(Component heading) {
        return heading.m_214077_() instanceof TranslatableContents text
                ? text.m_237508_().replace("quest.shels_quest_book.", "") : "";
    }

    @Override
    public Object m_7283_() {
        // Accepted notices and all other notices for one quest give different values, so receive
        // looks them up apart and a progress notice never overwrites an accepted toast.
        return questId + (stage(heading).equals("toast_accepted") ? "#accepted" : "#progress");
    }

    public static void receive(S2CQuestNoticePacket packet) {
        var minecraft = Minecraft.m_91087_();
        // The sound plays before any check, so it is heard even when f_91074_ is null, toasts are
        // off or QuestHud suppresses the packet.
        QuestBookSounds.notice(packet.heading());
        if (minecraft.f_91074_ == null) return;
        // The chat line depends only on its own setting and the accepted stage, not on whether
        // toasts are shown.
        if (ClientConfig.SHOW_QUEST_CHAT_NOTICES.get() && stage(packet.heading()).equals("toast_accepted")) {
            minecraft.f_91074_.m_5661_(Component.m_237110_("quest.shels_quest_book.chat_accepted", packet.questTitle()), false);
        }
        if (!ClientConfig.SHOW_QUEST_TOASTS.get() || QuestHud.suppress(packet)) return;
        var next = new QuestNoticeToast(packet.questId(), packet.questTitle(), packet.heading(), packet.completed(), packet.icon());
        var existing = minecraft.m_91300_().m_94926_(QuestNoticeToast.class, next.m_7283_());
        // Only a toast from the current generation is reused; an older one is already hidden by
        // its own render, so next is added instead.
        if (existing != null && existing.createdGeneration == generation) {
            // The old text is kept so that draw can fade it out while the new text fades in.
            existing.previousTitle = existing.questTitle;
            existing.previousHeading = existing.heading;
            existing.previousCompleted = existing.completed;
            existing.questTitle = next.questTitle;
            existing.heading = next.heading;
            existing.completed = next.completed;
            existing.icon = next.icon;
            existing.restart = true;
        } else minecraft.m_91300_().m_94922_(next);
    }

    @Override
    public @NotNull Visibility m_7172_(GuiGraphics graphics, ToastComponent toasts, long elapsed) {
        // Checked on every render, so a reset, turning the toast setting off or a later suppress
        // from QuestHud hides a toast that is already on screen.
        if (createdGeneration != generation || !ClientConfig.SHOW_QUEST_TOASTS.get()) return Visibility.HIDE;
        if (QuestHud.suppress(questId, heading)) return Visibility.HIDE;
        if (restart) {
            startedAt = elapsed;
            restart = false;
        }
        // Clamped so that a startedAt later than elapsed gives age 0 instead of a negative value.
        var age = Math.max(0, elapsed - startedAt);
        // A factor of 1 gives 5000 ms; a factor of 2 gives 10000.
        var duration = 5000 * toasts.m_264542_();
        draw(graphics, age, duration);
        return age >= duration ? Visibility.HIDE : Visibility.SHOW;
    }

    /**
     * Draws the fixed preview toast at age 1000 of 5000, where both fades are complete, so it
     * appears at full opacity.
     */
    public static void renderPreview(GuiGraphics graphics) {
        PREVIEW.draw(graphics, 1000, 5000);
    }

    private void draw(GuiGraphics graphics, long age, double duration) {
        var font = Minecraft.m_91087_().f_91062_;
        var colors = QuestHudColors.current();
        PlayerUiMaterials.HUD_NOTIFICATION_BACKGROUND.draw(graphics, 0, 0);
        PlayerUiMaterials.HUD_NOTIFICATION_ACCENT_GRAY.draw(graphics, 0, 0, m_7828_(), m_94899_(),
                0xFF000000 | (completed ? colors.completeAccent() : colors.accent()));
        QuestNotificationIcons.draw(graphics, icon, questId, 8, 8);
        // Text starts at x 30, past the icon; 160 minus 36 leaves 124 units for each line before
        // shorten cuts it.
        int textWidth = m_7828_() - 36;
        // enter rises from 0 to 1 over the first 160 ms and exit falls from 1 to 0 over the last
        // 160 ms; at age 80 with duration 5000, enter is 0.5 and exit is 1.
        float enter = Math.min(1f, age / 160f);
        float exit = (float) Math.max(0, Math.min(1, (duration - age) / 160));
        // Once enter reaches 1 the previous text is dropped, so later frames draw only the current
        // lines.
        if (previousHeading != null && enter < 1f) {
            // The old text fades out as the new fades in: at enter 0.5 and exit 1, both alphas
            // round to 128.
            int alpha = Math.round(255 * (1 - enter) * exit) << 24;
            FadingText.draw(graphics, font, shorten(previousHeading.getString(), textWidth), 30, 6,
                    alpha | (previousCompleted ? colors.complete() : colors.heading()), false);
            FadingText.draw(graphics, font, shorten(previousTitle.getString(), textWidth), 30, 18,
                    alpha | colors.text(), false);
        } else previousHeading = previousTitle = null;
        int alpha = Math.round(255 * enter * exit) << 24;
        FadingText.draw(graphics, font, shorten(heading.getString(), textWidth), 30, 6,
                alpha | (completed ? colors.complete() : colors.heading()), false);
        FadingText.draw(graphics, font, shorten(questTitle.getString(), textWidth), 30, 18,
                alpha | colors.text(), false);
    }

    @Override
    public int m_7828_() {
        return 160;
    }

    /**
     * Raising the counter means every toast made earlier no longer matches generation, so each one
     * hides on its next render and is never reused.
     */
    public static void reset() {
        generation++;
    }

    @Override
    public int m_94899_() {
        return 32;
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it cuts the text to width minus the width
     * of the ellipsis and appends "…", so the result stays within width.
     */
    private String shorten(String text, int width) {
        var font = Minecraft.m_91087_().f_91062_;
        return font.m_92895_(text) <= width ? text : font.m_92834_(text, width - font.m_92895_("…")) + "…";
    }
}
