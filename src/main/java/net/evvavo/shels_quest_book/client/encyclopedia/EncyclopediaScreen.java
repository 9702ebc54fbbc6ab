/*
 * Runs an in-game encyclopedia book: a left sidebar with a search field, a category carousel and a
 * scrolling entry list, and a right page that lays out the chosen entry's text and media blocks.
 * Data comes from EncyclopediaClient, or from a fixed Preview when built by skinPreview. m_7856_
 * computes every area from the active skin, and refresh and refreshList rebuild the categories and
 * the filtered list; tick reruns refresh whenever the client revision changes. Rendering records
 * the title and body layout in titleLine and bodyFrame, which the mouse handlers read back to
 * resolve clickable text. Mouse input is mapped into the book's local space through the viewport
 * before any hit test.
 */
package net.evvavo.shels_quest_book.client.encyclopedia;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.client.quest.layout.QuestBookLayout;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookMaterials;
import net.evvavo.shels_quest_book.client.quest.render.QuestTooltip;
import net.evvavo.shels_quest_book.client.quest.widget.FlatEditBox;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.render.QuestSkinStyle;
import net.evvavo.shels_quest_book.client.render.UiSkins;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.layout.UiViewport;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;
import net.evvavo.shels_quest_book.client.ui.render.ScrollbarSkins;
import net.evvavo.shels_quest_book.client.ui.widget.IconButton;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;
import net.evvavo.shels_quest_book.client.ui.widget.StyledButton;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaCategory;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaEntry;

public class EncyclopediaScreen extends Screen {
    /**
     * The book is a fixed 500 by 320 canvas that the viewport scales; every area below is an
     * offset into that canvas.
     */
    private static final int WIDTH = 500, HEIGHT = 320;
    private static final int ROW_FACE_HEIGHT = 24;
    /**
     * Tabs are 64 wide but placed 72 apart, so an 8 pixel gap separates neighbours; clicks that
     * land in the gap select nothing.
     */
    private static final int CATEGORY_WIDTH = 64, CATEGORY_HEIGHT = 24, CATEGORY_SPACING = 72;
    private final Screen parent;
    /**
     * Entry id handed in by the caller; it is applied by refresh at most once, tracked by
     * initialSelectionApplied.
     */
    private final String requestedEntry;
    /**
     * Null for a normal screen; when set, entries, categories, unread state and scale come from it
     * instead of the client.
     */
    private final Preview preview;
    private final ScrollPanel list = new ScrollPanel();
    private final ScrollPanel body = new ScrollPanel();
    private final CyclicCategoryScroll carousel = new CyclicCategoryScroll();
    private final QuestTooltip tooltip = new QuestTooltip();

    private List<EncyclopediaCategory> categories = List.of();
    private List<EncyclopediaEntry> filtered = List.of();
    private UiViewport viewport;
    private QuestSkinStyle.Encyclopedia layoutStyle;
    private UiRect searchArea;
    private UiRect categoryArea;
    private UiRect listArea;
    private UiRect bodyArea;
    private EditBox searchBox;
    private StyledButton previousPage;
    private StyledButton nextPage;
    /**
     * selected is the shown entry's id and category the active filter; a null category means the
     * synthetic "all" tab at carousel index 0.
     */
    private ResourceLocation selected, category;
    private String search = "";
    private int page, left, top, spine;
    /**
     * Starts at -1 so it differs from any client revision until refresh stores the real one;
     * animationStart is the nanoTime clock for title swing and media playback.
     */
    private long revision = -1L, animationStart;
    private BodyFrame bodyFrame;
    private TitleLine titleLine;
    /**
     * initialNoticeDismissed survives re-init, so the HUD notice is dismissed on the first init
     * only, not after a resize.
     */
    private boolean categoryPressed, categoryDragged, initialSelectionApplied, initialNoticeDismissed;
    /**
     * previewPixels holds the pixel scale given to renderPreview and stands in for the window
     * scale in preview mode.
     */
    private double categoryPressX, previewPixels;

    public EncyclopediaScreen(Screen parent, String selected) {
        this(parent, selected, null);
    }

    private EncyclopediaScreen(Screen parent, String selected, Preview preview) {
        super(label("title"));
        this.parent = parent;
        this.requestedEntry = selected;
        this.preview = preview;
    }

    /**
     * Every label used by the screen is looked up under the "encyclopedia.shels_quest_book." key
     * prefix, with args passed through for placeholders.
     */
    public static MutableComponent label(String key, Object... args) {
        return Component.m_237110_("encyclopedia.shels_quest_book." + key, args);
    }

    /**
     * Builds a sample screen with two categories and three entries; all three share one two-page
     * content list. The first two entries go in the first category. The empty requested id and
     * null parent mean refresh selects no entry on its own.
     */
    public static EncyclopediaScreen skinPreview() {
        var categories = List.of(
                new EncyclopediaCategory(EncyclopediaCategory.SURVIVAL, label("category.survival"), 0),
                new EncyclopediaCategory(EncyclopediaCategory.EXPLORATION, label("category.exploration"), 1));
        String translation = "skin.shels_quest_book.preview.";
        var content = List.of(
                new EncyclopediaEntry.Page(List.of(
                        EncyclopediaEntry.Block.text(translation + "description"),
                        EncyclopediaEntry.Block.text(translation + "note"),
                        EncyclopediaEntry.Block.text(translation + "encyclopedia_tip"))),
                new EncyclopediaEntry.Page(List.of(EncyclopediaEntry.Block.text(translation + "note"))));
        var entries = List.of(
                new EncyclopediaEntry(ResourceLocation.parse("shels_quest_book:preview/camp"), categories.get(0).id(),
                        translation + "camp", 0, true, content),
                new EncyclopediaEntry(ResourceLocation.parse("shels_quest_book:preview/light"), categories.get(0).id(),
                        translation + "light", 1, true, content),
                new EncyclopediaEntry(ResourceLocation.parse("shels_quest_book:preview/trail"), categories.get(1).id(),
                        translation + "trail", 2, true, content));
        return new EncyclopediaScreen(null, "", new Preview(entries, categories));
    }

