/*
 * Shows the entries of a random reward pool in a scaled, centered panel drawn over its parent
 * screen, with a scrolling list, a back button and a tooltip for the hovered row. The constructor
 * parses the pool once and builds one display per entry. The layout override computes scale, x and
 * y, which render and every mouse handler use to map window coordinates into the 400 by 300 panel
 * space. Each render re-lays out the list, advances the scroll panel, draws the parent, the panel
 * and its visible rows, then the tooltip. Presses, drags and releases go to the scrollbar first
 * and otherwise fall through to the base screen in panel coordinates.
 */
package net.evvavo.shels_quest_book.client.quest.screen;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.api.client.QuestRewardInteractions;
import net.evvavo.shels_quest_book.client.quest.layout.QuestBookLayout;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestRewards;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.layout.UiViewport;
import net.evvavo.shels_quest_book.client.ui.render.ScrollbarSkins;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;
import net.evvavo.shels_quest_book.client.ui.widget.StyledButton;
import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.quest.reward.RandomRewardPool;

public class RandomRewardPoolScreen extends QuestBookScreen {
    private static final int WIDTH = 400;
    private static final int HEIGHT = 300;
    private static final int ROW_HEIGHT = 42;
    private static final int LIST_TOP = 58;
    private static final int LIST_BOTTOM = 254;

    private final QuestRewardInteractions.Context context;
    private final RandomRewardPool pool;
    private final List<QuestRewards.Display> displays;
    private final ScrollPanel listPanel = new ScrollPanel();

    /**
     * scale, x and y are set only by the layout override and stay 0 until it runs; render, press,
     * drag and release all read them to convert window coordinates to panel coordinates.
     */
    private double scale;
    private double x;
    private double y;
    /**
     * Latest offset returned by listPanel.update; its whole part shifts the rows and its fraction
     * is handed to the content area.
     */
    private double scroll;

    public RandomRewardPoolScreen(QuestRewardInteractions.Context context) {
        super(label("random_pool_title"));
        this.context = context;
        // displays is built in pool entry order, so index i of displays matches entry i, which the
        // render loop relies on.
        pool = RandomRewardPool.fromJson(context.reward().data());
        displays = pool.entries().stream().map(entry -> QuestRewards.display(entry.reward())).toList();
    }

    /**
     * Callers pass only the key suffix; "quest.shels_quest_book." is prepended here.
     */
    private static Component label(String key, Object... arguments) {
        return Component.m_237110_("quest.shels_quest_book." + key, arguments);
    }

    /**
     * Progress entries are forwarded only when the parent is a QuestScreen; with any other parent
     * they are dropped.
     */
    void update(List<S2CQuestProgressPacket.Entry> entries) {
        if (context.parent() instanceof QuestScreen parent) parent.update(entries);
    }

    @Override
    protected void m_7856_() {
        super.m_7856_();
        // Ends any scrollbar drag so none carries over into the new layout.
        listPanel.scrollbar().release();
        // The parent is laid out with the same f_96541_, f_96543_ and f_96544_ so it matches the
        // window it is drawn behind.
        context.parent().m_6574_(f_96541_, f_96543_, f_96544_);
        QuestBookLayout layout = QuestBookLayout.of(f_96543_, f_96544_, f_96541_.m_91268_().m_85449_());
        scale = layout.scale();
        // Centers the panel: with f_96543_ 1000 and scale 2, x = (1000 - 800) / 2 = 100.
        x = (f_96543_ - WIDTH * scale) / 2;
        y = (f_96544_ - HEIGHT * scale) / 2;
        // The back button is placed at (310, 269) in panel space, so it only lines up because
        // presses and render receive panel coordinates; it calls m_7379_, the same path back to
        // the parent.
        m_142416_(new StyledButton(310, 269, 76, 20, Component.m_237115_("gui.back"),
                button -> m_7379_(), (graphics, button) -> {
                    (button.m_198029_() ? PlayerUiMaterials.REWARDS_POOL_BACK_HOVER : PlayerUiMaterials.REWARDS_POOL_BACK_NORMAL)
                            .frame(graphics, button.m_252754_(), button.m_252907_(), button.m_5711_(), button.m_93694_());
                    return QuestBookColors.current().text();
                }));
    }

