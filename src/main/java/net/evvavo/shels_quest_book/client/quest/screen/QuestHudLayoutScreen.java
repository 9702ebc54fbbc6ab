/*
 * Lets the player move and rescale three HUD elements (quest tracking, rewards and the
 * encyclopedia notice) over live previews, then either save all three to the client config or
 * return to the parent settings screen. Each element keeps its own draft position, and the element
 * being edited is mirrored in the working field position. storeDraft copies that working value
 * back before anything reads the drafts. Clicks on a preview select it and start a drag, dragging
 * converts the pointer into a new position, and the wheel changes scale. The bottom control panel
 * is drawn in a scaled space, so mouse coordinates go through controlsViewport before reaching its
 * widgets.
 */
package net.evvavo.shels_quest_book.client.quest.screen;

import java.util.List;
import java.util.Locale;

import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.client.encyclopedia.EncyclopediaNoticeHud;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHud;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHudLayout;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHudPosition;
import net.evvavo.shels_quest_book.client.quest.layout.QuestAdminLayout;
import net.evvavo.shels_quest_book.client.quest.reward.RewardHud;
import net.evvavo.shels_quest_book.client.quest.widget.FlatEditBox;
import net.evvavo.shels_quest_book.client.render.EditorSounds;
import net.evvavo.shels_quest_book.client.render.FadingText;
import net.evvavo.shels_quest_book.client.render.HintTransition;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.render.UiSkins;
import net.evvavo.shels_quest_book.client.ui.widget.PointerCapture;
import net.evvavo.shels_quest_book.client.ui.widget.StyledButton;
import net.evvavo.shels_quest_book.client.ui.widget.ValueSlider;
import net.evvavo.shels_quest_book.config.client.ClientConfig;
import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;

public class QuestHudLayoutScreen extends Screen {
    private final QuestSettingsScreen parent;
    /**
     * Drafts start from the saved config when the screen is constructed and reach the config again
     * only through the Save button.
     */
    private QuestHudPosition trackingPosition = ClientConfig.hudPosition();
    private QuestHudPosition rewardPosition = ClientConfig.rewardPosition();
    private QuestHudPosition encyclopediaPosition = ClientConfig.encyclopediaPosition();
    /**
     * Working copy of the selected element's position; it starts as the tracking draft because
     * target starts as TRACKING.
     */
    private QuestHudPosition position = trackingPosition;

    private enum Target { TRACKING, REWARDS, ENCYCLOPEDIA }
    private Target target = Target.TRACKING;
    private FlatEditBox offsetX;
    private FlatEditBox offsetY;
    private ScaleSlider slider;
    private Button horizontal;
    private Button vertical;
    private int panelX;
    private int panelY;
    private int panelWidth;
    private QuestAdminLayout controlsViewport;
    private int controlsWidth;
    private int controlsHeight;
    private boolean dragging;
    /**
     * Set while syncFields writes into the edit boxes, so their listeners do not turn those writes
     * back into position changes.
     */
    private boolean updatingFields;
    /**
     * Offset from the preview's top-left corner to the pointer at drag start, so a dragged element
     * keeps its grab point instead of jumping to the pointer.
     */
    private double grabX;
    private double grabY;
    /**
     * Size seen at the last init or tick, compared in the tick method to detect a resize.
     */
    private int previousWidth;
    private int previousHeight;
    /**
     * Previews are animated with the milliseconds elapsed since this value.
     */
    private final long opened = System.nanoTime();
    private final HintTransition<Component> selectionHint = new HintTransition<>();
    /**
     * Time of the last init in milliseconds, used to fade in the help text.
     */
    private long initializedAt;

    QuestHudLayoutScreen(QuestSettingsScreen parent) {
        super(label("title"));
        this.parent = parent;
    }

    /**
     * Progress updates are forwarded to the parent settings screen while this screen is shown.
     */
    void update(List<S2CQuestProgressPacket.Entry> entries) {
        parent.update(entries);
    }

    private static Component label(String key, Object... args) {
        return Component.m_237110_("quest.shels_quest_book.hud.layout." + key, args);
    }

