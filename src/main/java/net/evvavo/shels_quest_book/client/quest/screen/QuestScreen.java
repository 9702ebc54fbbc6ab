/*
 * Renders a two-page quest journal from the progress entries the server sends: a sidebar lists
 * quests in collapsible category sections with a search box, and a right page shows the selected
 * quest's description, objectives, notes and rewards. The entries list holds all quest state, and
 * the filters, the active bookmark and the search text narrow it through accepted() and
 * listRows(), while selectDefault() keeps the selection inside the filtered set. m_7856_ computes
 * every coordinate in a fixed 500×320 logical book and creates the widgets. Each frame, renderBook
 * re-runs the footer and list layout before drawing, so scroll offsets and button positions follow
 * content changes. Pointer input is mapped into logical space through the viewport before any hit
 * test, and the static receive method routes new packets to whichever quest screen is open.
 */
package net.evvavo.shels_quest_book.client.quest.screen;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.capability.currency.CurrencyCapability;
import net.evvavo.shels_quest_book.capability.currency.CurrencyData;
import net.evvavo.shels_quest_book.client.dialogue.screen.DialogueScreen;
import net.evvavo.shels_quest_book.client.quest.hud.QuestHud;
import net.evvavo.shels_quest_book.client.quest.input.QuestKeyBindings;
import net.evvavo.shels_quest_book.client.quest.layout.ClientQuestCategories;
import net.evvavo.shels_quest_book.client.quest.layout.QuestBookLayout;
import net.evvavo.shels_quest_book.client.quest.layout.QuestFilters;
import net.evvavo.shels_quest_book.client.quest.layout.QuestFooterLayout;
import net.evvavo.shels_quest_book.client.quest.layout.QuestListSections;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestBookMaterials;
import net.evvavo.shels_quest_book.client.quest.render.QuestCategoryColors;
import net.evvavo.shels_quest_book.client.quest.render.QuestCategoryIcons;
import net.evvavo.shels_quest_book.client.quest.render.QuestRepeatCountdown;
import net.evvavo.shels_quest_book.client.quest.render.QuestRewards;
import net.evvavo.shels_quest_book.client.quest.render.QuestText;
import net.evvavo.shels_quest_book.client.quest.sound.QuestBookSounds;
import net.evvavo.shels_quest_book.client.quest.tracking.QuestTrackingClient;
import net.evvavo.shels_quest_book.client.quest.widget.FlatEditBox;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.render.QuestSkinStyle;
import net.evvavo.shels_quest_book.client.render.UiSkins;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;
import net.evvavo.shels_quest_book.client.ui.render.ScrollbarSkins;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;
import net.evvavo.shels_quest_book.client.ui.widget.StyledButton;
import net.evvavo.shels_quest_book.config.client.ClientConfig;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SConfirmQuestPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.quest.definition.QuestCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestObjectiveRule;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;

import org.jetbrains.annotations.NotNull;

/**
 * Builds on QuestBookScreen, whose bookmark, tooltip and widget handling is reached through super
 * calls and the inherited renderBookTooltip and describe.
 */
public class QuestScreen extends QuestBookScreen {
    /**
     * Fixed logical book size, which m_7856_ centres in the viewport; a 700-wide viewport gives
     * left = (700 − 500) / 2 = 100.
     */
    private static final int BOOK_WIDTH = 500;
    private static final int BOOK_HEIGHT = 320;
    /**
     * Extra gap between the search row and the first list row, added into listTop.
     */
    private static final int LIST_TOP_PADDING = 2;
    /**
     * In preview mode the book is laid out at scale 1 with the fixed size, the balance shows 120,
     * the screen dimmer is skipped and the hotkey path is not involved; only the package-private
     * constructor sets it.
     */
    private final boolean preview;
    /**
     * Always an immutable copy, replaced as a whole by update rather than edited in place.
     */
    private List<S2CQuestProgressPacket.Entry> entries;
    /**
     * Quest shown on the right page, or null when no quest passes the filters; it is compared by
     * id because update swaps in new definition objects.
     */
    private QuestDefinition selected;
    private Button confirmButton, trackButton;
    /**
     * Set when a confirm packet is sent and cleared by the next update, so the confirm button
     * cannot send twice while waiting for the server.
     */
    private boolean awaitingConfirmation;
    /**
     * Null stands for the all-categories bookmark; together with completedView it tells which
     * bookmark is the active one.
     */
    private QuestPrimaryCategory category;
    private boolean completedView;
    /**
     * Starts with two status sets; selectCategory later replaces the states with either COMPLETED
     * alone or ACTIVE and READY.
     */
    private final QuestFilters filters = new QuestFilters(
            EnumSet.of(QuestProgress.Status.ACTIVE, QuestProgress.Status.READY, QuestProgress.Status.COMPLETED),
            EnumSet.of(QuestProgress.Status.ACTIVE, QuestProgress.Status.READY));
    /**
     * Logical-pixel layout computed in m_7856_; renderBook also recomputes contentTop each frame
     * from the real title height, and layoutFooter recomputes contentBottom from the footer
     * height.
     */
    private int left, logicalWidth, logicalHeight, top, panelWidth, panelHeight, spine, contentTop, contentBottom,
            contentHeight, listHeight;
    /**
     * Null until m_7856_ first runs, which update checks before asking for a rebuild; it supplies
     * the scale and the toLocal mapping used for all pointer input.
     */
    private QuestBookLayout viewport;
    /**
     * Detail page offset, read back from detailPanel after each motion update or layout;
     * listScroll plays the same role for the list panel.
     */
    private double scroll;
    private final ScrollPanel detailPanel = new ScrollPanel(), listPanel = new ScrollPanel();
    private double listScroll;
    private QuestSkinStyle.Book bookStyle;
    private int listHeaderY;
    private int listTop;
    private EditBox searchBox;
    private String search = "";
    /**
     * Category ids whose quest rows are hidden; m_7856_ never clears it, so collapsed sections
     * survive a rebuild.
     */
    private final Set<ResourceLocation> collapsedSections = new HashSet<>();
    /**
     * One header button per known category, rebuilt in m_7856_ and positioned every frame by
     * layoutList.
     */
    private final Map<ResourceLocation, SectionButton> sectionButtons = new HashMap<>();
    /**
     * ClientQuestCategories revision at the time the section buttons were built; a mismatch in
     * update or rendering triggers m_232761_.
     */
    private long categoryRevision;
    private final QuestRewards rewardDisplay = new QuestRewards();
    /**
     * Filled by drawCurrency while the pointer is over the balance bookmark, and preferred over
     * the reward tooltip in m_88315_.
     */
    private List<Component> currencyTooltip = List.of();
    /**
     * One-shot flag, so only the first m_7856_ scrolls the list to bring the initial selection
     * into view.
     */
    private boolean revealInitialSelection = true;

    public QuestScreen(List<S2CQuestProgressPacket.Entry> entries) {
        this(entries, false);
    }

    /**
     * At this point the category is null and the search is empty, so listRows yields every quest
     * that passes the default filters, with header rows dropped.
     */
    QuestScreen(List<S2CQuestProgressPacket.Entry> entries, boolean preview) {
        super(Component.m_237115_("screen.shels_quest_book.quests"));
        this.preview = preview;
        this.entries = List.copyOf(entries);
        var accepted = listRows().stream()
                .filter(row -> !row.header())
                .map(QuestListSections.Row::quest)
                .toList();
        // Prefers the first listed quest the HUD is tracking, otherwise the first listed quest, or
        // null if nothing is listed.
        this.selected = accepted.stream().filter(q -> QuestHud.tracking(q.id())).findFirst().orElse(accepted.isEmpty() ? null : accepted.get(0));
    }

