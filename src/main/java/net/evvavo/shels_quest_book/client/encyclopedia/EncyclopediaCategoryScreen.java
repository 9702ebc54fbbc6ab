package net.evvavo.shels_quest_book.client.encyclopedia;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.evvavo.shels_quest_book.client.quest.layout.QuestBookLayout;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookMaterials;
import net.evvavo.shels_quest_book.client.quest.render.QuestTooltip;
import net.evvavo.shels_quest_book.client.quest.widget.FlatEditBox;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.render.UiSkins;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.layout.UiViewport;
import net.evvavo.shels_quest_book.client.ui.render.ScrollbarSkins;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;
import net.evvavo.shels_quest_book.client.ui.widget.StyledButton;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaCategory;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaEntry;

/**
 * Picker drawn over the book screen. The first category in the list stands for "no category id".
 */
class EncyclopediaCategoryScreen extends Screen {
    private static final int WIDTH = 244;
    private static final int HEIGHT = 256;
    private static final int ROW_HEIGHT = 25;
    private static final int ROW_FACE_HEIGHT = 22;

    private final EncyclopediaScreen book;
    private final List<EncyclopediaCategory> categories;
    private final ResourceLocation selected;
    private final ScrollPanel list = new ScrollPanel();
    private final QuestTooltip tooltip = new QuestTooltip();

    private List<EncyclopediaCategory> filtered = List.of();
    private String search = "";
    private int left;
    private int top;
    private UiViewport viewport;
    private UiRect searchArea;
    private UiRect listArea;
    private EditBox searchBox;

    EncyclopediaCategoryScreen(EncyclopediaScreen book, List<EncyclopediaCategory> categories, ResourceLocation selected) {
        super(EncyclopediaScreen.label("choose_category"));
        this.book = book;
        this.categories = List.copyOf(categories);
        this.selected = selected;
    }

    @Override
    protected void m_7856_() {
        // The book is drawn behind this screen, so it is kept laid out at the same size.
        if (book.f_96543_ != f_96543_ || book.f_96544_ != f_96544_) book.m_6574_(f_96541_, f_96543_, f_96544_);
        QuestBookLayout layout = QuestBookLayout.of(f_96543_, f_96544_, f_96541_.m_91268_().m_85449_());
        viewport = new UiViewport(layout.scale());
        // Centred in layout units, not raw screen pixels. All hit tests below use viewport-local
        // coordinates.
        left = (layout.width() - WIDTH) / 2;
        top = (layout.height() - HEIGHT) / 2;
        listArea = new UiRect(left + 14, top + 70, 208, 142);
        searchArea = new UiRect(listArea.x(), top + 41, listArea.width(), 22);
        searchBox = m_142416_(new FlatEditBox(
                f_96547_, (int) searchArea.x() + 20, (int) searchArea.y() + 5,
                (int) searchArea.width() - 32, 12,
                EncyclopediaScreen.label("search_categories")));
        searchBox.m_94182_(false);
        searchBox.m_94202_(EncyclopediaPaper.ink());
        searchBox.m_94199_(128);
        searchBox.m_257771_(EncyclopediaScreen.label("search_categories")
                .m_130938_(style -> style.m_178520_(EncyclopediaPaper.muted())));
        searchBox.m_94144_(search);
        // Every edit re-filters the list and scrolls back to the top.
        searchBox.m_94151_(value -> {
            search = value;
            refresh();
            list.reset(0);
        });
        m_142416_(new StyledButton(left + WIDTH - 16 - 58, top + HEIGHT - 30, 60, 18,
                Component.m_237115_("gui.back"), button -> m_7379_(),
                (guiGraphics, button) -> {
                    (button.m_198029_() ? QuestBookMaterials.BUTTON_HOVER : QuestBookMaterials.BUTTON)
                            .frame(guiGraphics, button.m_252754_(), button.m_252907_(), button.m_5711_(), button.m_93694_());
                    return EncyclopediaPaper.ink();
                }));
        refresh();
        // Center the currently selected category in the list.
        if (search.isBlank()) {
            // Only when no search is active. The selected row is centred: index 4 gives 100 - (142
            // - 25) / 2 = 41.5. If nothing matches, the scroll is left as it is.
            int selectedIndex = 0;
            while (selectedIndex < filtered.size() && !Objects.equals(categoryId(filtered.get(selectedIndex)), selected)) {
                selectedIndex++;
            }
            if (selectedIndex < filtered.size())
                list.reset(selectedIndex * ROW_HEIGHT - (listArea.height() - ROW_HEIGHT) / 2d);
        }
    }