    @Override
    protected void m_7856_() {
        dragging = false;
        initializedAt = Util.m_137550_();
        selectionHint.reset();
        controlsViewport = QuestAdminLayout.of(f_96543_, f_96544_);
        controlsWidth = (int) Math.round(f_96543_ / controlsViewport.scale());
        controlsHeight = (int) Math.round(f_96544_ / controlsViewport.scale());
        // Layout is computed in control space, which is the screen size divided by the viewport
        // scale. Example: controlsWidth 300 gives panelWidth 284, panelX 8 and cell (284-26-15)/4
        // = 60.
        panelWidth = Math.min(420, controlsWidth - 16);
        panelX = (controlsWidth - panelWidth) / 2;
        panelY = controlsHeight - 66;
        int gap = 5;
        int cell = (panelWidth - 26 - gap * 3) / 4;
        // Each click advances to the next horizontal alignment, wrapping after the last, and sets
        // the X offset to 0 while keeping the Y offset.
        horizontal = m_142416_(button(panelX + 13, panelY + 17, cell, Component.m_237119_(), () -> {
            QuestHudPosition.Horizontal[] values = QuestHudPosition.Horizontal.values();
            position = position.withAlignment(values[(position.horizontal().ordinal() + 1) % values.length], position.vertical())
                    .withOffsets(0, position.offsetY());
            syncFields();
        }));
        // Same cycling for vertical alignment; the Y offset is set to 0 and the X offset is kept.
        vertical = m_142416_(button(panelX + 13 + cell + gap, panelY + 17, cell, Component.m_237119_(), () -> {
            QuestHudPosition.Vertical[] values = QuestHudPosition.Vertical.values();
            position = position.withAlignment(position.horizontal(), values[(position.vertical().ordinal() + 1) % values.length])
                    .withOffsets(position.offsetX(), 0);
            syncFields();
        }));
        offsetX = offsetBox(panelX + 13 + (cell + gap) * 2, panelY + 17, cell, true);
        offsetY = offsetBox(panelX + 13 + (cell + gap) * 3, panelY + 17, cell, false);
        int controlsY = panelY + 39;
        // Action buttons are one seventh of the inner width but never narrower than 38, and the
        // slider takes what remains after three buttons and gaps. Example: panelWidth 284 gives
        // 258/7 = 36, raised to 38, and a slider of 258-3*43 = 129.
        int actionWidth = Math.max(38, (panelWidth - 26) / 7);
        int sliderWidth = panelWidth - 26 - (actionWidth + gap) * 3;
        slider = m_142416_(new ScaleSlider(panelX + 13, controlsY, sliderWidth));
        int actionsX = panelX + 13 + sliderWidth + gap;
        // Reset replaces only the selected element's working position with that element's default;
        // the other drafts stay as they are.
        m_142416_(button(actionsX, controlsY, actionWidth, label("reset"), () -> {
            position = switch (target) {
                case TRACKING -> QuestHudPosition.DEFAULT;
                case REWARDS -> RewardHud.DEFAULT;
                case ENCYCLOPEDIA -> EncyclopediaNoticeHud.DEFAULT;
            };
            syncFields();
        }));
        m_142416_(button(actionsX + actionWidth + gap, controlsY, actionWidth, label("cancel"), this::m_7379_));
        // Save first re-derives the working position from its preview's current corner through
        // moved, then stores it and writes all three drafts before returning to the parent.
        m_142416_(button(actionsX + (actionWidth + gap) * 2, controlsY, actionWidth, label("save"), () -> {
            QuestHudLayout layout = preview();
            position = moved(layout.x(), layout.y());
            storeDraft();
            ClientConfig.saveHudPosition(trackingPosition);
            ClientConfig.saveRewardPosition(rewardPosition);
            ClientConfig.saveEncyclopediaPosition(encyclopediaPosition);
            m_7379_();
        }));
        // Recording the size here keeps the tick method from re-syncing straight after init.
        previousWidth = f_96543_;
        previousHeight = f_96544_;
        syncFields();
    }

    private Button button(int x, int y, int w, Component title, Runnable action) {
        return new StyledButton(x, y, w, 20, title,
                ignored -> action.run(), (graphics, button) -> {
                    (button.m_198029_() ? PlayerUiMaterials.SETTINGS_HUD_BUTTON_HOVER
                            : !button.f_93623_ ? PlayerUiMaterials.SETTINGS_HUD_BUTTON_DISABLED
                            : PlayerUiMaterials.SETTINGS_HUD_BUTTON_NORMAL)
                            .frame(graphics, button.m_252754_(), button.m_252907_(),
                                    button.m_5711_(), button.m_93694_());
                    return 0xFFF1E7D1;
                }).shadow().textOffsetY(0.5);
    }