    /**
     * Runs m_6575_ with the book's own size, so in preview the viewport and the book coincide at
     * scale 1.
     */
    void initPreview(Minecraft minecraft) { m_6575_(minecraft, BOOK_WIDTH, BOOK_HEIGHT); }

    /** The journal hotkey closes the screen unless the search box has focus. */
    @Override public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // While the search box is focused, keys go to normal handling so that typing the hotkey's
        // character enters text.
        if (searchBox != null && searchBox.m_93696_()) return super.m_7933_(keyCode, scanCode, modifiers);
        if (QuestKeyBindings.JOURNAL.m_90832_(keyCode, scanCode)) {
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /** Sync open quest UI without forcibly interrupting higher priority dialogue. */
    public static void receive(S2CQuestProgressPacket packet) {
        var mc = Minecraft.m_91087_();
        // HUD and repeat-countdown state take the packet first, whatever screen is open.
        QuestHud.receive(packet);
        QuestRepeatCountdown.receive(packet);
        // Each branch is exclusive and hands the new entries to the open quest-related screen so
        // it refreshes in place.
        if (mc.f_91080_ instanceof QuestHudLayoutScreen editor) editor.update(packet.entries());
        else if (mc.f_91080_ instanceof QuestSettingsScreen settings) settings.update(packet.entries());
        else if (mc.f_91080_ instanceof QuestScreen screen) {
            screen.update(packet.entries());
        } else if (mc.f_91080_ instanceof QuestFilterScreen filter) {
            filter.update(packet.entries());
        } else if (mc.f_91080_ instanceof RandomRewardPoolScreen pool) pool.update(packet.entries());
        else if (mc.f_91080_ instanceof DialogueScreen dialogue &&
                dialogue.followingScreen() instanceof QuestScreen pending) pending.update(packet.entries());
        else if (packet.openPanel() && mc.f_91074_ != null && mc.f_91074_.m_6084_())
            DialogueScreen.openAfterClose(new QuestScreen(packet.entries()));
    }

    /**
     * Keeps the selection by id if it is still visible and resets the detail scroll if the
     * selection changed or its stage moved, for example when the same quest advances from stage 1
     * to stage 2.
     */
    void update(List<S2CQuestProgressPacket.Entry> updated) {
        String selectedId = selected == null ? "" : selected.id();
        // Read before entries is replaced, because selectedEntry looks the quest up in the current
        // list.
        int previousStage = selectedEntry() == null ? 0 : selectedEntry().stageIndex();
        entries = List.copyOf(updated);
        // Any new packet counts as the answer to a pending confirmation and re-enables the button.
        awaitingConfirmation = false;
        selectDefault();
        if (selected == null || !selected.id().equals(selectedId) || selectedEntry().stageIndex() != previousStage)
            scroll = detailPanel.motion().jumpTo(0);
        // A null viewport means the screen has not been initialised yet, so there is nothing to
        // rebuild.
        if (viewport != null && categoryRevision != ClientQuestCategories.revision()) m_232761_();
    }
    /**
     * Quests that pass filters.matchesJournal, in entries order, taken from each entry's
     * displayQuest; the search text is not applied here.
     */
    private List<QuestDefinition> accepted() {
        List<QuestDefinition> result = new ArrayList<>();
        for (var entry : entries) if (filters.matchesJournal(entry)) result.add(entry.displayQuest());
        return result;
    }
    /**
     * Linear search by id; returns null when nothing is selected or no entry carries that id.
     */
    private S2CQuestProgressPacket.Entry selectedEntry() {
        return selected == null ? null : entries.stream().filter(entry -> entry.quest().id().equals(selected.id())).findFirst().orElse(null);
    }
    private boolean isSelected(QuestDefinition quest) { return selected != null && selected.id().equals(quest.id()); }

    /**
     * Applies the clicked bookmark's category and status set to the filters, and clears the
     * selection so that selectDefault picks the first visible quest instead of keeping the old
     * one. Both panels then jump to the top.
     */
    private void selectCategory(QuestPrimaryCategory next, boolean completed) {
        filters.categoryOnly(next);
        filters.states(completed ? EnumSet.of(QuestProgress.Status.COMPLETED)
                : EnumSet.of(QuestProgress.Status.ACTIVE, QuestProgress.Status.READY));
        category = next;
        completedView = completed;
        selected = null;
        selectDefault();
        scroll = detailPanel.motion().jumpTo(0);
        listScroll = listPanel.motion().jumpTo(0);
    }

    /**
     * Keeps the selection if it still passes the filters and resets both scroll positions.
     */
    void filtersChanged() {
        selectDefault();
        scroll = detailPanel.motion().jumpTo(0);
        listScroll = listPanel.motion().jumpTo(0);
    }
    /**
     * True only on the all-categories bookmark; filterStates is false only on the completed
     * bookmark. The filter button uses both to decide when to show its changed look.
     */
    boolean filterCategories() { return category == null; }
    boolean filterStates() { return !completedView; }

    /**
     * Uses accepted() rather than listRows(), so the selection can stay on a quest that the search
     * or a collapsed section currently hides from the list.
     */
    private void selectDefault() {
        var visible = accepted();
        String id = selected == null ? "" : selected.id();
        selected = visible.stream().filter(q -> q.id().equals(id)).findFirst().orElse(visible.isEmpty() ? null : visible.get(0));
    }

    /**
     * Search is a case-insensitive substring match on title text in the ROOT locale, and a blank
     * query matches all; " Wolf " becomes "wolf" and matches "Lone Wolves". QuestListSections then
     * groups the matches into header and quest rows, honouring collapsedSections.
     */
    private List<QuestListSections.Row> listRows() {
        String query = search.strip().toLowerCase(java.util.Locale.ROOT);
        var matching = accepted().stream()
                .filter(quest -> query.isEmpty() ||
                        quest.text("title").getString().toLowerCase(java.util.Locale.ROOT).contains(query))
                .toList();
        return QuestListSections.forCategory(matching, category, collapsedSections);
    }

    /**
     * Header rows are a fixed 20 pixels, the same height as SectionButton; quest rows depend on
     * how many title lines wrap.
     */
    private int rowHeight(QuestListSections.Row row) { return row.header() ? 20 : entryHeight(row.quest()); }

    /**
     * Sums row heights plus gaps into listHeight, gives the list area and content height to
     * listPanel, then walks the rows to place each section header at its scrolled y. With listTop
     * 100 and listScroll 30.6, the first row sits at 100 − 30 = 70.
     */
    private void layoutList() {
        var rows = listRows();
        listHeight = rows.stream().mapToInt(row -> rowHeight(row) + bookStyle.rowGap()).sum();
        listPanel.layout(UiRect.edges(left + 12, listTop, spine - 7, contentBottom), listHeight);
        listPanel.scrollbar().layout(
                UiRect.edges(listScrollbarX(), listTop, listScrollbarX() + 4, contentBottom),
                UiRect.edges(listScrollbarX() - 1, listTop, listScrollbarX() + 6, contentBottom),
                bookStyle.scrollbarThumbMin());
        // Read back after layout so the row positions below use the panel's current value.
        listScroll = listPanel.motion().value();
        // Every header starts with f_93624_ false, so buttons for categories that have no rows in
        // the current list stay off.
        sectionButtons.values().forEach(button -> button.f_93624_ = false);
        // Floored; the leftover fraction is applied as a translation when drawing and as an offset
        // in hit tests.
        int y = listTop - (int) Math.floor(listScroll);
        for (var row : rows) {
            if (row.header()) {
                var button = sectionButtons.get(row.categoryId());
                button.m_253211_(y);
                // Overlap test against the list area: with listTop 100, a header at y 85 still
                // counts, since 85 + 20 > 100.
                button.f_93624_ = y < contentBottom && y + 20 > listTop;
                // The message names the action a click performs, expand or collapse, with the
                // category's name as its argument.
                button.m_93666_(Component.m_237110_(
                        collapsedSections.contains(row.categoryId()) ? "quest.shels_quest_book.category.expand"
                                : "quest.shels_quest_book.category.collapse",
                        Component.m_237115_(ClientQuestCategories.get(row.categoryId()).name())));
            }
            y += rowHeight(row) + bookStyle.rowGap();
        }
    }

    private void toggleSection(ResourceLocation entry) {
        // remove returns false when the id was absent, so the id is added instead, which turns the
        // call into a toggle.
        if (!collapsedSections.remove(entry)) collapsedSections.add(entry);
        // Relaid out at once so the headers below move before the next frame.
        layoutList();
    }

    /**
     * Computes every logical coordinate and recreates all widgets. The order matters: bookStyle
     * and spine must exist before the search box, section buttons before layoutList, and the
     * footer buttons before layoutFooter. layoutFooter must run before layoutList because
     * contentBottom comes from the footer height.
     */
    @Override protected void m_7856_() {
        super.m_7856_();
        // Drops any scrollbar drag in progress, since the geometry is about to change.
        detailPanel.scrollbar().release();
        listPanel.scrollbar().release();
        // Preview uses scale 1 at the book size; otherwise the layout comes from the screen size
        // and the window's m_85449_ value.
        viewport = preview ? new QuestBookLayout(1, BOOK_WIDTH, BOOK_HEIGHT)
                : QuestBookLayout.of(f_96543_, f_96544_, f_96541_.m_91268_().m_85449_());
        logicalWidth = viewport.width();
        logicalHeight = viewport.height();
        panelWidth = BOOK_WIDTH;
        panelHeight = BOOK_HEIGHT;
        // Centres the book; a 640×360 viewport gives left 70 and top 20, and a viewport smaller
        // than the book gives negative values.
        left = (logicalWidth - panelWidth) / 2;
        top = (logicalHeight - panelHeight) / 2;
        bookStyle = UiSkins.questStyle().book();
        spine = left + bookStyle.sidebarWidth();
        // Initial value only; renderBook replaces it every frame once the title height is known.
        contentTop = top + bookStyle.currencyBookmark().minY() + 20 + bookStyle.detailTopGap();
        int headerY = bookStyle.listHeaderY();
        // When the style places bookmarks, the header is pushed at least 27 pixels below their
        // top; a bookmarkY of 10 gives a headerY of at least 37.
        if (bookStyle.bookmarkY() >= 0) headerY = Math.max(headerY,
                bookStyle.bookmarkY() + 23 + 4);
        listHeaderY = top + headerY;
        // With listHeaderY 60, the search row is at 92 and listTop is 92 + 24 + 2 = 118.
        int searchY = listHeaderY + 32;
        listTop = searchY + 24 + LIST_TOP_PADDING;
        // The width leaves room for the filter button at spine − 38 and never drops below 16; a
        // 170-pixel sidebar gives 101.
        searchBox = m_142416_(new SearchBox(
                left + 22, searchY + 4, Math.max(16, spine - left - 69)));
        searchBox.m_94199_(128);
        searchBox.m_94182_(false);
        QuestBookColors colors = QuestBookColors.current();
        searchBox.m_94202_(colors.text());
        searchBox.m_94205_(colors.muted());
        searchBox.m_257771_(Component.m_237115_("quest.shels_quest_book.search_hint")
                .m_130938_(style -> style.m_178520_(colors.muted())));
        // Restores the text from the search field, which outlives the widget across rebuilds.
        searchBox.m_94144_(search);
        // Each edit resets the list to the top, so new results start in view.
        searchBox.m_94151_(value -> {
            search = value;
            listScroll = listPanel.motion().jumpTo(0);
        });
        // The filter screen receives this screen's own filters object, so changes made there act
        // here directly.
        m_142416_(describe(new Button(spine - 38, searchY, 21, 17,
                Component.m_237115_("quest.shels_quest_book.admin.filter_title"),
                button -> f_96541_.m_91152_(new QuestFilterScreen(this, filters)),
                Button.f_252438_) {
            @Override protected void m_87963_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partial) {
                // && binds tighter than ||: the changed look shows when categories are narrowed on
                // the all-categories bookmark, or when the states differ from ACTIVE plus READY
                // outside the completed view.
                boolean changed = filterCategories() && !filters.allCategories() || filterStates() &&
                        !filters.statesExactly(EnumSet.of(QuestProgress.Status.ACTIVE, QuestProgress.Status.READY));
                (changed ? QuestBookMaterials.FILTER_CHANGED : m_198029_() ? QuestBookMaterials.FILTER_HOVER
                        : QuestBookMaterials.FILTER).draw(graphics, m_252754_(), m_252907_());
                // Centres the icon in the 21×17 button; a 13-wide icon sits 4 pixels in.
                GuiIcons.FILTER.draw(graphics, m_252754_() + (f_93618_ - GuiIcons.FILTER.width()) / 2,
                        m_252907_() + (f_93619_ - GuiIcons.FILTER.height()) / 2,
                        0xff000000 | QuestBookColors.current().text());
            }
        }, Component.m_237115_("quest.shels_quest_book.admin.filter_title")));
        // Section buttons are rebuilt from the current category list, and the revision is recorded
        // so that a later change triggers another rebuild.
        sectionButtons.clear();
        categoryRevision = ClientQuestCategories.revision();
        for (QuestCategory entry : ClientQuestCategories.all())
            sectionButtons.put(entry.id(), m_142416_(new SectionButton(entry.id())));
        // The bookmark row is added with useCurrent false, and each bookmark is wrapped by
        // describe with its own message.
        addBookmarks(button -> m_142416_(describe(button, button.m_6035_())), left, top, false);
        // Both footer buttons start on this line; layoutFooter gives them their final position and
        // width.
        int footerY = top + panelHeight - bookStyle.footerBottomInset() - 17;
        confirmButton = m_142416_(new PaperButton(detailX(), footerY, 70,
                Component.m_237115_("quest.shels_quest_book.confirm_button"), b -> {
            // Ignores clicks with no selection or while a confirmation is pending, which prevents
            // duplicate packets.
            if (selected == null || awaitingConfirmation) return;
            awaitingConfirmation = true;
            QuestNetworkHandler.sendToServer(new C2SConfirmQuestPacket(selected.id()));
        }));
        confirmButton.f_93624_ = false;
        // Width capped at 84 and at the space left before the right page edge minus 34.
        int trackWidth = Math.min(84, left + panelWidth - 34 - detailX());
        trackButton = m_142416_(new PaperButton(detailX(), footerY, trackWidth,
                Component.m_237115_("quest.shels_quest_book.hud.track"), b -> {
            if (selected != null) QuestHud.toggle(selected.id());
        }));
        trackButton.f_93624_ = false;
        layoutFooter();
        layoutList();
        // Walks the rows, summing heights and gaps, until it reaches the selected quest, then
        // scrolls so that row's bottom meets the list's bottom edge, or stays at 0 if it already
        // fits. With an offset of 300, a row of 46 and an area of 180, the scroll becomes 166.
        if (revealInitialSelection) {
            revealInitialSelection = false;
            if (selected != null) {
                int offset = 0;
                for (var row : listRows()) {
                    if (!row.header() && row.quest().id().equals(selected.id())) {
                        listScroll = listPanel.motion().jumpTo(Math.max(0,
                                offset + rowHeight(row) - (contentBottom - listTop)));
                        break;
                    }
                    offset += rowHeight(row) + bookStyle.rowGap();
                }
                // Runs again so the section headers reflect the new scroll.
                layoutList();
            }
        }
    }