    /**
     * One ROW_HEIGHT per entry plus one pixel: three entries give 3 * 42 + 1 = 127.
     */
    private int listContentHeight() {
        return pool.entries().size() * ROW_HEIGHT + 1;
    }

    /**
     * The list window spans x 12 to 388 and y 58 to 254, 196 pixels or about four and two-thirds
     * rows; the scrollbar track is x 380 to 385 inside a 377 to 388 region. This runs before each
     * render and press so the geometry is current.
     */
    private void layoutList() {
        listPanel.layout(UiRect.edges(12, LIST_TOP, WIDTH - 12, LIST_BOTTOM), listContentHeight());
        listPanel.scrollbar().layout(UiRect.edges(WIDTH - 20, LIST_TOP, WIDTH - 15, LIST_BOTTOM),
                UiRect.edges(WIDTH - 23, LIST_TOP, WIDTH - 12, LIST_BOTTOM), 20);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        layoutList();
        scroll = listPanel.update(System.nanoTime());
        // The parent is drawn first, with a mouse position far outside the window so none of its
        // elements line up with the pointer.
        context.parent().m_88315_(graphics, -1_000_000, -1_000_000, partialTick);
        graphics.m_280262_();
        graphics.m_280168_().m_85836_();
        // What follows is lifted to z 400; the dimmer covers the whole window before the (x, y)
        // offset and scale put the panel into its 400 by 300 space.
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        PlayerUiMaterials.COMMON_SCREEN_DIMMER.draw(graphics, 0, 0, f_96543_, f_96544_);
        graphics.m_280168_().m_85837_(x, y, 0.0D);
        graphics.m_280168_().m_85841_((float) scale, (float) scale, 1.0F);
        UiViewport coordinates = new UiViewport(scale, x, y);

        // Hover tests, the scrollbar and super render all work in panel space, so they get these
        // local coordinates.
        int localMouseX = (int) coordinates.localX(mouseX);
        int localMouseY = (int) coordinates.localY(mouseY);
        PlayerUiMaterials.REWARDS_POOL_BACKGROUND.draw(graphics, -2, -2);
        graphics.m_280614_(f_96547_, f_96539_, 14, 12, QuestBookColors.current().text(), false);
        graphics.m_280614_(f_96547_, label("random_pool_summary", pool.rolls()), 14, 31, QuestBookColors.current().muted(), false);

        List<Component> tooltip = List.of();
        // Example: scroll 50.25 shifts the rows up by 50 and leaves subPixelScroll 0.25.
        double subPixelScroll = scroll - Math.floor(scroll);
        try (ScrollPanel.Content content = listPanel.content(graphics, subPixelScroll)) {
            for (int index = 0; index < pool.entries().size(); index++) {
                int rowTop = LIST_TOP + index * ROW_HEIGHT - (int) Math.floor(scroll);
                // Rows wholly outside the list window are skipped: with scroll 50.25, row 0 has
                // rowTop 8 and bottom 49.75, which is at most 58, so it is skipped, while row 1 at
                // 50 is drawn.
                if (rowTop + ROW_HEIGHT - subPixelScroll <= LIST_TOP
                        || rowTop - subPixelScroll >= LIST_BOTTOM) continue;
                RandomRewardPool.Entry entry = pool.entries().get(index);
                QuestRewards.Display display = displays.get(index);
                // A row is hovered only when no scrollbar drag is active and the pointer is inside
                // the list window, left of the scrollbar; the fraction is added so the test
                // matches the shifted drawing.
                boolean hover = !listPanel.scrollbar().dragging()
                        && localMouseX >= 13 && localMouseX < WIDTH - 24
                        && localMouseY >= LIST_TOP && localMouseY < LIST_BOTTOM
                        && localMouseY + subPixelScroll >= rowTop && localMouseY + subPixelScroll < rowTop + ROW_HEIGHT;
                (hover ? PlayerUiMaterials.REWARDS_POOL_ROW_HOVER : PlayerUiMaterials.REWARDS_POOL_ROW_NORMAL)
                        .draw(graphics, 13, rowTop);
                // Ranks are one-based and centered on x 20.
                String rank = index + 1 + ".";
                graphics.m_280056_(f_96547_, rank, 20 - f_96547_.m_92895_(rank) / 2, rowTop + 16,
                        0xff000000 | QuestBookColors.current().muted(), false);
                QuestRewards.drawIcon(graphics, display, 30, rowTop + 11, 16);
                // Items show their name plus " ×count"; other rewards with experience above zero
                // show the experience label and quantity; anything else uses the display text.
                Component displayName = display.actualItem()
                        ? display.item().m_41786_().m_6881_().m_130946_(" ×" + display.item().m_41613_())
                        : display.experience() > 0
                        ? label("reward_notice.experience").m_6881_().m_130946_(" " + QuestRewards.experienceQuantity(entry.reward()))
                        : display.text();
                graphics.m_280056_(f_96547_, f_96547_.m_92834_(displayName.getString(), 304),
                        56, rowTop + 6, QuestBookColors.current().text(), false);
                // Unlimited entries show a label in place of the stock number.
                Component stock = entry.unlimited() ? label("random_pool_unlimited")
                        : Component.m_237113_(Integer.toString(entry.stock()));
                graphics.m_280614_(f_96547_, label("random_pool_entry", entry.weight(), stock),
                        56, rowTop + 23, QuestBookColors.current().muted(), false);
                // Only one row can pass the hover test, so tooltip ends up with that row's lines
                // followed by its weight and stock line.
                if (hover) {
                    var lines = new ArrayList<Component>(display.actualItem()
                            ? Screen.m_280152_(f_96541_, display.item()) : display.tooltip());
                    lines.add(label("random_pool_entry", entry.weight(), stock));
                    tooltip = List.copyOf(lines);
                }
            }
            // The bottom line sits right under the last row and scrolls with the list.
            int endY = LIST_TOP + pool.entries().size() * ROW_HEIGHT - (int) Math.floor(scroll);
            PlayerUiMaterials.REWARDS_POOL_BOTTOM_LINE.draw(graphics, 13, endY);
        }
        listPanel.scrollbar().render(graphics, ScrollbarSkins.REWARD_POOL, localMouseX, localMouseY, false);
        super.m_88315_(graphics, localMouseX, localMouseY, partialTick);
        graphics.m_280262_();
        graphics.m_280168_().m_85849_();
        // The tooltip gets window mouse coordinates and only the z 400 lift, not the panel offset
        // and scale.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        renderBookTooltip(graphics, mouseX, mouseY, scale, tooltip);
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // The scrollbar geometry is refreshed before the hit test; a press the scrollbar takes is
        // consumed and never reaches the buttons.
        UiViewport coordinates = new UiViewport(scale, x, y);
        double localX = coordinates.localX(mouseX), localY = coordinates.localY(mouseY);
        layoutList();
        if (listPanel.scrollbar().press(localX, localY, button)) {
            m_7522_(null);
            return true;
        }
        return super.m_6375_(localX, localY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Only button 0 drags the scrollbar, using the panel-space y; other input has its
        // coordinates and deltas divided by scale so the base screen stays in panel space.
        if (listPanel.scrollbar().dragging() && button == 0) {
            listPanel.scrollbar().dragTo((mouseY - y) / scale);
            return true;
        }
        return super.m_7979_((mouseX - x) / scale, (mouseY - y) / scale,
                button, deltaX / scale, deltaY / scale);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // A left release ends a scrollbar drag and is consumed; any other release goes to the base
        // screen in panel space.
        if (listPanel.scrollbar().dragging() && button == 0) {
            listPanel.scrollbar().release();
            return true;
        }
        return super.m_6348_((mouseX - x) / scale, (mouseY - y) / scale, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The wheel is ignored during a drag; otherwise a delta of 1 moves one 42-pixel row, and a
        // positive delta scrolls toward the top. The event is always consumed.
        if (listPanel.scrollbar().dragging()) return true;
        listPanel.wheel(-delta * ROW_HEIGHT);
        return true;
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(context.parent());
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        // The null test must come first because the second check reads the same field.
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_()) f_96541_.m_91152_(null);
    }
}