    public void initPreview(Minecraft minecraft) {
        // Sizes the preview at exactly the book's canvas, so the layout in m_7856_ places the book
        // at the origin.
        m_6575_(minecraft, WIDTH, HEIGHT);
    }

    public void renderPreview(GuiGraphics graphics, double scale) {
        previewPixels = scale;
        // The mouse is placed far off the canvas so no tab, row or button draws as hovered in the
        // preview image.
        m_88315_(graphics, -10000, -10000, 0f);
    }

    private record Preview(List<EncyclopediaEntry> entries, List<EncyclopediaCategory> categories) {}

    @Override
    protected void m_7856_() {
        // A live screen fits the book into the window at the window's scale; the preview uses
        // scale 1 with a canvas equal to the book, so left and top come out as 0.
        QuestBookLayout layout = preview == null
                ? QuestBookLayout.of(f_96543_, f_96544_, f_96541_.m_91268_().m_85449_())
                : new QuestBookLayout(1d, WIDTH, HEIGHT);
        viewport = new UiViewport(layout.scale());
        // The cached title and body layout describe the old areas, so they are dropped until the
        // next render rebuilds them.
        bodyFrame = null;
        titleLine = null;
        layoutStyle = UiSkins.questStyle().encyclopedia();
        int sidebar = layoutStyle.sidebarWidth();
        left = (layout.width() - WIDTH) / 2;
        top = (layout.height() - HEIGHT) / 2;
        spine = left + sidebar;
        // Re-init can happen in the middle of a drag, such as on a resize, so any scrollbar or
        // carousel grab is cancelled here.
        list.scrollbar().release();
        body.scrollbar().release();
        carousel.release();
        categoryPressed = false;
        int searchY = layoutStyle.searchY();
        // The search frame ends at spine - 46. The category button is placed at spine - 40 and is
        // 20 wide. This leaves a 6 pixel gap and a 20 pixel margin to the spine.
        searchArea = new UiRect(left + 20, top + searchY, sidebar - 66, 22);
        // The carousel strip is inset 16 on both sides, ending at spine - 16; the arrow glyphs
        // drawn at left + 10 and spine - 14 fall just outside its clip.
        categoryArea = new UiRect(left + 16, searchArea.bottom() + layoutStyle.categoryGap(), sidebar - 32, 28);
        listArea = UiRect.edges(left + 20, categoryArea.bottom() + layoutStyle.entryListGap(), spine - 20,
                top + HEIGHT - layoutStyle.entryListBottomInset());
        bodyArea = new UiRect(spine + layoutStyle.bodyLeftInset(), top + 52,
                WIDTH - sidebar - layoutStyle.bodyLeftInset() - layoutStyle.bodyRightInset(),
                222);
        searchBox = m_142416_(new FlatEditBox(f_96547_, (int) searchArea.x() + 6, (int) searchArea.y() + 5,
                (int) searchArea.width() - 12, 12, label("search")));
        searchBox.m_94182_(false);
        searchBox.m_94202_(EncyclopediaPaper.ink());
        searchBox.m_94199_(128);
        searchBox.m_257771_(label("search").m_130938_(style -> style.m_178520_(EncyclopediaPaper.muted())));
        searchBox.m_94144_(search);
        // Typing counts as a user choice, so a requested entry that only arrives in a later
        // refresh no longer overrides it. A non-blank query resets the carousel to "all" first.
        // Then the render loop's carousel sync sees null both ways and does not call
        // chooseCategory, which would clear the query.
        searchBox.m_94151_(value -> {
            search = value;
            initialSelectionApplied = true;
            if (!search.isBlank()) {
                category = null;
                carousel.select(0);
            }
            refreshList();
            // Results start from the top after every keystroke.
            list.reset(0);
        });
        m_142416_(new IconButton(spine - 40, top + searchY, 20, 22, label("choose_category"),
                GuiIcons.ENCYCLOPEDIA_CATEGORIES, button -> {
            // Focus is cleared before switching screens so the search box is not left focused when
            // this screen comes back.
            m_7522_(null);
            f_96541_.m_91152_(new EncyclopediaCategoryScreen(this, categories, category));
        }, buttonSkin(), null));
        previousPage = m_142416_(button((int) bodyArea.x(), top + layoutStyle.paginationY(), 60,
                label("previous_page"), () -> turn(-1)));
        nextPage = m_142416_(button((int) bodyArea.right() - 60, top + layoutStyle.paginationY(), 60,
                label("next_page"), () -> turn(1)));
        // refresh runs after the search box exists, because applying a requested entry may clear
        // its text.
        refresh();
        // Dismisses the active notice HUD once, and only for a live screen.
        if (preview == null && !initialNoticeDismissed) {
            EncyclopediaNoticeHud.dismissCurrent();
            initialNoticeDismissed = true;
        }
    }

    private StyledButton button(int x, int y, int width, Component label, Runnable action) {
        return new StyledButton(x, y, width, 18, label, button -> action.run(), buttonSkin());
    }