    // The first category maps to no id.
    private ResourceLocation categoryId(EncyclopediaCategory category) {
        // Compares by identity with the first of the copied list, which works because filtered
        // holds the same instances. Calls happen only with an element of categories, so get(0)
        // never sees an empty list.
        return category == categories.get(0) ? null : category.id();
    }

    private int rowIndexAt(double x, double y) {
        if (!listArea.contains(x, y)) return -1;
        double content = y - listArea.y() + list.value();
        // Rows are 25 tall with a 22-pixel face, so the 3-pixel gap returns -1. Example: content
        // 47 gives index 1, offset 22, so -1.
        int index = (int) Math.floor(content / ROW_HEIGHT);
        if (index < 0 || index >= filtered.size()) return -1;
        return content - index * ROW_HEIGHT < ROW_FACE_HEIGHT ? index : -1;
    }

    private void refresh() {
        // The title is matched case-insensitively. The id string itself is not lowercased before
        // matching.
        String query = search.strip().toLowerCase(Locale.ROOT);
        filtered = categories.stream()
                .filter(category -> query.isEmpty()
                        || category.titleComponent().getString().toLowerCase(Locale.ROOT).contains(query)
                        || category.id().toString().contains(query))
                .toList();
        // Content height is one 25-pixel step per row, gap included.
        list.layout(listArea, filtered.size() * ROW_HEIGHT);
        list.scrollbar().layout(
                new UiRect(listArea.right() + 4, listArea.y(), 4, listArea.height()),
                new UiRect(listArea.right(), listArea.y(), 12, listArea.height()),
                UiSkins.questStyle().encyclopedia().scrollbarThumbMin());
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int screenMouseX, int screenMouseY, float partialTick) {
        // The book gets a mouse far off-screen so it shows no hover state behind the overlay.
        book.m_88315_(guiGraphics, -10_000, -10_000, partialTick);
        guiGraphics.m_280262_();
        guiGraphics.m_280168_().m_85836_();
        // Raised in z so this layer draws above the book.
        guiGraphics.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
        guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0x88000000);
        viewport.push(guiGraphics);
        PlayerUiMaterials.ENCYCLOPEDIA_CATEGORY_BACKGROUND.draw(guiGraphics, left, top);
        guiGraphics.m_280614_(f_96547_, f_96539_,
                left + (WIDTH - f_96547_.m_92852_(f_96539_)) / 2, top + 17,
                EncyclopediaPaper.ink(), false);
        EncyclopediaPaper.divider(guiGraphics, left + 14, top + 33, 216);
        (searchBox.m_93696_() ? QuestBookMaterials.SEARCH_FOCUSED : QuestBookMaterials.SEARCH).frame(
                guiGraphics, (int) searchArea.x(), (int) searchArea.y(), (int) searchArea.width(), (int) searchArea.height());