    /**
     * Confirm appears only for READY quests with MANUAL completion; track appears for ACTIVE or
     * READY quests. Only the shown buttons are arranged, each at least 70 wide or text width plus
     * 16, so an 80-pixel label gets 96.
     */
    private void layoutFooter() {
        confirmButton.f_93624_ = selected != null && status(selected) == QuestProgress.Status.READY && selected.completion() == QuestDefinition.CompletionMode.MANUAL;
        confirmButton.f_93623_ = !awaitingConfirmation;
        trackButton.f_93624_ = selected != null && (status(selected) == QuestProgress.Status.ACTIVE || status(selected) == QuestProgress.Status.READY);
        if (trackButton.f_93624_) {
            // The label is track when the quest is not tracked, cancel-search while the tracking
            // client is still searching, and stop otherwise.
            trackButton.m_93666_(Component.m_237115_(!QuestHud.tracking(selected.id()) ? "quest.shels_quest_book.hud.track"
                    : QuestTrackingClient.searching(selected.id()) ? "quest.shels_quest_book.tracking.cancel_search"
                    : "quest.shels_quest_book.hud.stop"));
        }
        ArrayList<Button> buttons = new ArrayList<>();
        if (confirmButton.f_93624_) buttons.add(confirmButton);
        if (trackButton.f_93624_) buttons.add(trackButton);
        int footerBottom = top + panelHeight - bookStyle.footerBottomInset();
        QuestFooterLayout layout = QuestFooterLayout.arrange(detailX(), left + panelWidth - UiSkins.questStyle().footerInset(),
                footerBottom, buttons.stream().map(button -> Math.max(70,
                        f_96547_.m_92852_(button.m_6035_()) + 16)).toList());
        // The list and detail areas end 3 pixels above the footer, so they shrink when footer
        // buttons appear.
        contentBottom = footerBottom - layout.height() - 3;
        for (int index = 0; index < buttons.size(); index++) {
            Button button = buttons.get(index);
            QuestFooterLayout.Box box = layout.buttons().get(index);
            button.m_252865_(box.x());
            button.m_253211_(box.y());
            button.m_93674_(box.width());
        }
    }