    private StyledButton.Skin buttonSkin() {
        // Draws the hover or normal frame and returns the label colour; inactive buttons get the
        // muted colour.
        return (graphics, button) -> {
            (button.m_198029_() ? QuestBookMaterials.BUTTON_HOVER : QuestBookMaterials.BUTTON)
                    .frame(graphics, button.m_252754_(), button.m_252907_(), button.m_5711_(), button.m_93694_());
            return button.f_93623_ ? EncyclopediaPaper.ink() : EncyclopediaPaper.muted();
        };
    }

    private void refresh() {
        // Stores the revision first so tick only calls refresh again after another change.
        revision = EncyclopediaClient.revision();
        // Only categories that hold at least one entry get a tab; entries with an unknown category
        // count as GENERAL through categoryOf.
        List<ResourceLocation> used = entries().stream().map(this::categoryOf).distinct().toList();
        var options = new ArrayList<EncyclopediaCategory>();
        // The synthetic "all" category is always first, at index 0; its order of Integer.MIN_VALUE
        // ranks it ahead of any real one.
        options.add(new EncyclopediaCategory(ResourceLocation.parse("shels_quest_book:all"),
                "encyclopedia.shels_quest_book.all", Integer.MIN_VALUE));
        (preview == null ? EncyclopediaClient.categories() : preview.categories()).stream()
                .filter(entry -> used.contains(entry.id()))
                .sorted(Comparator.comparingInt(EncyclopediaCategory::order)
                        .thenComparing(entry -> entry.id().toString()))
                .forEach(options::add);
        categories = List.copyOf(options);
        carousel.count(categories.size());
        // The requested id is resolved only until initialSelectionApplied is set. An id with no
        // entry yet leaves the flag false, so a later revision can still apply it.
        ResourceLocation requested = !initialSelectionApplied && !requestedEntry.isBlank()
                ? ResourceLocation.m_135820_(requestedEntry) : null;
        EncyclopediaEntry entry = requested == null ? null : EncyclopediaClient.entry(requested);
        if (entry != null) {
            // Jumping to a requested entry switches to its category and clears any query, so the
            // filter cannot hide it.
            category = categoryOf(entry);
            if (!search.isEmpty()) {
                search = "";
                searchBox.m_94144_("");
            }
        }
        // Looks for the category among the real tabs, starting at 1; no match falls back to "all"
        // and clears category.
        int selectedCategory = 0;
        for (int i = 1; i < categories.size(); i++) {
            if (categories.get(i).id().equals(category)) {
                selectedCategory = i;
            }
        }
        if (selectedCategory == 0) {
            category = null;
        }
        carousel.select(selectedCategory);
        refreshList();
        if (entry != null) {
            select(requested);
            int index = 0;
            while (index < filtered.size() && !filtered.get(index).id().equals(requested)) {
                index++;
            }
            if (index < filtered.size()) {
                // Scrolls so the row sits mid-list. With index 10, a 28 pixel row and a 200 pixel
                // list, the offset is 280 - (200 - 28) / 2 = 194.
                list.reset(index * rowHeight() - (listArea.height() - rowHeight()) / 2d);
            }
            initialSelectionApplied = true;
        } else if (requested == null) {
            initialSelectionApplied = true;
        }
    }

    private ResourceLocation categoryOf(EncyclopediaEntry entry) {
        // On a live screen, entries whose category the client does not know are grouped under
        // GENERAL; preview entries keep their raw category.
        return preview == null && !EncyclopediaClient.hasCategory(entry.category())
                ? EncyclopediaCategory.GENERAL : entry.category();
    }

    private List<EncyclopediaEntry> entries() {
        return preview == null ? EncyclopediaClient.entries() : preview.entries();
    }

    // In the skin preview the second sample entry is shown as unread.
    private boolean isUnread(ResourceLocation entry) {
        return preview == null ? EncyclopediaClient.unread(entry)
                : preview.entries().get(1).id().equals(entry);
    }

    private double physicalScale() {
        // Converts the viewport scale into real pixels by multiplying by the window's scale
        // factor; scrollbar skins use it to draw at device resolution.
        return preview == null ? viewport.scale() * f_96541_.m_91268_().m_85449_() : previewPixels;
    }

    private void refreshList() {
        // The query is lower-cased and trimmed, so a search made only of spaces behaves like no
        // search.
        String value = search.toLowerCase(Locale.ROOT).trim();
        filtered = entries().stream()
                .filter(entry -> !value.isEmpty() || category == null || category.equals(categoryOf(entry)))
                .filter(entry -> value.isEmpty()
                        || entry.titleComponent().getString().toLowerCase(Locale.ROOT).contains(value)
                        || entry.id().toString().contains(value))
                .sorted(Comparator.comparingInt(EncyclopediaEntry::order)
                        .thenComparing(entry -> entry.id().toString()))
                .toList();
        // When the selected entry fell out of the list, the first result is selected, or nothing
        // when the list is empty.
        if (filtered.stream().noneMatch(entry -> entry.id().equals(selected))) {
            select(filtered.isEmpty() ? null : filtered.get(0).id());
        }
        layoutScrollbars();
    }

    /**
     * Switches the filter to a category by id; an id not among the tabs means "all". The render
     * loop calls it whenever the settled carousel index differs from category.
     */
    void chooseCategory(ResourceLocation selectedCategory) {
        initialSelectionApplied = true;
        int selected = 0;
        for (int i = 1; i < categories.size(); i++) {
            if (categories.get(i).id().equals(selectedCategory)) {
                selected = i;
            }
        }
        category = selected == 0 ? null : categories.get(selected).id();
        carousel.select(selected);
        // A query would bypass the category filter in refreshList, so choosing a category clears
        // it.
        if (!search.isEmpty()) {
            search = "";
            searchBox.m_94144_("");
        }
        refreshList();
        list.reset(0);
        m_7522_(null);
    }