    /**
     * The filter accepts an optional leading minus followed by digits, including the partial
     * inputs "" and "-". The listener ignores those partial inputs and any change made during
     * syncFields, so the previous offset stays until a full number is typed.
     */
    private FlatEditBox offsetBox(int x, int y, int w, boolean horizontalAxis) {
        FlatEditBox input = new FlatEditBox(this.f_96547_, x, y, w, 20, label(horizontalAxis ? "offset_x" : "offset_y"));
        input.m_94199_(6);
        input.m_94153_(value -> value.matches("-?\\d*"));
        input.m_94151_(value -> {
            if (updatingFields || value.isEmpty() || value.equals("-")) return;
            try {
                // If parseInt rejects text that the filter accepted, the catch below leaves the
                // position unchanged.
                double offset = Integer.parseInt(value);
                position = horizontalAxis
                        ? position.withOffsets(offset, position.offsetY())
                        : position.withOffsets(position.offsetX(), offset);
            } catch (NumberFormatException ignored) {
            }
        });
        return m_142416_(input);
    }

    /**
     * Labels show the alignment constant names in lower case, and offsets are rounded to whole
     * numbers. The finally block clears the guard even if a widget update throws.
     */
    private void syncFields() {
        updatingFields = true;
        try {
            horizontal.m_93666_(label("horizontal",
                    label("align_" + position.horizontal().name().toLowerCase(Locale.ROOT))));
            vertical.m_93666_(label("vertical",
                    label("align_" + position.vertical().name().toLowerCase(Locale.ROOT))));
            offsetX.m_94144_(String.valueOf(Math.round(position.offsetX())));
            offsetY.m_94144_(String.valueOf(Math.round(position.offsetY())));
            slider.sync();
        } finally {
            updatingFields = false;
        }
    }

    /**
     * Writes the working position into the selected element's draft; render, selectAt,
     * selectTarget and Save call it before they read the drafts.
     */
    private void storeDraft() {
        switch (target) {
            case TRACKING -> trackingPosition = position;
            case REWARDS -> rewardPosition = position;
            case ENCYCLOPEDIA -> encyclopediaPosition = position;
        }
    }

    /**
     * Saves the current edit, loads the next element's draft as the working position, cancels any
     * drag and refreshes the controls.
     */
    private void selectTarget(Target next) {
        storeDraft();
        target = next;
        position = switch (target) {
            case TRACKING -> trackingPosition;
            case REWARDS -> rewardPosition;
            case ENCYCLOPEDIA -> encyclopediaPosition;
        };
        dragging = false;
        syncFields();
    }

    /**
     * Turns a desired top-left corner into a position for the selected element; tracking uses the
     * position's own method with the current preview layout, and the other two use static helpers.
     */
    private QuestHudPosition moved(double x, double y) {
        return switch (target) {
            case TRACKING -> position.movedTo(x, y, preview(), f_96543_, f_96544_);
            case REWARDS -> RewardHud.movedTo(position, x, y, f_96543_, f_96544_);
            case ENCYCLOPEDIA -> EncyclopediaNoticeHud.movedTo(position, x, y, f_96543_, f_96544_);
        };
    }

    private QuestHudLayout preview() {
        return switch (target) {
            case TRACKING -> QuestHud.previewLayout(f_96543_, f_96544_, position);
            case REWARDS -> RewardHud.previewLayout(f_96543_, f_96544_, position);
            case ENCYCLOPEDIA -> EncyclopediaNoticeHud.previewLayout(f_96543_, f_96544_, position);
        };
    }

    /**
     * All four edges are inclusive, so a point exactly on the right or bottom edge counts as
     * inside.
     */
    private static boolean inside(QuestHudLayout layout, double x, double y) {
        return x >= layout.x() && x <= layout.x() + layout.screenWidth()
                && y >= layout.y() && y <= layout.y() + layout.screenHeight();
    }

    private boolean overPreview(double x, double y) {
        return inside(preview(), x, y);
    }

    // Converts a screen coordinate into the scaled space of the control panel.
    private double controlCoordinate(double value) {
        return controlsViewport.toLocal(value);
    }

    /**
     * The panel has no lower bound here because it runs to the bottom of the screen; anything at
     * or below its top and within its width counts.
     */
    private boolean overControls(double x, double y) {
        x = controlCoordinate(x);
        y = controlCoordinate(y);
        return y >= panelY && x >= panelX && x < panelX + panelWidth;
    }

