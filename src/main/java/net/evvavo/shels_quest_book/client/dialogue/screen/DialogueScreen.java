/*
 * Displays a server-driven dialogue as a bottom panel with wrapped message text, a logs button and
 * right-aligned choice buttons, and reports reading progress and choices back to the server.
 * Packets arrive through receive, which either opens a new screen or updates the current one when
 * the session matches and the revision is newer. The static dismissedSession stops a session the
 * player ended from reopening. Clicks and keys first scroll the text page by page, then move to
 * the next message; on the last fully read message the choices fade in one by one once the
 * server's readAck covers every reported message. Closing plays a fade-out before the following
 * screen is shown, and a shop can suspend the screen without ending the session.
 */
package net.evvavo.shels_quest_book.client.dialogue.screen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.client.dialogue.animation.DialogueAnimation;
import net.evvavo.shels_quest_book.client.dialogue.history.DialogueLog;
import net.evvavo.shels_quest_book.client.dialogue.history.DialogueLogsOverlay;
import net.evvavo.shels_quest_book.client.render.FadingText;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SDialogueChoicePacket;
import net.evvavo.shels_quest_book.network.client.C2SDialogueReadPacket;
import net.evvavo.shels_quest_book.network.server.S2CDialoguePacket;

public class DialogueScreen extends Screen {

    private static final int LINE_HEIGHT = 12;
    private static final int MAX_TEXT_WIDTH = 360;
    private static final int PANEL_HEIGHT = 92;
    private static final int OPTION_LINE_HEIGHT = 10;
    private static final int OPTION_PADDING = 6;
    private static final float OPTION_FONT_SCALE = 0.9F;
    /**
     * Shared by all instances: set whenever a screen ends its session, checked by receive to drop
     * later non-closing packets for that session, and cleared only by reset.
     */
    private static UUID dismissedSession;

    /**
     * Replaced in place by receive when a newer revision of the same session arrives.
     */
    private S2CDialoguePacket dialogue;
    private List<FormattedCharSequence> lines = List.of();
    private final List<ChoiceButton> choiceButtons = new ArrayList<>();
    private int margin;
    private int panelTop;
    private int textTop;
    private int visibleLines;
    private final ScrollPanel textPanel = new ScrollPanel();
    private final DialogueLog log = new DialogueLog();
    private final DialogueLogsOverlay logs = new DialogueLogsOverlay(log);
    private Button logsButton;
    private int messageIndex;
    /**
     * Message indexes already logged and sent as read, so each message is reported once; cleared
     * when a new packet does not preserve the reading position.
     */
    private final Set<Integer> reportedMessages = new HashSet<>();
    /**
     * Set by reportRead and recomputed by receive; while true, choices stay inactive and advancing
     * past the last message stops.
     */
    private boolean readPending;
    /**
     * -1 means the choices have not started appearing; otherwise the nanoTime their staggered
     * fade-in is measured from.
     */
    private long choicesShownAt = -1;
    private long renderTimeNanos;
    /**
     * Dialogue opacity from the latest render, read by the button draw overrides so they fade
     * together with the panel.
     */
    private float renderOpacity;
    private final DialogueAnimation transition = new DialogueAnimation(System.nanoTime());
    /**
     * True after a choice or end request is sent, until receive applies a newer packet or the
     * screen resumes from a shop.
     */
    private boolean waiting;
    /**
     * Marks the session as ended on this side, so m_7861_ does not send a second end request.
     */
    private boolean finished;
    private boolean closing;
    private Screen nextScreen;
    private boolean shopSuspended;

    /**
     * Returns null without changes when no dialogue screen is current. If the session differs, is
     * null, or the screen is already closing, the current dialogue is marked finished and
     * dismissed instead; otherwise the screen is flagged so m_7861_ leaves its state and log
     * intact.
     */
    public static DialogueScreen suspendForShop(UUID session) {
        var minecraft = Minecraft.m_91087_();
        if (!(minecraft.f_91080_ instanceof DialogueScreen screen)) {
            return null;
        }
        if (session == null || !screen.dialogue.sessionId().equals(session) || screen.closing) {
            screen.finished = true;
            dismissedSession = screen.dialogue.sessionId();
            return null;
        }
        screen.shopSuspended = true;
        return screen;
    }