    private void select(ResourceLocation value) {
        // Only an actual change resets the page, body scroll, animation clock and tooltip;
        // reselecting the current entry keeps the reader's place.
        if (!Objects.equals(selected, value)) {
            selected = value;
            page = 0;
            body.reset(0);
            animationStart = System.nanoTime();
            tooltip.reset();
        }
    }

    private EncyclopediaEntry entry() {
        if (selected == null) {
            return null;
        }
        // In preview the entry is found by linear search in the sample list; null when it is not
        // there.
        return preview == null ? EncyclopediaClient.entry(selected)
                : preview.entries().stream().filter(entry -> entry.id().equals(selected)).findFirst().orElse(null);
    }

    private void turn(int delta) {
        goToPage(page + delta);
    }

    /**
     * Returns true only when the page actually changed. An out-of-range index or the current page
     * is rejected and returns false, as does no selected entry. m_5561_ uses that result to report
     * whether a page link click was handled.
     */
    private boolean goToPage(int value) {
        EncyclopediaEntry entry = entry();
        if (entry == null) {
            return false;
        }
        if (value < 0 || value >= entry.pages().size() || value == page) {
            return false;
        }
        page = value;
        body.reset(0);
        animationStart = System.nanoTime();
        return true;
    }

    private void layoutScrollbars() {
        // Guards calls made before m_7856_ has computed the areas.
        if (listArea == null) {
            return;
        }
        // Content height is one row pitch per filtered entry; the trailing gap after the last row
        // is included.
        list.layout(listArea, filtered.size() * rowHeight());
        // Each scrollbar gets a thin visible track beside its area plus a wider hit rectangle
        // starting at the area's edge, making it easier to grab.
        list.scrollbar().layout(new UiRect(listArea.right() + 3, listArea.y(), 4, listArea.height()),
                new UiRect(listArea.right(), listArea.y(), 11, listArea.height()),
                layoutStyle.scrollbarThumbMin());
        body.scrollbar().layout(new UiRect(bodyArea.right() + 5, bodyArea.y(), 4, bodyArea.height()),
                new UiRect(bodyArea.right() + 1, bodyArea.y(), 13, bodyArea.height()), layoutStyle.scrollbarThumbMin());
    }