    /**
     * Hit-tests in the order encyclopedia, rewards, tracking, so where previews overlap the
     * earlier one wins. It returns true even when the hit element is already selected, and
     * storeDraft runs first so the selected element is tested at its edited position.
     */
    private boolean selectAt(double x, double y) {
        storeDraft();
        if (inside(EncyclopediaNoticeHud.previewLayout(f_96543_, f_96544_, encyclopediaPosition), x, y)) {
            if (target != Target.ENCYCLOPEDIA) selectTarget(Target.ENCYCLOPEDIA);
            return true;
        }
        if (inside(RewardHud.previewLayout(f_96543_, f_96544_, rewardPosition), x, y)) {
            if (target != Target.REWARDS) selectTarget(Target.REWARDS);
            return true;
        }
        if (inside(QuestHud.previewLayout(f_96543_, f_96544_, trackingPosition), x, y)) {
            if (target != Target.TRACKING) selectTarget(Target.TRACKING);
            return true;
        }
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mx, int my, float dt) {
        // Previews are drawn in screen space from the drafts, so storeDraft must run first for the
        // edited element to show its working position.
        PlayerUiMaterials.COMMON_SOLID_GRAY.draw(graphics, 0, 0, f_96543_, f_96544_, 0x40000000);
        long time = (System.nanoTime() - opened) / 1_000_000L;
        storeDraft();
        QuestHud.renderPreview(graphics, f_96543_, f_96544_, trackingPosition, time);
        RewardHud.renderPreview(graphics, f_96543_, f_96544_, rewardPosition);
        EncyclopediaNoticeHud.renderPreview(graphics, f_96543_, f_96544_, encyclopediaPosition, time);
        UiSkins.previewQuest(
                null,
                () -> renderControls(graphics, mx, my, dt));
    }

    /**
     * The selection outline is drawn in screen coordinates before the pose is scaled; everything
     * drawn after the push is in control space, and the widgets get converted mouse coordinates so
     * hover matches what is drawn.
     */
    private void renderControls(GuiGraphics graphics, int mx, int my, float dt) {
        QuestHudLayout layout = preview();
        (dragging || overPreview(mx, my)
                ? PlayerUiMaterials.SETTINGS_HUD_SELECTION_HOVER
                : PlayerUiMaterials.SETTINGS_HUD_SELECTION_NORMAL)
                .outline(graphics, layout.x(), layout.y(), layout.screenWidth(), layout.screenHeight());
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_((float) controlsViewport.scale(), (float) controlsViewport.scale(), 1f);
        graphics.m_280614_(this.f_96547_, this.f_96539_, 10, 9, 0xFFE7C98B, true);
        int hintY = 24;
        // Help alpha ramps from 0 to 255 over 160 ms after init; for example, 80 ms gives
        // Math.round(127.5) = 128.
        int helpColor = (Math.round(255 * Math.min(1f, (Util.m_137550_() - initializedAt) / 160f)) << 24) | 0x00E1E6EF;
        // Wrapping width is clamped to at least 1 so a very narrow control space never gives a
        // zero or negative width.
        for (FormattedCharSequence line : this.f_96547_.m_92923_(label("help"), Math.max(1, controlsWidth - 20))) {
            FadingText.draw(graphics, this.f_96547_, line, 10, hintY, helpColor, true);
            hintY += 11;
        }
        PlayerUiMaterials.SETTINGS_HUD_CONTROL_PANEL.slice(graphics, panelX, panelY,
                panelWidth, controlsHeight - 5 - panelY, 0, 1, 0, 0, -1);
        // Equal to init's (panelWidth - 26 - 15) / 4, so the offset labels line up above their
        // edit boxes.
        int cell = (panelWidth - 41) / 4;
        for (HintTransition.Frame<Component> hint : selectionHint.frames(
                label("selected", label(target.name().toLowerCase(Locale.ROOT))), Util.m_137550_())) {
            FadingText.draw(graphics, this.f_96547_, hint.value(), panelX + 13, panelY + 5,
                    (Math.round(255 * hint.opacity()) << 24) | 0x00E7C98B, false);
        }
        graphics.m_280614_(this.f_96547_, label("offset_x"),
                panelX + 13 + (cell + 5) * 2, panelY + 5, 0xFFB7C3D3, false);
        graphics.m_280614_(this.f_96547_, label("offset_y"),
                panelX + 13 + (cell + 5) * 3, panelY + 5, 0xFFB7C3D3, false);
        super.m_88315_(graphics, (int) controlCoordinate(mx), (int) controlCoordinate(my), dt);
        graphics.m_280262_();
        // Pops the pose pushed before scaling, so later drawing is back in screen space.
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double x, double y, int button) {
        // The panel gets the click first, so a preview lying under the panel cannot be grabbed
        // there.
        if (overControls(x, y)) {
            return super.m_6375_(controlCoordinate(x), controlCoordinate(y), button);
        }
        // A left click on any preview selects it and starts a drag from the current corner of its
        // preview.
        if (button == 0 && selectAt(x, y)) {
            EditorSounds.click();
            QuestHudLayout layout = preview();
            dragging = true;
            grabX = x - layout.x();
            grabY = y - layout.y();
            m_7522_(null);
            return true;
        }
        return super.m_6375_(controlCoordinate(x), controlCoordinate(y), button);
    }