    /**
     * Clearing waiting lets the player pick again after the shop, and the same instance is handed
     * back to m_91152_ with its log and position kept.
     */
    public void resumeFromShop() {
        shopSuspended = false;
        waiting = false;
        Minecraft.m_91087_().m_91152_(this);
    }

    /**
     * Marking the session finished and dismissed means a later m_7861_ sends nothing and further
     * packets for it are ignored.
     */
    public void discardFromShop() {
        shopSuspended = false;
        finished = true;
        dismissedSession = dialogue.sessionId();
    }

    public DialogueScreen(S2CDialoguePacket dialogue) {
        super(Component.m_237115_("screen.shels_quest_book.dialogue"));
        this.dialogue = dialogue;
    }

    /**
     * With a dialogue showing, the next screen is stored and the fade-out starts with an end
     * request; finishClose shows it once the transition ends. Otherwise it is passed to m_91152_
     * at once.
     */
    public static void openAfterClose(Screen next) {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof DialogueScreen screen) {
            screen.nextScreen = next;
            screen.beginClose(true);
        } else {
            minecraft.m_91152_(next);
        }
    }

    /**
     * The stored next screen is used only while the player exists and m_6084_ is true; otherwise
     * null is passed.
     */
    private void finishClose() {
        f_96541_.m_91152_(f_96541_.f_91074_ != null && f_96541_.f_91074_.m_6084_()
                ? nextScreen : null);
    }

    public Screen followingScreen() {
        return nextScreen;
    }

    /**
     * Unlike beginClose this skips the fade and sends nothing; finished is set before m_91152_ so
     * a following m_7861_ sends no end request.
     */
    public static void reset() {
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91080_ instanceof DialogueScreen screen) {
            screen.finished = true;
            minecraft.m_91152_(screen.nextScreen);
        }
        dismissedSession = null;
    }

    /**
     * A closed packet only starts the fade-out for the matching session and never notifies the
     * server back. Open packets are ignored without a living player or for a dismissed session.
     */
    public static void receive(S2CDialoguePacket packet) {
        var minecraft = Minecraft.m_91087_();
        if (packet.closed()) {
            if (minecraft.f_91080_ instanceof DialogueScreen screen
                    && screen.dialogue.sessionId().equals(packet.sessionId())) {
                screen.beginClose(false);
            }
            return;
        }
        if (minecraft.f_91074_ == null || !minecraft.f_91074_.m_6084_()
                || packet.sessionId().equals(dismissedSession)) return;
        if (minecraft.f_91080_ instanceof DialogueScreen screen
                && screen.dialogue.sessionId().equals(packet.sessionId())) {
            // Stale or repeated revisions are dropped: with revision 5 showing, a packet with
            // revision 5 is ignored and one with 6 is applied.
            if (screen.closing || packet.revision() <= screen.dialogue.revision()) return;
            boolean preserve = packet.preservesReading(screen.dialogue);
            var shownAt = screen.choicesShownAt;
            screen.dialogue = packet;
            // When reading is not preserved, the player restarts at the first message scrolled to
            // the top and every message counts as unread again.
            if (!preserve) {
                screen.messageIndex = 0;
                screen.textPanel.motion().jumpTo(0);
                screen.reportedMessages.clear();
            }
            // Example: reported {0, 1, 2} with readAck 1 keeps readPending true because 2 is
            // greater; readAck 2 clears it.
            screen.readPending = screen.reportedMessages.stream().anyMatch(index -> index > packet.readAck());
            screen.waiting = false;
            screen.m_232761_();
            // The layout resets choicesShownAt to -1, so the saved time is restored to keep
            // already shown choices from animating in again.
            if (preserve) {
                screen.choicesShownAt = shownAt;
            }
        } else {
            minecraft.m_91152_(new DialogueScreen(packet));
        }
    }

    @Override
    protected void m_7856_() {
        // Margin is a sixteenth of the width clamped to 12..48: width 480 gives 30, width 1000
        // gives 48.
        margin = Math.max(12, Math.min(48, f_96543_ / 16));
        // Example: width 480, margin 30 gives min(360, min(420, 320)) = 320 pixels of wrapped
        // text.
        var textWidth = Math.max(1, Math.min(MAX_TEXT_WIDTH, Math.min(f_96543_ - margin * 2, f_96543_ * 2 / 3)));
        lines = f_96547_.m_92923_(dialogue.messages().get(messageIndex), textWidth);
        var panelHeight = Math.min(f_96544_, PANEL_HEIGHT);
        panelTop = f_96544_ - panelHeight;
        // The 34 pixels above the text hold the speaker name at +9 and the separator at +23 drawn
        // in render.
        textTop = panelTop + 34;
        // Example: height 240 gives panelTop 148, textTop 182 and (240 - 16 - 182) / 12 = 3
        // visible lines; at least one is kept.
        visibleLines = Math.max(1, (f_96544_ - 16 - textTop) / LINE_HEIGHT);
        // The viewport shows visibleLines rows while the content height covers every wrapped line,
        // which sets how far the text can scroll.
        textPanel.layout(new UiRect(0, textTop, f_96543_, visibleLines * LINE_HEIGHT), lines.size() * LINE_HEIGHT);
        // Buttons are rebuilt hidden below, so their fade-in timing restarts too.
        choicesShownAt = -1;
        choiceButtons.clear();
        var logsWidth = Math.max(24, f_96547_.m_92852_(DialogueLogsOverlay.label("button")) + 6);
        logsButton = m_142416_(new Button(6, 6, logsWidth, 28,
                DialogueLogsOverlay.label("title"), button -> {
                    // Reporting first puts the current message into the log before the overlay
                    // opens over it.
                    reportRead();
                    m_7522_(null);
                    logs.open(f_96543_, f_96544_, f_96541_.m_91268_().m_85449_(), f_96547_);
                }, Button.f_252438_) {
            @Override
            protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
                var color = fadeColor(0xFFFFFFFF, renderOpacity);
                GuiIcons.LOGS.draw(graphics,
                        m_252754_() + (f_93618_ - GuiIcons.LOGS.width()) / 2, m_252907_() + 2, color);
                FadingText.centered(graphics, f_96547_, DialogueLogsOverlay.label("button"),
                        m_252754_() + f_93618_ / 2, m_252907_() + 17, color);
            }
        });
        // A quarter of the width clamped to 132..200, but never wider than the space inside the
        // margins: width 480 gives 132.
        var optionWidth = Math.min(f_96543_ - margin * 2, Math.min(200, Math.max(132, f_96543_ / 4)));
        var labels = wrapChoices(optionWidth);
        // Height if every choice took one line, with 3-pixel gaps: three choices need 3 * 19 - 3 =
        // 54.
        var minimumChoicesHeight = labels.size() * (OPTION_LINE_HEIGHT + OPTION_PADDING + 3) - 3;
        // Top margin is height / 5 (at least 16), lowered so the one-line layout fits above the
        // panel, never under 4. Height 240, panelTop 148, three choices: min(48, 90) = 48.
        var optionTopMargin = Math.max(4, Math.min(Math.max(16, f_96544_ / 5), panelTop - 4 - minimumChoicesHeight));
        var availableHeight = Math.max(0, panelTop - 4 - optionTopMargin);
        // Counts second lines that still fit. Continuing the example: available 148 - 4 - 48 = 96,
        // then (96 - 6 - 18) / 10 - 3 = 4 extra lines.
        var extraLines = Math.max(0, (availableHeight - (labels.size() - 1) * 3 - labels.size() * OPTION_PADDING)
                / OPTION_LINE_HEIGHT - labels.size());
        var shortened = new ArrayList<Boolean>();
        for (var index = 0; index < labels.size(); index++) {
            var label = labels.get(index);
            // Extra lines go to wrapped choices in order until they run out, and no choice gets
            // more than two lines.
            var maximumLines = label.size() > 1 && extraLines > 0 ? 2 : 1;
            if (maximumLines == 2) {
                extraLines--;
            }
            var truncated = label.size() > maximumLines;
            shortened.add(truncated);
            if (truncated) {
                var limited = new ArrayList<>(label.subList(0, maximumLines));
                var text = new StringBuilder();
                // The visitor ignores the style argument, so the shortened last line is rebuilt as
                // plain text with Style.f_131099_ and an ellipsis appended within the wrap width.
                limited.get(maximumLines - 1).m_13731_((position, style, codepoint) -> {
                    text.appendCodePoint(codepoint);
                    return true;
                });
                var fitted = f_96547_.m_92834_(text.toString(),
                        choiceTextWidth(optionWidth) - f_96547_.m_92895_("…")) + "…";
                limited.set(maximumLines - 1, FormattedCharSequence.m_13714_(fitted, Style.f_131099_));
                labels.set(index, limited);
            }
        }
        var totalHeight = choiceHeight(labels);
        // Choices are stacked to end 4 pixels above the panel, but never start above
        // optionTopMargin.
        var y = Math.max(optionTopMargin, panelTop - 4 - totalHeight);
        for (var index = 0; index < dialogue.choices().size(); index++) {
            var choiceIndex = index;
            var buttonHeight = labels.get(index).size() * OPTION_LINE_HEIGHT + OPTION_PADDING;
            var button = new ChoiceButton(f_96543_ - margin - optionWidth, y,
                    optionWidth, buttonHeight, dialogue.choices().get(index), labels.get(index), choiceIndex, ignored -> choose(choiceIndex));
            // Truncated choices show their full text as a tooltip.
            if (shortened.get(index)) {
                button.m_257544_(Tooltip.m_257550_(dialogue.choices().get(index)));
            }
            // Buttons start hidden and inactive; updateChoices reveals them once the last message
            // is read.
            button.f_93624_ = false;
            button.f_93623_ = false;
            choiceButtons.add(m_142416_(button));
            y += buttonHeight + 3;
        }
    }

    /**
     * A non-breaking space after the number keeps the choice number on the same line as the first
     * word.
     */
    private List<List<FormattedCharSequence>> wrapChoices(int optionWidth) {
        var labels = new ArrayList<List<FormattedCharSequence>>();
        for (var index = 0; index < dialogue.choices().size(); index++) {
            var message = Component.m_237113_((index + 1) + ".\u00a0")
                    .m_7220_(dialogue.choices().get(index));
            labels.add(f_96547_.m_92923_(message, choiceTextWidth(optionWidth)));
        }
        return labels;
    }

    /**
     * Counts at most two lines per label plus padding and a 3-pixel gap, minus the trailing gap: a
     * two-line and a one-line choice give 29 + 19 - 3 = 45.
     */
    private int choiceHeight(List<List<FormattedCharSequence>> labels) {
        return labels.stream().mapToInt(label -> Math.min(2, label.size()) * OPTION_LINE_HEIGHT
                + OPTION_PADDING + 3).sum() - 3;
    }

    /**
     * Labels are drawn scaled by 0.9 after an 8-pixel inset, so the wrap width is the inner width
     * divided by the scale: 132 gives 116 / 0.9 = 128.
     */
    private int choiceTextWidth(int optionWidth) {
        return Math.max(1, (int) ((optionWidth - 16) / OPTION_FONT_SCALE));
    }

    /**
     * With an empty message list this is also true.
     */
    private boolean lastMessage() {
        return messageIndex >= dialogue.messages().size() - 1;
    }

    /**
     * A 0.1-pixel tolerance counts the panel as read at its bottom, but only after scrolling has
     * stopped.
     */
    private boolean textRead() {
        return textPanel.motion().value() >= textPanel.motion().maximum() - 0.1 && !textPanel.motion().moving();
    }

    /**
     * Inputs are ignored while a request is pending, the text is still scrolling or the transition
     * blocks interaction.
     */
    private void advanceMessage() {
        if (waiting || textPanel.motion().moving() || !transition.interactive(System.nanoTime())) return;
        reportRead();
        // On the last message the choice or end request waits until the server acknowledges the
        // read.
        if (lastMessage() && readPending) return;
        if (!textRead()) {
            // Scrolls one page minus a line so the last visible line stays on screen: three
            // visible lines scroll 24 pixels.
            textPanel.motion().scrollBy(Math.max(1, visibleLines - 1) * LINE_HEIGHT);
        } else if (!lastMessage()) {
            messageIndex++;
            textPanel.motion().jumpTo(0);
            // m_232761_ runs after the index changes so the new message's lines are wrapped.
            m_232761_();
            m_7522_(null);
        } else if (dialogue.choices().isEmpty()) {
            waiting = true;
            // With no choices, finishing the last message sends -2 as the choice index and waits
            // for the server.
            QuestNetworkHandler.sendToServer(new C2SDialogueChoicePacket(dialogue.sessionId(), dialogue.revision(), -2));
        }
    }

    @Override
    public void m_86600_() {
        if (f_96541_ == null) return;
        // Without a player the screen is dropped at once, with no fade and no end request.
        if (f_96541_.f_91074_ == null) {
            finished = true;
            f_96541_.m_91152_(null);
            return;
        }
        if (!f_96541_.f_91074_.m_6084_()) beginClose(true);
        // While closing only the end of the fade-out is watched; choices are no longer updated.
        if (closing) {
            if (transition.finished(System.nanoTime())) finishClose();
            return;
        }
        var now = System.nanoTime();
        if (logs.isOpen()) return;
        updateChoices(now);
    }

    /**
     * Reading is reported first, so reaching the bottom of the last message immediately sets
     * readPending and keeps the choices inactive until the server acknowledges it.
     */
    private void updateChoices(long now) {
        if (!closing) reportRead();
        if (!lastMessage() || !textRead() || waiting || readPending) {
            choiceButtons.forEach(button -> button.f_93623_ = false);
            return;
        }
        if (choicesShownAt == -1) choicesShownAt = now;
        for (var index = 0; index < choiceButtons.size(); index++) {
            var button = choiceButtons.get(index);
            var progress = choiceProgress(now, index);
            button.f_93624_ = progress > 0;
            // A choice is visible once its fade starts but active only when the server enables it,
            // its fade is complete and the transition allows interaction.
            button.f_93623_ = dialogue.enabled().get(index) && progress >= 1 && transition.interactive(now);
        }
    }

    private float choiceProgress(long now, int index) {
        return choicesShownAt == -1 ? 0 : DialogueAnimation.choiceProgress(now, choicesShownAt, index, choiceButtons.size());
    }

    private void choose(int index) {
        // The checks repeat the button state because number keys call this directly; keys 1 to 6
        // map to 0..5 whatever the number of choices, so the index is bounds-checked.
        reportRead();
        if (waiting || readPending || !transition.interactive(System.nanoTime())
                || !lastMessage() || !textRead()
                || index < 0 || index >= choiceButtons.size()
                || !choiceButtons.get(index).f_93623_) return;
        waiting = true;
        choiceButtons.forEach(button -> button.f_93623_ = false);
        // The player's name is logged with the choice, or an empty component when there is no
        // player.
        log.choice(f_96541_.f_91074_ == null ? Component.m_237119_()
                : f_96541_.f_91074_.m_7755_(), dialogue.choices().get(index));
        QuestNetworkHandler.sendToServer(new C2SDialogueChoicePacket(dialogue.sessionId(), dialogue.revision(), index));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (logs.isOpen()) return logs.mouseClicked(mouseX, mouseY, button);
        if (!transition.interactive(System.nanoTime())) return true;
        // Widgets such as the choices and logs button get the click first; a left click anywhere
        // else advances.
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        if (button == 0) {
            advanceMessage();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (logs.isOpen()) return logs.mouseScrolled(mouseX, mouseY, delta);
        if (!transition.interactive(System.nanoTime())) return true;
        // Only overflowing text scrolls; scrolling back up hides the choices and resets their
        // start time so they animate again.
        if (!waiting && lines.size() > visibleLines) {
            textPanel.wheel(-delta * LINE_HEIGHT);
            if (!textRead()) {
                choicesShownAt = -1;
                choiceButtons.forEach(button -> {
                    button.f_93624_ = false;
                    button.f_93623_ = false;
                });
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (logs.isOpen()) return logs.keyPressed(keyCode);
        // Escape
        if (keyCode == 256) {
            m_7379_();
            return true;
        }
        if (!transition.interactive(System.nanoTime())) return true;
        // Number keys 1 to 6 pick the matching choice
        if (keyCode >= 49 && keyCode <= 54) {
            choose(keyCode - 49);
            return true;
        }
        // Space, Enter and keypad Enter advance the text
        if ((lastMessage() && textRead() && !dialogue.choices().isEmpty())
                || (keyCode != 32
                && keyCode != 257
                && keyCode != 335)) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        advanceMessage();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderTimeNanos = System.nanoTime();
        var logFrame = logs.frame(renderTimeNanos);
        // Text scrolling is paused while the logs overlay is open.
        if (!logs.isOpen()) textPanel.update(renderTimeNanos);
        if (transition.finished(renderTimeNanos)) {
            finishClose();
            return;
        }
        // Choices are updated per frame as well as per tick so their fade-in runs smoothly.
        if (!closing && !logs.isOpen()) updateChoices(renderTimeNanos);
        var opacity = transition.opacity(renderTimeNanos);
        if (!closing) reportRead();
        var dialogueOpacity = opacity * logFrame.dialogue();
        renderOpacity = dialogueOpacity;
        if (opacity < 0.04F) return;
        if (dialogueOpacity >= 0.02F) {
            graphics.m_280168_().m_85836_();
            // The panel slides down by up to 12 pixels as the transition opacity falls.
            graphics.m_280168_().m_252880_(0, (1 - opacity) * 12.0F, 0);
            PlayerUiMaterials.DIALOGUE_DIALOGUE_BACKGROUND.draw(graphics, 0, panelTop, f_96543_, f_96544_ - panelTop, fadeColor(0xFFFFFFFF, dialogueOpacity));
            FadingText.centered(graphics, f_96547_, dialogue.speaker(), f_96543_ / 2, panelTop + 9, fadeColor(0xFFE7C98B, dialogueOpacity));
            var separatorHalfWidth = Math.min((f_96543_ - margin * 2) / 2,
                    Math.max(60, f_96547_.m_92852_(dialogue.speaker()) / 2 + 24));
            PlayerUiMaterials.DIALOGUE_SPEAKER_SEPARATOR.draw(graphics, f_96543_ / 2 - separatorHalfWidth,
                    panelTop + 23, separatorHalfWidth * 2, 1, fadeColor(0xFFFFFFFF, dialogueOpacity));
            try (var content = textPanel.content(graphics)) {
                // Only rows inside the scrolled viewport are drawn: scroll 30 gives rows
                // floor(2.5) = 2 up to ceil(2.5) + 3 = 6, capped by the line count.
                for (var index = Math.max(0, (int) Math.floor(textPanel.motion().value() / LINE_HEIGHT));
                     index < Math.min(lines.size(), (int) Math.ceil(textPanel.motion().value() / LINE_HEIGHT) + visibleLines);
                     index++) {
                    FadingText.centered(graphics, f_96547_, lines.get(index), f_96543_ / 2, textTop + index * LINE_HEIGHT,
                            fadeColor(0xFFF2F2F2, dialogueOpacity));
                }
            }
            if (!textRead() && !waiting) renderScrollHint(graphics, dialogueOpacity);
            // While the logs overlay is open, widgets get an off-screen cursor so nothing shows as hovered
            for (var button : choiceButtons) {
                button.m_88315_(graphics,
                        logs.isOpen() ? -10_000 : mouseX,
                        logs.isOpen() ? -10_000 : mouseY,
                        partialTick);
            }
            graphics.m_280262_();
            graphics.m_280168_().m_85849_();
            // Drawn after the slide translation is popped, so the logs button does not move with
            // the panel.
            logsButton.m_88315_(graphics, logs.isOpen() ? -10_000 : mouseX,
                    logs.isOpen() ? -10_000 : mouseY, partialTick);
        }
        logs.render(graphics, f_96547_, f_96543_, f_96544_,
                f_96541_.m_91268_().m_85449_(), mouseX, mouseY, renderTimeNanos, logFrame);
    }

    private void renderScrollHint(GuiGraphics graphics, float opacity) {
        // The hint bobs with a 0.9-second period: halfway through, travel is 1.5 * (1 - cos(pi)) =
        // 3 pixels.
        var phase = (renderTimeNanos % 900_000_000L) / 900_000_000D;
        var travel = 1.5D * (1 - Math.cos(phase * Math.PI * 2));
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85837_(f_96543_ / 2D, f_96544_ - 13 + travel, 0);
        var color = fadeColor(0xFFE7C98B, opacity);
        GuiIcons.SCROLL_DOWN.draw(graphics, -5, 0, color);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Each message index is reported at most once: it is logged, choices are deactivated and the
     * read is sent with the page revision.
     */
    private void reportRead() {
        if (!closing && !waiting && !logs.isOpen() && transition.interactive(System.nanoTime())
                && textRead() && reportedMessages.add(messageIndex)) {
            log.message(dialogue.pageRevision(),
                    dialogue.nodeId(),
                    messageIndex,
                    dialogue.speaker(),
                    dialogue.messages().get(messageIndex));
            readPending = true;
            choiceButtons.forEach(button -> button.f_93623_ = false);
            QuestNetworkHandler.sendToServer(new C2SDialogueReadPacket(
                    dialogue.sessionId(), dialogue.pageRevision(), messageIndex));
        }
    }

    /**
     * Only the alpha byte is scaled: 0xFF at opacity 0.5 gives round(127.5) = 128, so 0x80 with
     * the colour unchanged.
     */
    private static int fadeColor(int color, float opacity) {
        return Math.round((color >>> 24) * opacity) << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Repeated calls do nothing. The session is marked finished and dismissed so m_7861_ sends
     * nothing more and later packets are ignored; the -1 end request goes out only when asked and
     * m_91403_ is non-null.
     */
    private void beginClose(boolean notifyServer) {
        if (closing) return;
        logs.hide();
        transition.close(System.nanoTime());
        closing = true;
        finished = true;
        dismissedSession = dialogue.sessionId();
        choiceButtons.forEach(button -> button.f_93623_ = false);
        if (notifyServer && f_96541_ != null && f_96541_.m_91403_() != null) {
            QuestNetworkHandler.sendToServer(new C2SDialogueChoicePacket(dialogue.sessionId(),
                    dialogue.revision(), -1));
        }
    }

    @Override
    public void m_7379_() {
        // Escape first closes the logs overlay, and only a second press closes the dialogue.
        if (logs.isOpen()) {
            logs.close();
        } else {
            beginClose(true);
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7861_() {
        // A suspended screen keeps its log and sends nothing, since resumeFromShop may bring it
        // back.
        if (shopSuspended) return;
        logs.hide();
        log.clear();
        // The log is cleared on every non-suspended removal, but the -1 end request goes out only
        // if nothing else has ended the session.
        if (finished) return;
        finished = true;
        dismissedSession = dialogue.sessionId();
        if (f_96541_ != null && f_96541_.m_91403_() != null) {
            QuestNetworkHandler.sendToServer(new C2SDialogueChoicePacket(dialogue.sessionId(),
                    dialogue.revision(), -1));
        }
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        // Drags and releases go to the logs overlay while it is open.
        if (logs.isOpen()) return logs.mouseDragged(x, y, button);
        return super.m_7979_(x, y, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        if (logs.isOpen()) return logs.mouseReleased(button);
        return super.m_6348_(x, y, button);
    }

    /**
     * Draws its own pre-wrapped label, fading and sliding in according to choiceProgress for its
     * index.
     */
    private class ChoiceButton extends Button {

        private final List<FormattedCharSequence> labelLines;
        private final int index;

        private ChoiceButton(int x, int y, int width, int height, Component message,
                             List<FormattedCharSequence> labelLines, int index, Button.OnPress onPress) {
            super(x, y, width, height, message, onPress, Button.f_252438_);
            this.labelLines = labelLines;
            this.index = index;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            var progress = choiceProgress(renderTimeNanos, index);
            var opacity = (int) (progress * renderOpacity * 255);
            // Combines the choice's fade with the dialogue opacity; nearly transparent buttons are
            // skipped.
            if (opacity < 8) return;
            // Slides in from 28 pixels to the right as progress reaches 1.
            var offset = (1 - progress) * 28;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(offset, 0, 0);
            // Inactive buttons never show the hover look.
            var highlighted = f_93623_ && m_198029_();
            var background = highlighted
                    ? PlayerUiMaterials.DIALOGUE_CHOICE_BACKGROUND_HOVER
                    : PlayerUiMaterials.DIALOGUE_CHOICE_BACKGROUND_NORMAL;
            background.draw(graphics, m_252754_(), m_252907_(), f_93618_, f_93619_, (opacity << 24) | 0x00FFFFFF);
            var accent = (opacity << 24) | (highlighted ? 0x00E7C98B : 0x00707070);
            PlayerUiMaterials.DIALOGUE_CHOICE_ACCENT_GRAY.draw(graphics, m_252754_(), m_252907_(), 2, f_93619_, accent);
            // Hover gold, normal light grey, and dark grey while disabled, waiting for the server
            // or closing.
            var color = (opacity << 24) | (highlighted
                    ? 0x00FFE4AD
                            : dialogue.enabled().get(index) && !waiting && !closing
                            ? 0x00E8E8E8
                            : 0x00888888);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(m_252754_() + 8, m_252907_() + 4, 0);
            graphics.m_280168_().m_85841_(OPTION_FONT_SCALE, OPTION_FONT_SCALE, 1F);
            for (var line = 0; line < labelLines.size(); line++) {
                FadingText.draw(graphics, f_96547_, labelLines.get(line), 0,
                        Math.round(line * OPTION_LINE_HEIGHT / OPTION_FONT_SCALE), color, true);
            }
            graphics.m_280168_().m_85849_();
            graphics.m_280168_().m_85849_();
        }
    }
}