        int mouseX = (int) viewport.localX(screenMouseX);
        int mouseY = (int) viewport.localY(screenMouseY);
        list.update(System.nanoTime());
        int hoveredRow = rowIndexAt(mouseX, mouseY);
        int rowX = (int) listArea.x();
        int rowWidth = (int) listArea.width();
        int textWidth = rowWidth - EncyclopediaPaper.ROW_TEXT_INSET - EncyclopediaPaper.ROW_TEXT_END;
        Set<ResourceLocation> unreadCategoryIds = new HashSet<>();
        for (EncyclopediaEntry entry : EncyclopediaClient.entries()) {
            // Unread entries whose category isn't loaded are counted under GENERAL.
            if (EncyclopediaClient.unread(entry.id())) {
                unreadCategoryIds.add(EncyclopediaClient.hasCategory(entry.category())
                        ? entry.category()
                        : EncyclopediaCategory.GENERAL);
            }
        }
        try (ScrollPanel.Content content = list.content(guiGraphics)) {
            for (int index = 0; index < filtered.size(); index++) {
                int rowY = (int) listArea.y() + index * ROW_HEIGHT;
                if (!list.visible(rowY, ROW_HEIGHT)) continue;
                EncyclopediaCategory category = filtered.get(index);
                boolean active = Objects.equals(categoryId(category), selected);
                EncyclopediaPaper.row(guiGraphics, rowX, rowY, rowWidth, ROW_FACE_HEIGHT, active, hoveredRow == index);
                String text = category.titleComponent().getString();
                // Text width is 208 - 20 - 12 = 176. Longer titles are cut to leave room for the
                // ellipsis.
                if (f_96547_.m_92895_(text) > textWidth)
                    text = f_96547_.m_92834_(text, textWidth - f_96547_.m_92895_("…")) + "…";
                guiGraphics.m_280056_(f_96547_, text, rowX + EncyclopediaPaper.ROW_TEXT_INSET, rowY + 7,
                        active ? EncyclopediaPaper.activeInk() : EncyclopediaPaper.ink(), false);
                // The no-id row is marked when any category has unread entries.
                if (Objects.equals(categoryId(category), null)
                        ? !unreadCategoryIds.isEmpty()
                        : unreadCategoryIds.contains(category.id()))
                    EncyclopediaPaper.unread(guiGraphics, rowX + rowWidth, rowY);
            }
            if (filtered.isEmpty()) {
                guiGraphics.m_280614_(f_96547_, EncyclopediaScreen.label("no_categories"),
                        (int) listArea.x() + 5, (int) listArea.y() + 12, EncyclopediaPaper.muted(), false);
            }
        }
        list.scrollbar().render(guiGraphics,
                ScrollbarSkins.paper(viewport.scale() * f_96541_.m_91268_().m_85449_()),
                mouseX, mouseY, false);
        EncyclopediaPaper.divider(guiGraphics, rowX, (int) listArea.bottom() + 5, rowWidth);

        // Widgets were placed in local coordinates, so super gets the converted mouse.
        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
        viewport.pop(guiGraphics);
        List<Component> tooltipLines = List.of();
        // Tooltip appears only for titles that the row truncates, using the same width test.
        if (hoveredRow >= 0) {
            Component title = filtered.get(hoveredRow).titleComponent();
            if (f_96547_.m_92852_(title) > rowWidth - EncyclopediaPaper.ROW_TEXT_INSET - EncyclopediaPaper.ROW_TEXT_END) tooltipLines = List.of(title);
        }
        // Uses the raw screen mouse, because the viewport has already been popped.
        tooltip.render(guiGraphics, f_96547_, tooltipLines, screenMouseX, screenMouseY, f_96543_, f_96544_, (float) viewport.scale());
        guiGraphics.m_280262_();
        guiGraphics.m_280168_().m_85849_();
    }

    @Override
    public void m_86600_() {
        searchBox.m_94120_();
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double localX = viewport.localX(mouseX);
        double localY = viewport.localY(mouseY);
        if (list.scrollbar().press(localX, localY, button)) return true;
        // A left click anywhere in the list is consumed, even on a row gap.
        if (button == 0 && listArea.contains(localX, localY)) {
            int index = rowIndexAt(localX, localY);
            if (index >= 0) {
                f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
                book.chooseCategory(categoryId(filtered.get(index)));
                m_7379_();
            }
            return true;
        }
        return super.m_6375_(localX, localY, button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        double localX = viewport.localX(mouseX);
        double localY = viewport.localY(mouseY);
        if (listArea.contains(localX, localY) || list.scrollbar().hovered(localX, localY)) {
            // One row per wheel unit. The sign is flipped so a positive delta scrolls up.
            list.wheel(-delta * ROW_HEIGHT);
            return true;
        }
        return super.m_6050_(localX, localY, delta);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (button == 0 && list.scrollbar().dragging()) {
            list.scrollbar().dragTo(viewport.localY(mouseY));
            return true;
        }
        return super.m_7979_(viewport.localX(mouseX), viewport.localY(mouseY), button,
                viewport.localDelta(dx), viewport.localDelta(dy));
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // When the scrollbar release consumes the event, super is skipped.
        return (button == 0 && list.scrollbar().release())
                || super.m_6348_(viewport.localX(mouseX), viewport.localY(mouseY), button);
    }

    @Override
    public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_(viewport.localX(mouseX), viewport.localY(mouseY));
    }

    @Override
    public void m_7379_() {
        // Closing always returns to the book, never to an earlier screen.
        f_96541_.m_91152_(book);
    }

    @Override
    public void m_7861_() {
        // Drops any scrollbar drag so it isn't left held when this screen goes away.
        list.scrollbar().release();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