    @Override
    public boolean m_7979_(double x, double y, int button, double dx, double dy) {
        if (dragging && button == 0) {
            // New corner is the pointer minus the grab offset; grabbing at 10,4 inside the preview
            // and dragging to 200,100 asks for a corner at 190,96.
            position = moved(x - grabX, y - grabY);
            syncFields();
            return true;
        }
        return super.m_7979_(controlCoordinate(x), controlCoordinate(y), button,
                controlCoordinate(dx), controlCoordinate(dy));
    }

    @Override
    public boolean m_6348_(double x, double y, int button) {
        // Ending a drag consumes the release; otherwise PointerCapture gets the first chance
        // before normal handling.
        if (button == 0 && dragging) {
            dragging = false;
            return true;
        }
        if (PointerCapture.release(this, controlCoordinate(x), controlCoordinate(y), button)) return true;
        return super.m_6348_(controlCoordinate(x), controlCoordinate(y), button);
    }

    @Override
    public void m_94757_(double x, double y) {
        super.m_94757_(controlCoordinate(x), controlCoordinate(y));
    }

    @Override
    public boolean m_6050_(double x, double y, double delta) {
        // The wheel scales when the pointer is on the slider, or off the panel and over a preview,
        // which selectAt also selects. Each notch adds 0.05, so one notch up from 1.0 gives 1.05
        // and the slider shows 105.
        if (slider.m_5953_(controlCoordinate(x), controlCoordinate(y)) || !overControls(x, y) && selectAt(x, y)) {
            position = position.withScale(position.scale() + (float) delta * 0.05f);
            syncFields();
            return true;
        }
        return super.m_6050_(controlCoordinate(x), controlCoordinate(y), delta);
    }

    @Override
    public void m_86600_() {
        // Closes all screens instead of this one when there is no player or when the check on that
        // player fails.
        if (this.f_96541_.f_91074_ == null || !this.f_96541_.f_91074_.m_6084_()) {
            this.f_96541_.m_91152_(null);
            return;
        }
        offsetX.m_94120_();
        offsetY.m_94120_();
        // After a resize the controls are re-synced so they match the current position.
        if (previousWidth != f_96543_ || previousHeight != f_96544_) {
            previousWidth = f_96543_;
            previousHeight = f_96544_;
            syncFields();
        }
    }

    /**
     * Returns to the parent without writing drafts; Save calls this only after writing them.
     */
    @Override
    public void m_7379_() {
        this.f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Reads and writes the outer screen's working position directly, so it must be re-synced
     * whenever that position changes elsewhere.
     */
    private class ScaleSlider extends ValueSlider {
        ScaleSlider(int x, int y, int width) {
            super(x, y, width, 20, Component.m_237119_(), 0);
            sync();
        }

        // Slider range maps to a scale of 0.4 to 3.0.
        void sync() {
            this.f_93577_ = (position.scale() - QuestHudPosition.MIN_SCALE) / 2.6f;
            m_5695_();
        }

        @Override
        protected void m_5695_() {
            // Shows the scale as a rounded percentage; for example, 1.25 becomes 125.
            m_93666_(label("scale", Math.round(position.scale() * 100f)));
        }

        @Override
        protected void m_5697_() {
            // Inverse of sync: the slider value times 2.6 plus MIN_SCALE becomes the new scale.
            position = position.withScale(QuestHudPosition.MIN_SCALE + (float) f_93577_ * 2.6f);
        }
    }
}