    @Override
    public void m_86600_() {
        // Closes back to the parent when there is no local player or the player check fails.
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_()) {
            m_7379_();
            return;
        }
        // Polling the client revision each tick keeps categories, list and selection in step with
        // data that changes while the screen is open.
        if (revision != EncyclopediaClient.revision()) {
            refresh();
        }
        searchBox.m_94120_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Compares by reference with the active skin's style; on a mismatch m_232761_ is called
        // before anything is drawn with the stale areas.
        if (layoutStyle != UiSkins.questStyle().encyclopedia()) {
            m_232761_();
        }
        if (preview == null) {
            m_280273_(graphics);
        }
        // Mouse coordinates are mapped into book space once and reused for every hit test in this
        // frame.
        int mx = (int) viewport.localX(mouseX), my = (int) viewport.localY(mouseY);
        long now = System.nanoTime();
        carousel.update(now);
        list.update(now);
        body.update(now);
        // While the carousel is being dragged the filter stays put; once released or settled, the
        // carousel's index decides the category.
        if (!carousel.dragging()) {
            ResourceLocation value = carousel.index() == 0 ? null : categories.get(carousel.index()).id();
            if (!Objects.equals(category, value)) {
                chooseCategory(value);
            }
        }
        viewport.push(graphics);
        drawBookBackground(graphics);
        (searchBox.m_93696_() ? QuestBookMaterials.SEARCH_FOCUSED : QuestBookMaterials.SEARCH)
                .frame(graphics, (int) searchArea.x(), (int) searchArea.y(), (int) searchArea.width(),
                        (int) searchArea.height());
        drawCategories(graphics, mx, my);
        drawList(graphics, mx, my);
        EncyclopediaEntry entry = entry();
        int contentPadding = layoutStyle.titleInset();
        // The title is recorded each frame so textStyleAt can map a mouse position onto the
        // title's text.
        titleLine = drawTitle(graphics, entry == null ? label("title") : entry.titleComponent(),
                (int) bodyArea.x() + contentPadding, top + layoutStyle.titleY(), layoutStyle.titleScale(),
                (int) bodyArea.width() - 2 * contentPadding);
        if (entry != null) {
            // The page can exceed the new page count after a refresh replaced the entry, so it is
            // clamped before drawing.
            page = Math.min(page, entry.pages().size() - 1);
            drawBody(graphics, entry, mx, my);
            if (preview == null) {
                // Every frame that shows a live entry reports it as viewed, which the unread
                // markers read.
                EncyclopediaClient.markViewed(entry.id());
            }
            MutableComponent footer = label("page", page + 1, entry.pages().size());
            // The "page n of m" footer is centred under the body, 6 pixels below the top of the
            // pagination buttons.
            graphics.m_280614_(f_96547_, footer, (int) (bodyArea.x()
                            + (bodyArea.width() - f_96547_.m_92852_(footer)) / 2),
                    previousPage.m_252907_() + 6, EncyclopediaPaper.ink(), false);
        } else {
            // With no entry there is no page layout to hit-test, so the snapshot is cleared.
            bodyFrame = null;
            List<FormattedCharSequence> empty = f_96547_.m_92923_(
                    label(search.isBlank() ? "empty" : "no_results"), (int) bodyArea.width() - 20);
            int y = (int) bodyArea.y() + 25;
            for (FormattedCharSequence line : empty) {
                graphics.m_280649_(f_96547_, line, (int) bodyArea.x() + 10, y, EncyclopediaPaper.muted(), false);
                y += layoutStyle.lineHeight();
            }
        }
        // Previous is active past the first page and next before the last. Both stay hidden unless
        // the entry has more than one page.
        previousPage.f_93623_ = entry != null && page > 0;
        nextPage.f_93623_ = entry != null && page + 1 < entry.pages().size();
        previousPage.f_93624_ = nextPage.f_93624_ = entry != null && entry.pages().size() > 1;
        // Widgets are positioned in book space, so they receive the local mouse position while the
        // viewport transform is pushed.
        super.m_88315_(graphics, mx, my, partialTick);
        viewport.pop(graphics);
        // Tooltips only appear when this screen is the one on top; in preview or under another
        // screen the tooltip state is reset.
        if (preview == null && f_96541_.f_91080_ == this) {
            var tooltipLines = new ArrayList<Component>();
            int hoveredRow = entryIndexAt(mx, my);
            if (hoveredRow >= 0) {
                Component name = filtered.get(hoveredRow).titleComponent();
                // A row's full title appears as a tooltip only when it is wider than the row label
                // and was cut off.
                if (f_96547_.m_92852_(name) > rowLabelWidth()) {
                    tooltipLines.add(name);
                }
            }
            Style hoveredStyle = textStyleAt(viewport.localX(mouseX), viewport.localY(mouseY));
            List<Component> link = QuestTooltip.hoverText(hoveredStyle);
            // Hover text from a styled span in the title or body wins over the row tooltip. The
            // tooltip is drawn after the viewport pop, in raw window coordinates with the viewport
            // scale.
            tooltip.render(graphics, f_96547_, link.isEmpty() ? tooltipLines : link, mouseX, mouseY, f_96543_, f_96544_,
                    (float) viewport.scale());
        } else {
            tooltip.reset();
        }
    }

    private void drawBookBackground(GuiGraphics graphics) {
        PlayerUiMaterials.ENCYCLOPEDIA_BOOK_BACKGROUND.draw(graphics, left, top);
        // The divider sits 282 pixels below the book's top, above the pagination row.
        EncyclopediaPaper.divider(graphics, (int) bodyArea.x(), top + 282, (int) bodyArea.width());
    }

    private int categoryCenter() {
        return (int) (categoryArea.x() + categoryArea.width() / 2);
    }

    private int categoryX(int index) {
        // Slot positions follow the carousel's fractional position. At position 1.0 with the 72
        // pixel spacing, index 2 starts at center + 72 - 32 = center + 40; index 1 is centred.
        return categoryCenter() + (int) Math.round((index - carousel.position()) * CATEGORY_SPACING) - CATEGORY_WIDTH / 2;
    }

    private UiRect categoryBounds(int index) {
        return new UiRect(categoryX(index), categoryArea.y() + 2, CATEGORY_WIDTH, CATEGORY_HEIGHT);
    }

    private int rowLabelWidth() {
        return (int) listArea.width() - EncyclopediaPaper.ROW_TEXT_INSET - EncyclopediaPaper.ROW_TEXT_END;
    }

    private int rowHeight() {
        return ROW_FACE_HEIGHT + layoutStyle.rowGap();
    }

    /**
     * Returns -1 outside the list, beyond the last row or in the gap between rows. With a 28 pixel
     * pitch and scroll 10, a point 40 below the list top gives content 50. That is row 1 at 22
     * into it, a hit. A point 45 below gives content 55, which is 27 into row 1, past the 24 pixel
     * face, so -1.
     */
    private int entryIndexAt(double x, double y) {
        if (!listArea.contains(x, y)) {
            return -1;
        }
        double content = y - listArea.y() + list.value();
        int index = (int) Math.floor(content / rowHeight());
        return index >= 0 && index < filtered.size() && content - index * rowHeight() < ROW_FACE_HEIGHT ? index : -1;
    }

    private record TitleLine(FormattedCharSequence text, UiRect bounds, double x, int y, float scale) {}

    /**
     * The title is clipped to its width. A title that fits is placed by the style's alignment
     * using the slack. A wider one waits a second after selection, then eases left by up to its
     * overflow and back. With a 200 wide area and a 260 wide title, the overflow is 60. About 3.14
     * seconds after the pause the title sits 60 pixels left; about 6.28 seconds after, it is back.
     */
    private TitleLine drawTitle(GuiGraphics graphics, Component title, int left, int y, float scale, int width) {
        UiRect clip = new UiRect(left, y - 2, width, 20);
        FormattedCharSequence line = title.m_7532_();
        try (ClipRegion ignored = ClipRegion.open(graphics, clip)) {
            double scaledWidth = f_96547_.m_92852_(title) * scale;
            double overflow = Math.max(0, -(width - scaledWidth));
            // Subtracting one second holds the title still for the first second after selection or
            // a page turn.
            double elapsed = Math.max(0, (System.nanoTime() - animationStart) / 1_000_000_000d - 1d);
            double slack = Math.max(0, width - scaledWidth);
            // Titles wider than the page swing back and forth to reveal the hidden part.
            double x = left + layoutStyle.titleAlignment().offset(slack) - overflow * (1 - Math.cos(elapsed)) / 2;
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85837_(x, y, 0);
            graphics.m_280168_().m_85841_(scale, scale, 1);
            graphics.m_280649_(f_96547_, line, 0, 0, EncyclopediaPaper.titleInk(), false);
            graphics.m_280262_();
            graphics.m_280168_().m_85849_();
            return new TitleLine(line, clip, x, y, scale);
        }
    }

    private void drawCategories(GuiGraphics graphics, int mx, int my) {
        // The set of categories with unread entries is gathered first; "all" shows a marker when
        // this set is not empty.
        Set<ResourceLocation> unreadCategories = new HashSet<>();
        for (EncyclopediaEntry entry : entries()) {
            if (isUnread(entry.id())) {
                unreadCategories.add(categoryOf(entry));
            }
        }
        try (ClipRegion ignored = ClipRegion.open(graphics, categoryArea)) {
            int visible = (int) Math.floor(carousel.position());
            // Draws six slots around the current position, two before and three after. floorMod
            // wraps them around the ring, so with four categories index -1 shows category 3.
            for (int index = visible - 2; index <= visible + 3; index++) {
                // With only the "all" tab, wrapping would repeat the same tab, so just index 0 is
                // drawn.
                if (categories.size() == 1 && index != 0) {
                    continue;
                }
                int category = Math.floorMod(index, categories.size());
                UiRect slot = categoryBounds(index);
                int x = (int) slot.x(), y = (int) slot.y();
                // Slots fully outside the strip are skipped; partly visible ones are cut by the
                // clip.
                if (x + CATEGORY_WIDTH <= categoryArea.x() || x >= categoryArea.right()) {
                    continue;
                }
                boolean selectedCategory = category == carousel.index();
                boolean hovered = categoryArea.contains(mx, my) && slot.contains(mx, my);
                EncyclopediaPaper.tab(graphics, x, y, CATEGORY_WIDTH, CATEGORY_HEIGHT, selectedCategory, hovered);
                Component title = categories.get(category).titleComponent();
                String visibleTitle = title.getString();
                int maxWidth = CATEGORY_WIDTH - 18;
                // Titles wider than 46 pixels are cut to make room for the ellipsis, then the
                // result is centred in the tab.
                if (f_96547_.m_92895_(visibleTitle) > maxWidth) {
                    visibleTitle = f_96547_.m_92834_(visibleTitle, maxWidth - f_96547_.m_92895_("…")) + "…";
                }
                graphics.m_280056_(f_96547_, visibleTitle,
                        x + (CATEGORY_WIDTH - f_96547_.m_92895_(visibleTitle)) / 2, y + 7,
                        selectedCategory ? EncyclopediaPaper.activeInk() : hovered
                                ? EncyclopediaPaper.ink() : EncyclopediaPaper.muted(), false);
                boolean unread = category == 0
                        ? !unreadCategories.isEmpty() : unreadCategories.contains(categories.get(category).id());
                if (unread) {
                    EncyclopediaPaper.unread(graphics, x + CATEGORY_WIDTH, y);
                }
            }
        }
        int topEdge = (int) categoryArea.y() + 2, middle = topEdge + 12, bottom = (int) categoryArea.bottom() - 2;
        // Masking off the alpha gives the same colour fully transparent. Each edge line fades in
        // from the top to full colour 12 pixels down, then fades out to the bottom.
        int color = QuestBookColors.current().encyclopedia().categoryEdge(), transparent = color & 0x00ffffff;
        for (int x : new int[] {(int) categoryArea.x() - 1, (int) categoryArea.right()}) {
            graphics.m_280024_(x, topEdge, x + 1, middle, transparent, color);
            graphics.m_280024_(x, middle, x + 1, bottom, color, transparent);
        }
        // The arrow hints appear only when there is more than the "all" tab to scroll to.
        if (categories.size() > 1) {
            graphics.m_280056_(f_96547_, "‹", left + 10, (int) categoryArea.y() + 10,
                    EncyclopediaPaper.muted(), false);
            graphics.m_280056_(f_96547_, "›", spine - 14, (int) categoryArea.y() + 10,
                    EncyclopediaPaper.muted(), false);
        }
    }

    private void drawList(GuiGraphics graphics, int mx, int my) {
        int hovered = entryIndexAt(mx, my);
        int left = (int) listArea.x(), width = (int) listArea.width();
        try (ScrollPanel.Content ignored = list.content(graphics)) {
            for (int index = 0; index < filtered.size(); index++) {
                int y = (int) listArea.y() + index * rowHeight();
                // Rows outside the scrolled view are skipped; only the visible slice is drawn.
                if (!list.visible(y, rowHeight())) {
                    continue;
                }
                EncyclopediaEntry entry = filtered.get(index);
                boolean active = entry.id().equals(selected);
                EncyclopediaPaper.row(graphics, left, y, width, ROW_FACE_HEIGHT, active, hovered == index);
                Component full = entry.titleComponent();
                // Long titles are cut to the label width minus the ellipsis width, keeping the
                // text styles. The cut text and "…" are joined and converted to display order
                // through the current language.
                FormattedCharSequence title = f_96547_.m_92852_(full) <= rowLabelWidth()
                        ? full.m_7532_() : Language.m_128107_().m_5536_(FormattedText.m_130773_(
                        f_96547_.m_92854_(full, rowLabelWidth() - f_96547_.m_92895_("…")),
                        FormattedText.m_130775_("…")));
                graphics.m_280649_(f_96547_, title, left + EncyclopediaPaper.ROW_TEXT_INSET, y + 8, active
                        ? EncyclopediaPaper.activeInk() : EncyclopediaPaper.ink(), false);
                if (isUnread(entry.id())) {
                    EncyclopediaPaper.unread(graphics, left + width, y);
                }
            }
        }
        // The scrollbar is drawn after the clipped content closes, so it is not cut by the list
        // clip.
        list.scrollbar().render(graphics, ScrollbarSkins.paper(physicalScale()), mx, my, false);
        EncyclopediaPaper.divider(graphics, left, (int) listArea.y() - 8, width);
        EncyclopediaPaper.divider(graphics, left, (int) listArea.bottom() + 8, width);
    }

    /**
     * One laid-out block. y is relative to the top of the page content. width and imageHeight are
     * used only by media blocks; text blocks carry their wrapped lines.
     */
    private record Content(EncyclopediaEntry.Block block, List<FormattedCharSequence> lines,
                           int y, int height, int width, int imageHeight) {}

    /**
     * Snapshot of the last drawn page: entry, page, block layout and scroll at draw time. Hit
     * tests reuse it instead of laying out again.
     */
    private record BodyFrame(EncyclopediaEntry entry, int page,
                              List<Content> contents, double scroll) {}

    private void drawBody(GuiGraphics graphics, EncyclopediaEntry entry, int mx, int my) {
        var contents = new ArrayList<Content>();
        int y = 0;
        boolean previousMedia = false;
        for (EncyclopediaEntry.Block block : entry.pages().get(page).blocks()) {
            boolean media = block.type() != EncyclopediaEntry.Kind.TEXT;
            // An 8 pixel gap separates a media block from whatever is next to it, but not two text
            // blocks. Text, image, text puts the image at the first text's height + 8 and the
            // second text 8 below the image frame.
            if (!contents.isEmpty() && (media || previousMedia)) {
                y += 8;
            }
            if (!media) {
                // Text wraps 4 pixels short of the body width.
                List<FormattedCharSequence> lines = f_96547_.m_92923_(block.textComponent(), (int) bodyArea.width() - 4);
                int height = lines.size() * layoutStyle.lineHeight();
                contents.add(new Content(block, lines, y, height, 0, 0));
                y += height;
            } else {
                // Media is fitted to the body width; the frame height used for spacing can exceed
                // the image height, and the image is centred inside it.
                EncyclopediaMedia.Size fitted = EncyclopediaMedia.size(block.value()).fitInFrame((int) bodyArea.width());
                contents.add(new Content(block, List.of(), y, fitted.frameHeight(), fitted.width(), fitted.height()));
                y += fitted.frameHeight();
            }
            previousMedia = media;
        }
        body.layout(bodyArea, y);
        // The snapshot is taken after layout so its scroll matches the content drawn this frame.
        bodyFrame = new BodyFrame(entry, page, contents, body.value());
        try (ScrollPanel.Content ignored = body.content(graphics)) {
            for (Content content : contents) {
                int top = (int) bodyArea.y() + content.y();
                if (!body.visible(top, content.height())) {
                    continue;
                }
                if (content.block().type() == EncyclopediaEntry.Kind.TEXT) {
                    int lineY = top;
                    for (FormattedCharSequence line : content.lines()) {
                        graphics.m_280649_(f_96547_, line, (int) bodyArea.x(), lineY, EncyclopediaPaper.ink(), false);
                        lineY += layoutStyle.lineHeight();
                    }
                } else {
                    EncyclopediaMedia media = EncyclopediaMedia.get(content.block().value());
                    int mediaLeft = (int) (bodyArea.x() + (bodyArea.width() - content.width()) / 2);
                    int mediaY = top + (content.height() - content.imageHeight()) / 2;
                    if (media.ready()) {
                        media.render(graphics, mediaLeft, mediaY, content.width(), content.imageHeight(),
                                (System.nanoTime() - animationStart) / 1_000_000L);
                    } else {
                        // Until media is ready, a missing or loading message is shown, wrapped to
                        // the frame width less 12 but never below 20. Each wrapped line goes 12
                        // pixels lower.
                        MutableComponent label = label(media.failed() ? "missing_media" : "loading_media");
                        for (FormattedCharSequence line : f_96547_.m_92923_(label, Math.max(20, content.width() - 12))) {
                            graphics.m_280649_(f_96547_, line, mediaLeft + 6, top + content.height() / 2 - 4,
                                    EncyclopediaPaper.muted(), false);
                            top += 12;
                        }
                    }
                }
            }
        }
        body.scrollbar().render(graphics, ScrollbarSkins.paper(physicalScale()), mx, my, false);
    }

    private Style textStyleAt(double mx, double my) {
        BodyFrame snapshot = bodyFrame;
        // Only a snapshot of the entry and page on screen now is used. It is compared by
        // reference, so an entry object replaced by a refresh also counts as stale. titleLine is
        // set earlier in the same frame as bodyFrame, so it is present whenever the snapshot
        // passes.
        if (snapshot == null || snapshot.entry() != entry() || snapshot.page() != page) {
            return null;
        }
        // Title coordinates are undone from the title's translation and scale so the point is
        // measured in unscaled text pixels.
        if (titleLine.bounds().contains(mx, my)) {
            return lineStyleAt(titleLine.text(), (mx - titleLine.x()) / titleLine.scale(),
                    (my - titleLine.y()) / titleLine.scale());
        }
        // While the body scrollbar is being dragged, no body text reports a style.
        if (!bodyArea.contains(mx, my) || body.scrollbar().dragging()) {
            return null;
        }
        // Adds the scroll back to get a position in page content. Media blocks have no lines and
        // are skipped, and the line index is the offset divided by the line height.
        double contentY = my + snapshot.scroll() - bodyArea.y();
        for (Content content : snapshot.contents()) {
            double y = contentY - content.y();
            if (y < 0 || y >= content.height() || content.lines().isEmpty()) {
                continue;
            }
            int line = (int) (y / layoutStyle.lineHeight());
            return lineStyleAt(content.lines().get(line), mx - bodyArea.x(),
                    y - line * layoutStyle.lineHeight());
        }
        return null;
    }

    private Style lineStyleAt(FormattedCharSequence line, double x, double y) {
        // A point outside the line's drawn width, or outside one font line's height, has no style;
        // otherwise the style under x is taken from the font's splitter.
        return x < 0 || x >= f_96547_.m_92724_(line) || y < 0 || y >= f_96547_.f_92710_
                ? null : f_96547_.m_92865_().m_92338_(line, (int) x);
    }

    @Override
    public boolean m_5561_(Style style) {
        ClickEvent event = style == null ? null : style.m_131182_();
        // CHANGE_PAGE values are 1-based page numbers. "2" goes to index 1. Zero, negatives,
        // unparsable text and out-of-range pages return false. Any other click event goes to the
        // base handler.
        if (!m_96638_() && event != null && event.m_130622_() == ClickEvent.Action.CHANGE_PAGE) {
            try {
                int requested = Integer.parseInt(event.m_130623_());
                return requested > 0 && goToPage(requested - 1);
            } catch (NumberFormatException ignored) {
                return false;
            }
        }
        return super.m_5561_(style);
    }

    private void clickSound() {
        f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1));
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        double mx = viewport.localX(mouseX), my = viewport.localY(mouseY);
        // Scrollbar grabs are tested before anything else, since their hit areas sit just past the
        // list and body edges.
        if (button == 0 && (list.scrollbar().press(mx, my, button) || body.scrollbar().press(mx, my, button))) {
            return true;
        }
        if (button == 0 && categoryArea.contains(mx, my)) {
            // A press in the carousel only starts a possible drag. Selection is decided on
            // release, depending on whether the pointer moved more than 3 pixels.
            m_7522_(null);
            categoryPressed = true;
            categoryDragged = false;
            categoryPressX = mx;
            carousel.press(mx);
            return true;
        }
        // Clicks anywhere in the list are consumed, even in row gaps, and only a row face changes
        // the selection.
        if (button == 0 && listArea.contains(mx, my)) {
            int selectedRow = entryIndexAt(mx, my);
            if (selectedRow >= 0) {
                select(filtered.get(selectedRow).id());
                clickSound();
            }
            return true;
        }
        // A click on styled text in the title or body runs its click event, such as a page link.
        if (button == 0 && m_5561_(textStyleAt(mx, my))) {
            return true;
        }
        // The base handler gets book-space coordinates because the widgets are laid out in book
        // space.
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double mx = viewport.localX(mouseX), my = viewport.localY(mouseY);
        if (categoryPressed) {
            // Movement beyond 3 pixels from the press marks the gesture as a drag, which cancels
            // the click-to-select on release.
            categoryDragged |= Math.abs(mx - categoryPressX) > 3;
            carousel.drag(mx, CATEGORY_SPACING);
            return true;
        }
        if (list.scrollbar().dragging()) {
            list.scrollbar().dragTo(my);
            return true;
        }
        if (body.scrollbar().dragging()) {
            body.scrollbar().dragTo(my);
            return true;
        }
        // Drag deltas are also converted to book space before reaching the widgets.
        return super.m_7979_(mx, my, button, viewport.localDelta(dragX), viewport.localDelta(dragY));
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && categoryPressed) {
            if (!categoryDragged) {
                double mx = viewport.localX(mouseX), my = viewport.localY(mouseY);
                // Rounds the release point to the nearest slot. At position 2.0, a release 80
                // pixels right of centre gives 2 + 80 / 72 ≈ 3.11, so slot 3. The tab bounds are
                // then checked, so the gap between tabs selects nothing. floorMod maps the slot
                // back into the category ring.
                int clicked = (int) Math.round(carousel.position()
                        + (mx - categoryCenter()) / (double) CATEGORY_SPACING);
                if (categoryArea.contains(mx, my) && categoryBounds(clicked).contains(mx, my)) {
                    carousel.select(Math.floorMod(clicked, categories.size()));
                    clickSound();
                }
            }
            carousel.release();
            categoryPressed = false;
            return true;
        }
        // The non-short-circuit | makes sure both scrollbars are released even when the first one
        // reports a release.
        boolean handled = button == 0 && (list.scrollbar().release() | body.scrollbar().release());
        return handled || super.m_6348_(viewport.localX(mouseX), viewport.localY(mouseY), button);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double wheel) {
        double mx = viewport.localX(mouseX), my = viewport.localY(mouseY);
        // The wheel is routed by area. The carousel steps by the wheel directly. The list scrolls
        // 25 pixels per notch and the body 30. The sign is flipped so wheel up moves the content
        // up.
        if (categoryArea.contains(mx, my)) {
            carousel.wheel(wheel);
            return true;
        }
        if (listArea.contains(mx, my) || list.scrollbar().hovered(mx, my)) {
            list.wheel(-wheel * 25);
            return true;
        }
        if (bodyArea.contains(mx, my) || body.scrollbar().hovered(mx, my)) {
            body.wheel(-wheel * 30);
            return true;
        }
        return super.m_6050_(mx, my, wheel);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Page keys only turn pages while the search box is not focused; otherwise the keys go to
        // the base handling.
        if (!searchBox.m_93696_()) {
            // Page Down / Page Up turn the page.
            if (key == 267) {
                turn(1);
                return true;
            }
            if (key == 266) {
                turn(-1);
                return true;
            }
        }
        return super.m_7933_(key, scan, modifiers);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7861_() {
        // Leaving the screen drops any carousel or scrollbar grab so none is still held when the
        // screen is shown again.
        carousel.release();
        list.scrollbar().release();
        body.scrollbar().release();
    }
}