    @Override public void m_86600_() {
        // Closes the screen when there is no client or player, or when the player fails m_6084_.
        if (f_96541_ == null || f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_()) m_7379_();
        if (searchBox != null) searchBox.m_94120_();
    }

    @Override public boolean m_7043_() { return false; }

    /**
     * Wheel input is ignored while either scrollbar is dragged. Left of the spine it scrolls the
     * list, elsewhere the detail page, at 20 pixels per notch with the sign flipped, so a value of
     * 1 scrolls up by 20.
     */
    @Override public boolean m_6050_(double mouseX, double mouseY, double scroll) {
        if (listPanel.scrollbar().dragging() || detailPanel.scrollbar().dragging()) return true;
        // Hover is cleared because the content moves under the pointer.
        rewardDisplay.clearHover();
        mouseX = viewport.toLocal(mouseX); mouseY = viewport.toLocal(mouseY);
        if (mouseX >= left && mouseX < spine) listPanel.wheel(-scroll * 20);
        else detailPanel.wheel(-scroll * 20);
        return true;
    }

    @Override public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Relays out first so hit tests use this frame's geometry; after that, scrollbars win,
        // then child widgets, then reward entries, then list rows.
        mouseX = viewport.toLocal(mouseX); mouseY = viewport.toLocal(mouseY); layoutFooter(); layoutList(); layoutDetailScroll();
        if (listPanel.scrollbar().press(mouseX, mouseY, button) ||
                detailPanel.scrollbar().press(mouseX, mouseY, button)) {
            m_7522_(null); QuestBookSounds.pageTurn(); return true;
        }
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        // Reward positions are in content space, so the pointer y is shifted by the detail scroll.
        if (button == 0 && selected != null && rewardDisplay.click(
                this, selected, mouseX, mouseY + scroll)) {
            QuestBookSounds.pageTurn();
            return true;
        }
        // Only left clicks inside the list area select rows.
        if (button != 0 || mouseX < left + 12 || mouseX >= spine - 7 ||
                mouseY < listTop || mouseY >= contentBottom) return false;
        // Uses the unfloored scroll, which matches drawing, where rows are placed at the floored
        // value and the pointer is shifted by the fraction.
        double rowY = listTop - listScroll;
        for (var row : listRows()) {
            int rowHeight = rowHeight(row);
            if (mouseY >= rowY && mouseY < rowY + rowHeight) {
                // Clicks on header rows are consumed without changing the selection.
                if (row.header()) return true;
                // The page-turn sound plays only when the selection actually changes.
                if (!isSelected(row.quest())) QuestBookSounds.pageTurn();
                selected = row.quest();
                rewardDisplay.clearHover();
                scroll = detailPanel.motion().jumpTo(0);
                m_7522_(null);
                return true;
            }
            rowY += rowHeight + bookStyle.rowGap();
        }
        return false;
    }

    @Override public void m_88315_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Rebuilds when the skin's book style or the category set has changed since m_7856_.
        if (bookStyle != UiSkins.questStyle().book() ||
                categoryRevision != ClientQuestCategories.revision()) m_232761_();
        graphics.m_280168_().m_85836_();
        // Everything up to the tooltip is drawn in logical coordinates under the viewport scale;
        // the finally block pops the pose even if drawing throws.
        graphics.m_280168_().m_85841_((float) viewport.scale(), (float) viewport.scale(), 1);
        UiRect canvas = new UiRect(0,0, f_96543_ / viewport.scale(), f_96544_ / viewport.scale());
        try {
            renderBook(graphics, (int) Math.floor(viewport.toLocal(mouseX)),
                    (int) Math.floor(viewport.toLocal(mouseY)), partialTick, canvas, logicalWidth,
                    viewport.scale() * f_96541_.m_91268_().m_85449_());
        } finally { graphics.m_280168_().m_85849_(); }
        // The tooltip is drawn after the pop, with raw pointer coordinates and the scale passed
        // along.
        renderBookTooltip(graphics, mouseX, mouseY, viewport.scale(),
                currencyTooltip.isEmpty() ? rewardDisplay.hoveredTooltip() : currencyTooltip);
    }

    /**
     * Draws into a caller-given canvas at a given scale with the pointer placed far off-book, so
     * nothing shows hover.
     */
    void renderPreview(GuiGraphics graphics, UiRect canvas, double scale) {
        if (bookStyle != UiSkins.questStyle().book() ||
                categoryRevision != ClientQuestCategories.revision()) m_232761_();
        renderBook(graphics, -1000000, -1000000, 0, canvas, (int) canvas.right(), scale);
    }
    private void clip(GuiGraphics graphics, int x, int y, int right, int bottom) {
        ClipRegion.enable(graphics, x, y, right, bottom);
    }
    /**
     * Converts the pointer to logical space before normal handling.
     */
    @Override public void m_94757_(double mouseX, double mouseY) {
        super.m_94757_(viewport.toLocal(mouseX), viewport.toLocal(mouseY));
    }
    /**
     * A left release first ends a scrollbar drag and is consumed there.
     */
    @Override public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0 && listPanel.scrollbar().dragging()) {
            listPanel.scrollbar().release(); return true;
        }
        if (button == 0 && detailPanel.scrollbar().dragging()) {
            detailPanel.scrollbar().release(); return true;
        }
        return super.m_6348_(viewport.toLocal(mouseX), viewport.toLocal(mouseY), button);
    }
    /**
     * Scrollbar drags use only the logical y of the pointer.
     */
    @Override public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && listPanel.scrollbar().dragging()) {
            listPanel.scrollbar().dragTo(viewport.toLocal(mouseY)); return true;
        }
        if (button == 0 && detailPanel.scrollbar().dragging()) {
            rewardDisplay.clearHover();
            detailPanel.scrollbar().dragTo(viewport.toLocal(mouseY)); return true;
        }
        return super.m_7979_(viewport.toLocal(mouseX), viewport.toLocal(mouseY), button,
                viewport.toLocal(dragX), viewport.toLocal(dragY));
    }

    /**
     * Per-frame pipeline: footer layout, scroll motion advanced to the current time, list layout,
     * book background, currency and headers, clipped list rows, clipped detail content,
     * scrollbars, dividers and scroll hint. The super call comes last, so child widgets draw on
     * top.
     */
    private void renderBook(GuiGraphics graphics, int mouseX, int mouseY,
                            float partialTick, UiRect canvas, int canvasRight, double pixelScale) {
        layoutFooter();
        long now = System.nanoTime();
        listScroll = listPanel.update(now);
        scroll = detailPanel.update(now);
        layoutList();
        // Cleared each frame; renderMerged sets it again only when a reward is under the pointer.
        rewardDisplay.clearHover();
        drawBook(graphics, canvas); QuestBookColors colors = QuestBookColors.current();
        int listMaxWidth = spine - left - 32, detailX = detailX();
        int bookRight = left + panelWidth, detailWidth = bookRight - 18 - detailX;
        QuestSkinStyle.CurrencyBookmark currencyStyle = bookStyle.currencyBookmark();
        // The currency bookmark goes in the header if headerY ≥ 0, otherwise in the sidebar if
        // sidebarY ≥ 0, otherwise beside the status text.
        boolean currencyInHeader = currencyStyle.headerY() >= 0;
        boolean currencyInSidebar = !currencyInHeader && currencyStyle.sidebarY() >= 0;
        int titleRight = bookRight - UiSkins.questStyle().titleInset();
        if (currencyInHeader) {
            int currencyX = drawCurrency(graphics, mouseX, mouseY, top + currencyStyle.headerY(),
                    bookRight, bookRight);
            // The title wraps 8 pixels short of the header currency.
            titleRight = Math.min(titleRight, currencyX - 8);
        }
        Component heading = selected == null ? Component.m_237115_("quest.shels_quest_book.journey")
                : selected.text("title");
        float titleScale = bookStyle.titleScale();
        // The wrap width is divided by the title scale because lines are drawn scaled; 300 pixels
        // at 1.5 allow 200 unscaled pixels.
        var headingLines = f_96547_.m_92923_(heading,
                Math.max(1, (int) ((titleRight - detailX) / titleScale)));
        var visibleHeading = headingLines.subList(0, Math.min(2, headingLines.size()));
        int titleY = top + bookStyle.detailTitleY();
        // Title height is (lines − 1) × 12 plus f_92710_, scaled. For example, two lines at scale
        // 1.5 with f_92710_ of 9 give ceil(21 × 1.5) = 32.
        int titleBottom = titleY + (int) Math.ceil(((Math.max(1, visibleHeading.size()) - 1) * 12
                + f_96547_.f_92710_) * titleScale);
        // The status row sits titleGap below the title but never above the style's minimum.
        int statusRowY = Math.max(top + currencyStyle.minY(), titleBottom + currencyStyle.titleGap());
        if (currencyInHeader) statusRowY = Math.max(statusRowY,
                top + currencyStyle.headerY() + 20);
        // Recomputed each frame, so a two-line title pushes the detail content down.
        contentTop = statusRowY + 20 + bookStyle.detailTopGap();
        int stateWidth = detailWidth;
        if (!currencyInHeader && !currencyInSidebar) {
            int currencyX = drawCurrency(graphics, mouseX, mouseY, statusRowY, bookRight, canvasRight);
            // The status text stops 8 pixels before the currency drawn on its row.
            stateWidth = currencyX - detailX - 8;
        }
        int headerX = left + 18;
        // Picks the filtered summary when COMPLETED is among the filter states outside the
        // completed view; the count is accepted().size() and ignores the search.
        MutableComponent summary = Component.m_237110_(filters.state(QuestProgress.Status.COMPLETED) && !completedView
                ? "quest.shels_quest_book.summary.filtered" : completedView
                ? "quest.shels_quest_book.summary.completed" : "quest.shels_quest_book.summary.active", accepted().size());
        // In the sidebar layout, header and summary are ellipsized to end 8 pixels before the
        // currency.
        if (currencyInSidebar) {
            int currencyX = drawCurrency(graphics, mouseX, mouseY,
                    top + currencyStyle.sidebarY(), spine, spine);
            int headerWidth = Math.min(listMaxWidth, currencyX - headerX - 8);
            graphics.m_280614_(f_96547_, fitHeaderText(f_96539_, headerWidth), headerX, listHeaderY, colors.text(), false);
            graphics.m_280614_(f_96547_, fitHeaderText(summary, headerWidth),
                    headerX, listHeaderY + 16, colors.muted(), false);
        } else {
            graphics.m_280614_(f_96547_, f_96539_, headerX, listHeaderY, colors.text(), false);
            drawLines(graphics, f_96547_.m_92923_(summary, listMaxWidth), headerX, listHeaderY + 16, colors.muted());
        }
        // The title is drawn translated to its spot and then scaled about its top-left corner.
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(detailX,titleY,0);
        graphics.m_280168_().m_85841_(titleScale,titleScale,1);
        drawLines(graphics, visibleHeading,0,0,colors.text());
        graphics.m_280168_().m_85849_();
        if (selected != null) {
            var status = status(selected);
            graphics.m_280614_(f_96547_, fitHeaderText(stateText(status), stateWidth), detailX, statusRowY + 5,
                    stateColor(status, colors), false);
        }
        if (bookStyle.sectionDividers()) {
            QuestBookMaterials.DIVIDER.draw(graphics, left + 16, listTop - 2, spine - left - 28, 1);
            int dividerY = contentTop - Math.min(7, bookStyle.detailTopGap());
            QuestBookMaterials.DIVIDER.draw(graphics, detailX, dividerY, left + panelWidth - 16 - detailX, 1);
        }
        // Rows are placed at the floored scroll inside a pane offset by the fraction, which is why
        // hover compares pointer y plus the fraction.
        double fraction = listFraction();
        try (var pane = listPanel.content(graphics, fraction)) {
            int rowY = listTop - (int) Math.floor(listScroll);
            var rows = listRows();
            // An empty list shows a different message depending on whether a search is active.
            if (rows.isEmpty()) drawLines(graphics, f_96547_.m_92923_(
                    Component.m_237115_(search.isBlank() ? "quest.shels_quest_book.no_entries"
                            : "quest.shels_quest_book.search_empty"), listMaxWidth),
                    left + 18, rowY + 5, colors.muted());
            for (var row : rows) {
                int height = rowHeight(row);
                // Header rows only advance y; their SectionButtons draw them.
                if (row.header()) { rowY += height + bookStyle.rowGap(); continue; }
                QuestDefinition quest = row.quest();
                // Hover also requires the pointer inside the list area, so rows scrolled outside
                // the clip never highlight; it is off during a list drag.
                boolean hovered = !listPanel.scrollbar().dragging() &&
                        mouseX >= left + 14 && mouseX < spine - 10 &&
                        mouseY >= listTop && mouseY < contentBottom &&
                        mouseY + fraction >= rowY && mouseY + fraction < rowY + height;
                // This local shadows the selected field for the rest of the loop.
                boolean selected = isSelected(quest);
                (selected ? QuestBookMaterials.ROW_SELECTED : hovered
                        ? QuestBookMaterials.ROW_HOVER : QuestBookMaterials.ROW)
                        .frame(graphics, left + 14, rowY, spine - left - 24, height);
                (selected ? QuestBookMaterials.ROW_ACCENT_SELECTED : QuestBookMaterials.ROW_ACCENT)
                        .draw(graphics, left + 14, rowY, selected ? 3 : 1, height,
                                categoryColor(quest.categoryId()));
                boolean pinned = QuestHud.tracking(quest.id());
                // The wrap width is spine − left − 54 when pinned and spine − left − 37 otherwise,
                // the same widths entryHeight uses, so row heights agree with the drawn lines.
                var title = f_96547_.m_92923_(quest.text("title"), listMaxWidth - (pinned ? 22 : 5));
                int lineY = drawLines(graphics, title.subList(0, Math.min(2, title.size())),
                        left + 21, rowY + 6, colors.text());
                graphics.m_280614_(f_96547_, stateText(status(quest)), left + 21, lineY + 3,
                        stateColor(status(quest), colors), false);
                if (pinned) GuiIcons.PIN.draw(graphics, spine - 26, rowY + 7);
                rowY += height + bookStyle.rowGap();
            }
        }
        var scrollbarPainter = ScrollbarSkins.paper(pixelScale);
        listPanel.scrollbar().render(graphics, scrollbarPainter, mouseX, mouseY, false);
        // Laid out before drawing the content so the clip uses this frame's contentTop.
        layoutDetailScroll();
        int y = contentTop;
        try (var pane = detailPanel.content(graphics)) {
            if (selected == null) y = drawLines(graphics, f_96547_.m_92923_(
                    Component.m_237115_(completedView ? "quest.shels_quest_book.empty_completed"
                            : category == null ? "quest.shels_quest_book.empty"
                            : "quest.shels_quest_book.empty_category"), detailWidth),
                    detailX, y + 4, colors.text());
            else {
                var status = status(selected); var stageEntry = selectedEntry();
                // Uses the current stage's description key when an entry exists; if it equals the
                // quest's own description key, the quest's text component is drawn, otherwise the
                // key is translated.
                String stageDescription = stageEntry == null
                        ? selected.textKey("description")
                        : stageEntry.quest().descriptionAt(stageEntry.stageIndex());
                y = sectionHeading(graphics, "description_heading", detailX, y + 2, detailWidth);
                y = drawLines(graphics, f_96547_.m_92923_(stageDescription.equals(selected.textKey("description"))
                        ? selected.text("description") : Component.m_237115_(stageDescription),
                        Math.max(1, detailWidth - 8)), detailX + 4, y, colors.text());
                y = sectionHeading(graphics, "objective_heading", detailX, y + 14, detailWidth);
                if (stageEntry != null && stageEntry.stage() != null) {
                    y = drawLines(graphics, f_96547_.m_92923_(Component.m_237115_(stageEntry.stage().title()),
                            Math.max(1, detailWidth - 8)), detailX + 4, y + 4, colors.text()) + 8;
                }
                var rule = selected.objectiveRule();
                // ALL yields empty text and is not drawn; ANY and AT_LEAST add a muted line under
                // the objectives heading.
                Component ruleText = switch (rule.mode()) {
                    case ALL -> Component.m_237119_();
                    case ANY -> Component.m_237115_("quest.shels_quest_book.objective_rule.any");
                    case AT_LEAST -> Component.m_237110_(
                            "quest.shels_quest_book.objective_rule.at_least",
                            rule.count());
                };
                if (rule.mode() != QuestObjectiveRule.Mode.ALL) {
                    y = drawLines(graphics, f_96547_.m_92923_(ruleText, Math.max(1, detailWidth - 8)),
                            detailX + 4, y + 2, colors.muted()) + 4;
                }
                // Card layout: text at y + 6, bar at y + 6 + line height + 5, card height bar + 13
                // − y, next card at bar + 19. With a line height of 9, the bar sits at y + 20, the
                // card is 33 tall and the next card starts at y + 39.
                for (var objective : selected.objectives()) {
                    int progress = objectiveProgress(selected, objective);
                    boolean complete = progress >= objective.count();
                    int textX = detailX + 6, textWidth = detailWidth - 12;
                    boolean showNumbers = ClientConfig.SHOW_OBJECTIVE_NUMBERS.get();
                    MutableComponent counter = Component.m_237113_(progress + " / " + objective.count());
                    // When numbers are shown, the description gives up the counter's width plus 8.
                    int descriptionWidth = Math.max(0, textWidth -
                            (showNumbers ? f_96547_.m_92852_(counter) + 8 : 0));
                    Component description = QuestText.objective(objective, f_96547_, descriptionWidth);
                    int barY = y + 6 + f_96547_.f_92710_ + 5;
                    int cardHeight = barY + 13 - y;
                    QuestBookMaterials.OBJECTIVE.draw(graphics, detailX, y, detailWidth, cardHeight);
                    graphics.m_280614_(f_96547_, description, textX, y + 6, complete ? colors.complete() : colors.text(), false);
                    if (showNumbers) graphics.m_280614_(f_96547_, counter,
                            textX + textWidth - f_96547_.m_92852_(counter), y + 6, colors.muted(), false);
                    QuestBookMaterials.PROGRESS.frame(graphics, textX, barY, textWidth, 7);
                    // The fill ratio is capped at 1; with 3 of 4 and a text width of 100, the fill
                    // is round(98 × 0.75) = 74.
                    int fill = Math.round((textWidth - 2) * Math.min(1, progress / (float) objective.count()));
                    if (fill > 0) QuestBookMaterials.PROGRESS_FILL.draw(graphics, textX + 1, barY + 1,
                            fill, 5, complete ? colors.progressComplete() : colors.progress());
                    y = barY + 19;
                }
                // The note, submission and repeat lines are drawn only when their text is not
                // blank.
                Component note = QuestText.note(selected, status);
                if (!note.getString().isBlank()) y = drawLines(graphics, f_96547_.m_92923_(note, Math.max(1, detailWidth - 8)),
                        detailX + 4, y + 4, colors.muted());
                Component submission = QuestText.submission(selected, status);
                if (!submission.getString().isBlank()) y = drawLines(graphics,
                        f_96547_.m_92923_(submission, Math.max(1, detailWidth - 8)), detailX + 4, y + 8, colors.muted());
                Component repeat = QuestRepeatCountdown.text(stageEntry);
                if (!repeat.getString().isBlank()) y = drawLines(graphics,
                        f_96547_.m_92923_(repeat, Math.max(1, detailWidth - 8)), detailX + 4, y + 8, colors.muted());
                boolean hasRewards = !selected.rewards().isEmpty() ||
                        !selected.firstRewards().isEmpty();
                if (hasRewards) {
                    y = sectionHeading(graphics, "reward_heading", detailX, y + 14, detailWidth);
                    // Pointer and clip bounds are shifted into content space; during a detail drag
                    // the x is moved far away so no reward shows hover.
                    y = rewardDisplay.renderMerged(graphics, f_96547_, selected.rewards(),
                            selected.firstRewards(), stageEntry != null && stageEntry.firstCompleted(),
                            detailX, y, detailWidth,
                            detailPanel.scrollbar().dragging() ? -1_000_000 : mouseX, mouseY + scroll,
                            contentTop + scroll, contentBottom + scroll);
                }
            }
        }
        // The content height with 8 pixels of padding feeds the layout that follows.
        contentHeight = y - contentTop + 8;
        layoutDetailScroll();
        detailPanel.scrollbar().render(graphics, scrollbarPainter, mouseX, mouseY, false);
        if (bookStyle.sectionDividers()) {
            QuestBookMaterials.DIVIDER.draw(graphics, left + 16, contentBottom + 2, spine - left - 28, 1);
            QuestBookMaterials.DIVIDER.draw(graphics, detailX, contentBottom + 2,
                    left + panelWidth - 16 - detailX, 1);
        }
        drawScrollHint(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Ellipsizes to fit: text 120 wide into 100 with a 6-pixel ellipsis keeps 94 pixels plus "…".
     * It returns empty text if even the ellipsis does not fit, and a shortened result loses
     * styling because it is rebuilt from the plain string.
     */
    private Component fitHeaderText(Component text, int maxWidth) {
        if (f_96547_.m_92852_(text) <= maxWidth) return text;
        int ellipsisWidth = f_96547_.m_92895_("…");
        if (maxWidth < ellipsisWidth) return Component.m_237119_();
        return Component.m_237113_(f_96547_.m_92834_(text.getString(), maxWidth - ellipsisWidth) + "…");
    }

    /**
     * Resets the tooltip, reads the balance (120 in preview, 0 without a player or capability),
     * draws the bookmark and returns its left x so callers can keep text left of it.
     */
    private int drawCurrency(GuiGraphics graphics, int mouseX, int mouseY, int y,
                             int anchorRight, int drawRight) {
        currencyTooltip = List.of();
        long balance = preview ? 120 : f_96541_.f_91074_ == null ? 0 :
                f_96541_.f_91074_.getCapability(CurrencyCapability.CAPABILITY).map(CurrencyData::getCurrency).orElse(0L);
        UiRect bookmark = QuestCurrencyBookmark.draw(graphics, f_96547_, y,
                anchorRight, drawRight, bookStyle.currencyBookmark(), balance);
        if (bookmark.contains(mouseX, mouseY)) currencyTooltip = List.of(
                Component.m_237115_("shop.shels_quest_book.currency.generic"),
                Component.m_237110_("shop.shels_quest_book.currency.owned", Long.toString(balance)));
        return (int) bookmark.x();
    }

    private void drawBook(GuiGraphics graphics, UiRect canvas) {
        // The screen dimmer is skipped in preview, leaving only the shadow and the book.
        if (!preview) PlayerUiMaterials.COMMON_SCREEN_DIMMER.draw(graphics, 0, 0, logicalWidth, logicalHeight);
        QuestBookMaterials.SHADOW.draw(graphics, left + 4, top + 5);
        QuestBookMaterials.BACKGROUND.drawCanvas(graphics, left, top, canvas);
    }

    /**
     * The wrap is capped at two lines, so a row is 34 or 46 pixels tall; the widths must match the
     * wrap used when drawing in renderBook.
     */
    private int entryHeight(QuestDefinition quest) {
        int width = spine - left - (QuestHud.tracking(quest.id()) ? 54 : 37);
        return Math.min(2, f_96547_.m_92923_(quest.text("title"), width).size()) * 12 + 22;
    }
    /**
     * Fractional part of the list scroll; 30.6 gives 0.6.
     */
    private double listFraction() { return listScroll - Math.floor(listScroll); }
    private int listScrollbarX() { return spine - 8; }
    private int detailX() { return spine + bookStyle.detailLeftInset(); }
    private int detailScrollbarX() { return left + panelWidth - 15; }
    /**
     * The detail area runs from contentTop to contentBottom, and its scroll is read back after
     * each layout.
     */
    private void layoutDetailScroll() {
        detailPanel.layout(UiRect.edges(detailX(), contentTop, left + panelWidth - 14, contentBottom),
                contentHeight);
        scroll = detailPanel.value();
        detailPanel.scrollbar().layout(
                UiRect.edges(detailScrollbarX() + 1, contentTop, detailScrollbarX() + 5, contentBottom),
                UiRect.edges(detailScrollbarX() - 1, contentTop, detailScrollbarX() + 8, contentBottom),
                bookStyle.scrollbarThumbMin());
    }
    private void drawScrollHint(GuiGraphics graphics) {
        // Hidden once the content's bottom is in view, within half a pixel.
        if (scroll + contentBottom - contentTop >= contentHeight - .5) return;
        double phase = System.nanoTime() % 1_000_000_000L / 1_000_000_000d;
        // Bounces 0 to 3 pixels over each second: halfway through, (1 − cos π) × 1.5 = 3.
        int bounce = (int) Math.round((1 - Math.cos(phase * Math.PI * 2)) * 1.5);
        int x = detailScrollbarX() + 3;
        int y = contentBottom + 5 + bounce;
        GuiIcons.SCROLL_DOWN.draw(graphics, x - GuiIcons.SCROLL_DOWN.width() / 2, y,
                0xff000000 | QuestBookColors.current().muted());
    }
    /**
     * A quest with no entry reports LOCKED.
     */
    private QuestProgress.Status status(QuestDefinition quest) {
        return entries.stream().filter(entry -> entry.quest().id().equals(quest.id())).findFirst()
                .map(QuestFilters::journalStatus)
                .orElse(QuestProgress.Status.LOCKED);
    }
    private Component stateText(QuestProgress.Status status) {
        // The key comes from the lower-cased enum name, so READY gives ...status.ready.
        return Component.m_237115_("quest.shels_quest_book.status." + status.name().toLowerCase(java.util.Locale.ROOT));
    }
    /**
     * Returns 0 when the quest has no entry or the objective has no count.
     */
    private int objectiveProgress(QuestDefinition quest, QuestDefinition.Objective objective) {
        return entries.stream().filter(entry -> entry.quest().id().equals(quest.id())).findFirst()
                .map(entry -> entry.counts().getOrDefault(objective.id(), 0)).orElse(0);
    }
    private int stateColor(QuestProgress.Status status, QuestBookColors colors) {
        // Any status other than COMPLETED or READY, LOCKED included, uses the active colour.
        return status == QuestProgress.Status.COMPLETED ? colors.complete()
                : status == QuestProgress.Status.READY ? colors.ready() : colors.active();
    }

    private int categoryColor(ResourceLocation category) {
        // The alpha byte is forced opaque.
        return 0xff000000 | QuestCategoryColors.background(category);
    }

    private int drawLines(GuiGraphics graphics, List<FormattedCharSequence> lines, int x, int y, int color) {
        // Each line advances 12 pixels, and the y below the last line is returned; an empty list
        // returns y unchanged.
        for (var line:lines){graphics.m_280649_(f_96547_,line,x,y,color,false);y+=12;}
        return y;
    }
    private int sectionHeading(GuiGraphics graphics, String key, int x, int y, int width) {
        // Draws a 20-pixel band and only the first wrapped line of its title, then returns y + 25.
        QuestBookMaterials.DETAIL_SECTION.slice(graphics, x, y, width, 20, 5, 2, 1, 2, -1);
        Component title = Component.m_237115_("quest.shels_quest_book." + key);
        graphics.m_280649_(f_96547_, f_96547_.m_92923_(title, Math.max(1, width - 14)).get(0),
                x + 9, y + 6, QuestBookColors.current().heading(), false);
        return y + 25;
    }

    /**
     * Hit area extends 4 pixels past each edge, matching the frame it draws; clicks in that margin
     * are clamped into the box before normal handling, so a click at x 47 on a box starting at 50
     * acts at 50.
     */
    private class SearchBox extends FlatEditBox {
        private SearchBox(int x, int y, int width) {
            super(QuestScreen.this.f_96547_, x, y, width, f_96547_.f_92710_,
                    Component.m_237115_("quest.shels_quest_book.search_hint"));
        }
        @Override public boolean m_5953_(double pointerX, double pointerY) {
            return pointerX >= m_252754_() - 4 && pointerX < m_252754_() + f_93618_ + 4 &&
                    pointerY >= m_252907_() - 4 && pointerY < m_252907_() + f_93619_ + 4;
        }
        @Override public boolean m_6375_(double pointerX, double pointerY, int button) {
            if (!m_5953_(pointerX, pointerY)) return false;
            return super.m_6375_(Math.max(m_252754_(), Math.min(m_252754_() + f_93618_ - 1, pointerX)),
                    Math.max(m_252907_(), Math.min(m_252907_() + f_93619_ - 1, pointerY)), button);
        }
        @Override public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            (m_93696_() ? QuestBookMaterials.SEARCH_FOCUSED : QuestBookMaterials.SEARCH)
                    .frame(graphics, m_252754_() - 4, m_252907_() - 4, f_93618_ + 8, f_93619_ + 8);
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Placed by layoutList; hit tests accept only pointers inside the list area and add the list
     * fraction, matching the upward shift applied when drawing.
     */
    private class SectionButton extends Button {
        /**
         * Width of the fixed left and right slices of the category textures.
         */
        private static final int TEXTURE_CAP = 8;
        private final ResourceLocation entry;
        private SectionButton(ResourceLocation entry) {
            super(left + 14, listTop, spine - left - 24, 20,
                    Component.m_237115_(ClientQuestCategories.get(entry).name()),
                    button -> toggleSection(entry), f_252438_);
            this.entry = entry;
        }
        /**
         * Replaces the click sound with the book's page-turn sound.
         */
        @Override public void m_7435_(@NotNull SoundManager soundManager) {
            QuestBookSounds.pageTurn(soundManager);
        }
        @Override public boolean m_5953_(double pointerX, double pointerY) {
            return pointerY >= listTop && pointerY < contentBottom && super.m_5953_(pointerX, pointerY + listFraction());
        }
        @Override public boolean m_6375_(double pointerX, double pointerY, int button) {
            return pointerY >= listTop && pointerY < contentBottom &&
                    super.m_6375_(pointerX, pointerY + listFraction(), button);
        }
        @Override protected void m_87963_(@NotNull GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = m_252754_(), y = m_252907_();
            // Clipped to the list area, and the pose is pushed so the fractional shift applies
            // only to this header.
            clip(graphics, left + 12, listTop, spine - 7, contentBottom);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85837_(0, -listFraction(), 0);
            QuestBookMaterials.CATEGORY.slice(graphics, x, y, f_93618_, f_93619_, TEXTURE_CAP,
                    0, TEXTURE_CAP, 0, categoryColor(entry));
            if (m_5953_(mouseX, mouseY) || m_93696_()) {
                QuestBookMaterials.CATEGORY_HOVER.slice(graphics, x, y, f_93618_, f_93619_,
                        TEXTURE_CAP, 0, TEXTURE_CAP, 0, -1);
            }
            int foreground = 0xff000000 | QuestCategoryColors.ornament(entry);
            int border = 0xff000000 | QuestCategoryColors.border(entry);
            QuestBookMaterials.CATEGORY_ACCENT.slice(graphics, x, y, f_93618_, f_93619_,
                    TEXTURE_CAP, 0, TEXTURE_CAP, 0, foreground);
            QuestBookMaterials.CATEGORY_EDGES.slice(graphics, x, y, f_93618_, f_93619_,
                    TEXTURE_CAP, 0, TEXTURE_CAP, 0, border);
            QuestCategoryIcons.draw(graphics, entry, x + 9, y + 5, foreground);
            var title = f_96547_.m_92923_(Component.m_237115_(ClientQuestCategories.get(entry).name()),
                    Math.max(1, f_93618_ - 43));
            graphics.m_280649_(f_96547_, title.get(0), x + 23, y + 6, foreground, true);
            boolean collapsed = collapsedSections.contains(entry);
            (collapsed ? GuiIcons.EXPAND : GuiIcons.COLLAPSE).draw(
                    graphics, x + f_93618_ - 14, y + 6, foreground);
            graphics.m_280262_();
            graphics.m_280168_().m_85849_();
            graphics.m_280618_();
        }
    }

    /**
     * Lays out, at steps of 24 plus the style gap, the all-categories bookmark, one per
     * QuestPrimaryCategory, the completed bookmark and the settings bookmark, and returns the
     * right edge. With a gap of 2 and three categories, the settings bookmark sits at x + 130 and
     * the method returns x + 154. The useCurrent flag marks no bookmark active and makes the
     * settings bookmark do nothing.
     */
    int addBookmarks(java.util.function.Consumer<Button> add, int left, int top, boolean useCurrent) {
        QuestSkinStyle.Book style = UiSkins.questStyle().book();
        int x = left + style.bookmarkX();
        int y = top + style.bookmarkY();
        int step = 24 + style.bookmarkGap();
        addCategoryBookmark(add, x, y, null, false, useCurrent);
        for (QuestPrimaryCategory entry : QuestPrimaryCategory.values())
            addCategoryBookmark(add, x += step, y, entry, false, useCurrent);
        addCategoryBookmark(add, x += step, y, null, true, useCurrent);
        add.accept(new QuestSettingsBookmark(x += step, y, useCurrent, () -> {
            if (!useCurrent) f_96541_.m_91152_(new QuestSettingsScreen(this, entries));
        }));
        return x + 24;
    }

    private void addCategoryBookmark(java.util.function.Consumer<Button> add, int x, int y,
                                     QuestPrimaryCategory entry, boolean completed, boolean useCurrent) {
        // Shown active only when not in useCurrent mode and both the category and the completed
        // flag match this screen.
        add.accept(new QuestCategoryBookmark(x, y, entry, completed,
                !useCurrent && category == entry && completedView == completed, () -> {
                    selectCategory(entry, completed);
                    // In useCurrent mode the click makes this screen current through m_91152_;
                    // otherwise it calls m_232761_.
                    if (useCurrent) Minecraft.m_91087_().m_91152_(this); else m_232761_();
        }));
    }

    /**
     * A 17-tall footer button that swaps to the hover material and draws its label in the book's
     * text colour; fitText runs once the renderer is set.
     */
    private class PaperButton extends StyledButton {
        private PaperButton(int x, int y, int width, Component text, Button.OnPress action) {
            super(x, y, width, 17, text, action, (graphics, button) -> {
                (button.m_198029_() ? QuestBookMaterials.BUTTON_HOVER : QuestBookMaterials.BUTTON)
                        .frame(graphics, button.m_252754_(), button.m_252907_(),
                                button.m_5711_(), button.m_93694_());
                return QuestBookColors.current().text();
            });
            fitText();
        }
    }
}
