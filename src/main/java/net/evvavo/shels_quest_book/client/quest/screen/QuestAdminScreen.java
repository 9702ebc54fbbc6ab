/*
 * Client screen for administering one player's quests, flags, values, dialogue reading history,
 * dialogue previews, shop stock and open dialogue session, all drawn from an S2CQuestAdminPacket
 * snapshot. receive either opens a fresh screen or, when the reply's view, request number and
 * target match, swaps in the new snapshot and rebuilds. Every server-bound change goes through
 * send, which bumps the request number, sends a C2SQuestAdminPacket and sets waiting until a
 * matching reply or a five-second timeout in the tick override. Each rebuild recreates every
 * widget from the snapshot plus the tab, search text, selection and popup fields, so those fields
 * hold the real state and widgets are disposable. Drawing and input work in a scaled layout space,
 * with incoming mouse coordinates converted by layout.toLocal.
 */
package net.evvavo.shels_quest_book.client.quest.screen;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.client.dialogue.graph.DialogueGraphScreen;
import net.evvavo.shels_quest_book.client.quest.layout.ClientQuestCategories;
import net.evvavo.shels_quest_book.client.quest.layout.QuestAdminLayout;
import net.evvavo.shels_quest_book.client.quest.layout.QuestFilters;
import net.evvavo.shels_quest_book.client.quest.render.QuestCategoryTextures;
import net.evvavo.shels_quest_book.client.quest.render.QuestText;
import net.evvavo.shels_quest_book.client.quest.render.QuestTooltip;
import net.evvavo.shels_quest_book.client.quest.widget.FlatEditBox;
import net.evvavo.shels_quest_book.client.render.CurrencyIcon;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;
import net.evvavo.shels_quest_book.client.ui.render.ScrollbarSkins;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;
import net.evvavo.shels_quest_book.client.ui.widget.StyledButton;
import net.evvavo.shels_quest_book.dialogue.progress.DialogueReadHistory;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SQuestAdminPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestAdminPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.quest.command.QuestAdmin;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestPrimaryCategory;
import net.evvavo.shels_quest_book.quest.definition.QuestRepeat;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.evvavo.shels_quest_book.shop.runtime.ShopQuote;
import net.evvavo.shels_quest_book.shop.runtime.ShopView;

/**
 * Extends Screen and keeps all editing state in plain fields so that a rebuild can recreate
 * widgets from them; widget objects are never reused across rebuilds.
 */
public class QuestAdminScreen extends Screen {
    /**
     * Shared text and accent colours; GOLD also marks the active row and section headings, MUTED
     * marks secondary or placeholder text.
     */
    private static final int GOLD = 0xE7C98B;
    private static final int TEXT = 0xDFE4EC;
    private static final int MUTED = 0x9AA7BA;
    /**
     * Order fixes the tab buttons left to right and each entry doubles as the label key suffix and
     * the value compared against the tab field throughout the class.
     */
    private static final String[] TABS = {"tasks", "flags", "reading", "values", "dialogues", "shops", "session"};
    /**
     * States offered in the filter popup, laid out three per row in this order, so index 3 and 4
     * land on the second row.
     */
    private static final QuestProgress.Status[] FILTERS = {
        QuestProgress.Status.ACTIVE, QuestProgress.Status.READY, QuestProgress.Status.AVAILABLE,
        QuestProgress.Status.COMPLETED, QuestProgress.Status.LOCKED
    };
    /**
     * Width of the square filter toggle beside the task search box; the task list search narrows
     * by 28 to make room for it plus a gap.
     */
    private static final int FILTER_BUTTON_WIDTH = 24;
    private static final int FILTER_POPUP_WIDTH = 248;
    private static final int FILTER_POPUP_HEIGHT = 148;

    /**
     * Latest packet from the server; every list, detail panel and enable check reads from it, and
     * receive replaces it wholesale.
     */
    private S2CQuestAdminPacket snapshot;
    /**
     * Player currently being administered; it can run ahead of snapshot.target() after a player is
     * picked until the refresh reply arrives, which several checks rely on to show loading and
     * block edits.
     */
    private UUID target;
    /**
     * selected holds a quest id on the tasks tab, a "shop|product" offer id on shops and a data id
     * elsewhere; editId and editValue back the id/value inputs and also mark which reading node is
     * armed for clearing.
     */
    private String selected = "", selectedShop = "", query = "", playerQuery = "", feedback = "", tab = "tasks", editId = "";
    /**
     * Kept as a string because it feeds an edit box directly; "0" is the reset value whenever the
     * selection changes.
     */
    private String editValue = "0";
    /**
     * request numbers outgoing packets and is matched against replies; detailScroll and maxScroll
     * track the hand-drawn detail panel's scroll, maxScroll being recomputed on every render.
     */
    private int request, detailScroll, maxScroll;
    /**
     * Task filters start with every category and state, then the constructor narrows states to the
     * defaults derived from the snapshot.
     */
    private final QuestFilters filters = new QuestFilters(
        EnumSet.allOf(QuestProgress.Status.class), EnumSet.of(QuestProgress.Status.ACTIVE));
    private QuestAdminLayout layout;
    private int left, top, right, bottom, listLeft, split, bodyTop, listTop, detailTop;
    /**
     * waiting blocks input while a request is in flight; resetArmed is the shared second-click
     * confirm for reset, delete and mark-unread; customTaskFilters stops snapshot updates from
     * overwriting filters the user picked.
     */
    private boolean waiting, resetArmed, filterOpen, shopOpen, customTaskFilters;
    /**
     * System.nanoTime() of the last send, compared in the tick override to raise a timeout after
     * five seconds.
     */
    private long sentAt;
    /**
     * Wall-clock and game-time stamps of when the current snapshot arrived, used to count reset
     * timers down locally between snapshots.
     */
    private long snapshotReceivedAt = Util.m_137550_();
    private long snapshotGameTime = gameTime();
    /**
     * Edit boxes added during the current rebuild; the player search is always index 0 and the
     * entry search index 1, which search relies on to refocus.
     */
    private final List<EditBox> inputs = new ArrayList<>();
    private final List<Button> filterOptions = new ArrayList<>();
    private final List<Button> shopOptions = new ArrayList<>();
    /**
     * Separate scroll state for the player list, the left entry list, the reading/dialogue card
     * panel and the shop picker popup.
     */
    private final ScrollList playerList = new ScrollList();
    private final ScrollList entryList = new ScrollList();
    private final ScrollList readingList = new ScrollList();
    private final ScrollList shopList = new ScrollList();
    /**
     * Node ids the user collapsed in the reading or dialogue panel; it survives rebuilds and is
     * only emptied when player data is deleted.
     */
    private final Set<String> collapsedReadingNodes = new HashSet<>();
    /**
     * List whose scrollbar is being dragged, set on a left-click over a scrollbar and cleared on
     * release.
     */
    private ScrollList draggedList;
    private Button filterButton;
    private Button shopButton;
    /**
     * filterFocus indexes filterOptions: categories first, then states, then Done, so keyboard
     * cycling and refocus after a rebuild land on the same option.
     */
    private int filterX, filterY, filterFocus;
    /**
     * Shop picker popup bounds in layout space, computed in initShopPicker and reused for drawing
     * and outside-click detection.
     */
    private int shopX, shopY, shopW, shopH, shopFocus;
    private Button removeDataButton;
    /**
     * Product metadata from the snapshot keyed by offer id, refilled on every rebuild for titles,
     * costs and outputs.
     */
    private final Map<String, S2CQuestAdminPacket.ShopProduct> shopProducts = new HashMap<>();
    private final QuestTooltip shopTooltip = new QuestTooltip();
    /**
     * Tooltip lines for the hovered shop cost or output row, reset at the start of each render and
     * drawn last outside the scaled pose.
     */
    private List<Component> shopHover = List.of();

    /**
     * Seeds target and request from the opening packet so later replies can be matched, then
     * applies default task filters for that snapshot.
     */
    public QuestAdminScreen(S2CQuestAdminPacket packet) {
        super(label("title"));
        snapshot = packet;
        target = packet.target();
        request = packet.request();
        applyDefaultTaskFilters();
    }

    /**
     * Entry point for admin packets: an open packet always replaces the current screen, while any
     * other packet only updates an existing admin screen whose view, request number and target all
     * match; replies to superseded requests are dropped because send has already advanced request.
     */
    public static void receive(S2CQuestAdminPacket packet) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Nothing is done without a local player.
        if (minecraft.f_91074_ == null) return;
        if (packet.open()) {
            minecraft.m_91152_(new QuestAdminScreen(packet));
        } else if (minecraft.f_91080_ instanceof QuestAdminScreen screen && screen.snapshot.view().equals(packet.view())
            && screen.request == packet.request() && screen.target.equals(packet.target())) {
            // Resets the timer stamps with the snapshot so reset countdowns restart from the fresh
            // server values.
            screen.snapshot = packet;
            screen.snapshotReceivedAt = Util.m_137550_();
            screen.snapshotGameTime = gameTime();
            screen.waiting = false;
            screen.resetArmed = false;
            // On the shops tab the stock input is reloaded from the updated offer, turning the
            // unlimited marker "∞" into "0" so the digit-only box stays valid.
            if (screen.tab.equals("shops") && !screen.selected.isEmpty() && screen.dataSelection() != null) {
                screen.editValue = screen.dataSelection().value().equals("∞") ? "0" : screen.dataSelection().value();
            }
            // Filters follow the new snapshot's defaults unless the user changed them since the
            // last target switch.
            if (!screen.customTaskFilters) screen.applyDefaultTaskFilters();
            screen.feedback = packet.feedback();
            screen.m_232761_();
        }
    }

    /**
     * All admin labels share one translation key prefix; for example "refresh" becomes
     * quest.shels_quest_book.admin.refresh.
     */
    private static Component label(String key, Object... values) {
        return Component.m_237110_("quest.shels_quest_book.admin." + key, values);
    }

    /**
     * Current level game time, or 0 with no level; negatives are clamped so elapsed-time
     * arithmetic stays non-negative.
     */
    private static long gameTime() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level == null ? 0 : Math.max(0, level.m_46468_());
    }

    private static Component text(String value) {
        return Component.m_237113_(value);
    }

    /**
     * A dialogue's value is treated as a translation key for its display name unless it is blank
     * or just repeats the id, in which case the raw id is shown.
     */
    private static Component dialogueName(S2CQuestAdminPacket.Data data) {
        return data.value().isBlank() || data.value().equals(data.id())
            ? text(data.id()) : Component.m_237115_(data.value());
    }

    /**
     * Looks the selected quest up among all snapshot entries, not just the filtered ones, so a
     * quest hidden by filters stays selected; null when nothing matches.
     */
    private S2CQuestProgressPacket.Entry selection() {
        return snapshot.entries().stream().filter(entry -> entry.quest().id().equals(selected)).findFirst().orElse(null);
    }

    /**
     * Defaults to showing only active quests when any exist, otherwise every state so the list is
     * never empty merely because nothing is active.
     */
    private EnumSet<QuestProgress.Status> defaultTaskStates() {
        return snapshot.entries().stream().anyMatch(entry -> entry.status() == QuestProgress.Status.ACTIVE)
            ? EnumSet.of(QuestProgress.Status.ACTIVE) : EnumSet.allOf(QuestProgress.Status.class);
    }

    private void applyDefaultTaskFilters() {
        filters.allCategoriesSelected();
        filters.states(defaultTaskStates());
    }

    /**
     * Finds the snapshot row of the current tab's kind whose id matches the selection; null when
     * the selection is empty or belongs to another tab.
     */
    private S2CQuestAdminPacket.Data dataSelection() {
        return snapshot.data().stream().filter(data -> data.kind().equals(tab) && data.id().equals(selected))
            .findFirst().orElse(null);
    }

    /**
     * Product title from the product map wins, then the detail as a translation key, then the raw
     * id.
     */
    private Component productName(S2CQuestAdminPacket.Data data) {
        S2CQuestAdminPacket.ShopProduct product = shopProducts.get(data.id());
        return product == null ? data.detail().isBlank() ? text(data.id()) : Component.m_237115_(data.detail())
            : product.title();
    }

    /**
     * Strips the shop prefix from an offer id, so "smith|sword" gives "sword"; an id without a bar
     * is returned whole because indexOf gives -1.
     */
    private static String productId(S2CQuestAdminPacket.Data data) {
        return data.id().substring(data.id().indexOf('|') + 1);
    }

    /**
     * Shops are the "shop_refresh" rows, sorted by id so the picker order and the fallback choice
     * are stable.
     */
    private List<S2CQuestAdminPacket.Data> shops() {
        return snapshot.data().stream().filter(data -> data.kind().equals("shop_refresh"))
            .sorted(Comparator.comparing(S2CQuestAdminPacket.Data::id)).toList();
    }

    /**
     * Keeps selectedShop pointing at an existing shop, falling back to the first sorted one or ""
     * when none exist, and drops an offer selection that belongs to another shop.
     */
    private void normalizeShopSelection() {
        List<S2CQuestAdminPacket.Data> available = shops();
        if (available.stream().noneMatch(shop -> shop.id().equals(selectedShop))) {
            selectedShop = available.isEmpty() ? "" : available.get(0).id();
        }
        if (!selected.startsWith(selectedShop + "|")) selected = "";
    }

    /**
     * Applies the category/state filters, then a case-insensitive substring search over "id
     * title", and sorts by primary category and then quest id.
     */
    private List<S2CQuestProgressPacket.Entry> filteredTasks() {
        String needle = query.strip().toLowerCase(Locale.ROOT);
        return snapshot.entries().stream()
            .filter(entry -> filters.matches(ClientQuestCategories.primaryCategory(entry.quest().categoryId()), entry.status()))
            .filter(entry -> (entry.quest().id() + " " + entry.quest().text("title").getString())
                .toLowerCase(Locale.ROOT).contains(needle))
            .sorted(Comparator.comparing((S2CQuestProgressPacket.Entry entry)
                -> ClientQuestCategories.primaryCategory(entry.quest().categoryId())).thenComparing(entry -> entry.quest().id()))
            .toList();
    }

    /**
     * Builds the left-hand rows for every data tab; an empty search matches everything since every
     * string contains "".
     */
    private List<S2CQuestAdminPacket.Data> filteredData() {
        String needle = query.strip().toLowerCase(Locale.ROOT);
        if (tab.equals("reading")) {
            // The reading tab lists every known dialogue plus any dialogue referenced by stored read entries.
            TreeSet<String> ids = new TreeSet<>();
            // A TreeSet both removes duplicate dialogue ids and sorts them; reading entries whose
            // id fails to parse are skipped.
            for (S2CQuestAdminPacket.Data item : snapshot.data()) {
                if (item.kind().equals("dialogues")) {
                    ids.add(item.id());
                } else if (item.kind().equals("reading")) {
                    try { ids.add(DialogueReadHistory.Read.parse(item.id()).dialogue()); }
                    catch (IllegalArgumentException ignored) {}
                }
            }
            // Reading rows are synthesized with the dialogue id as both id and value and an empty
            // detail, so they carry no stored reading data themselves.
            return ids.stream().filter(id -> id.toLowerCase(Locale.ROOT).contains(needle))
                .map(id -> new S2CQuestAdminPacket.Data("reading", id, "", id)).toList();
        }
        // Other tabs search id, detail and value, plus the display name on dialogues and product
        // name on shops; the shops tab only keeps offers whose id starts with the selected shop's
        // prefix.
        return snapshot.data().stream().filter(data -> data.kind().equals(tab))
            .filter(data -> !tab.equals("shops") || data.id().startsWith(selectedShop + "|"))
            .filter(data -> (data.id() + " " + data.detail() + " " + data.value()
                + (tab.equals("dialogues") ? " " + dialogueName(data).getString()
                    : tab.equals("shops") ? " " + productName(data).getString() : ""))
                .toLowerCase(Locale.ROOT).contains(needle)).toList();
    }

    /**
     * Players match on "name uuid" and are sorted by lower-cased name.
     */
    private List<S2CQuestAdminPacket.Player> filteredPlayers() {
        String needle = playerQuery.strip().toLowerCase(Locale.ROOT);
        return snapshot.players().stream().filter(player -> (player.name() + " " + player.id())
                .toLowerCase(Locale.ROOT).contains(needle))
            .sorted(Comparator.comparing(player -> player.name().toLowerCase(Locale.ROOT))).toList();
    }

    /**
     * Falls back to the UUID string when the target is not in the player list, for example after
     * it has left.
     */
    private String playerName() {
        return snapshot.players().stream().filter(player -> player.id().equals(target))
            .map(S2CQuestAdminPacket.Player::name).findFirst().orElse(target.toString());
    }

    /**
     * Rebuilds every widget from scratch in layout space; the order of calls fixes the input
     * indices and which lists are populated.
     */
    @Override
    protected void m_7856_() {
        // Layout dimensions come from the screen size with a margin of 32; all other positions are
        // offsets from these edges.
        layout = QuestAdminLayout.of(f_96543_, f_96544_, 32);
        left = layout.left();
        top = layout.top();
        right = layout.right();
        bottom = layout.bottom();
        listLeft = layout.listLeft();
        split = layout.detailLeft();
        // Seven equal tab widths across the panel minus 16 of padding, for example a 716-wide
        // layout gives 100 per tab with a 3-pixel gap.
        int tabW = (layout.width() - 16) / TABS.length;
        bodyTop = top + 61;
        detailTop = bodyTop + 29;
        // Every widget list and scroll list is emptied because the base screen has just dropped
        // the old widgets; stale buttons would otherwise keep receiving scroll offsets.
        inputs.clear();
        filterOptions.clear();
        shopOptions.clear();
        entryList.clear();
        readingList.clear();
        shopList.clear();
        draggedList = null;
        filterButton = null;
        shopButton = null;
        removeDataButton = null;
        shopProducts.clear();
        // Product lookup is refreshed here so it always matches the snapshot the rows are built
        // from.
        snapshot.shopProducts().forEach(product -> shopProducts.put(product.id(), product));
        for (int i = 0; i < TABS.length; i++) {
            String next = TABS[i];
            // Switching tabs clears search, selection, edit fields, scroll and both popups, since
            // ids from one tab mean nothing on another.
            nav(label("tab_" + next), left + 8 + i * tabW, top + 29, tabW - 3, tab.equals(next), () -> {
                tab = next;
                selected = "";
                query = "";
                editId = "";
                editValue = "0";
                entryList.scrollTo(0);
                detailScroll = 0;
                shopOpen = false;
                filterOpen = false;
                resetArmed = false;
                m_232761_();
            });
        }
        // Refresh re-inspects the selected item on the reading and dialogues tabs so the detail
        // panel reloads too; otherwise it sends a plain REFRESH.
        button(label("refresh"), right - 62, top + 4, 54, () -> send(
            selected.isEmpty() || !tab.equals("reading") ? selected.isEmpty() || !tab.equals("dialogues")
                ? QuestAdmin.Action.REFRESH : QuestAdmin.Action.INSPECT_DIALOGUE : QuestAdmin.Action.INSPECT_READING,
            selected, ""));
        // Deleting player data asks for confirmation first, then resets this screen's state before
        // sending.
        Button deleteData = button(label("delete_player_data"), right - 174, top + 4, 104, this::confirmDeletePlayerData);
        // Only enabled once the snapshot belongs to the current target and that target is in the
        // player list; the AND keeps the disabled-while-waiting state from styledButton.
        deleteData.f_93623_ &= snapshot.target().equals(target) && snapshot.players().stream().anyMatch(player -> player.id().equals(target));

        // Player list is built first so its search box becomes inputs index 0 on every tab.
        initPlayers(left + 8, listLeft - 8);
        // The session tab has only the close button and text details, so no entry list or search
        // is created.
        if (tab.equals("session")) {
            initSession();
            return;
        }
        // Shop selection must be valid before the search offset, picker button and offer rows are
        // built.
        if (tab.equals("shops")) normalizeShopSelection();

        boolean tasks = tab.equals("tasks");
        // Task rows narrow the search by 28 to fit the filter button; the shops tab pushes the
        // search down 28 to fit the picker button above it.
        int entryW = split - listLeft - 16 - (tasks ? 28 : 0);
        int shopPickerOffset = tab.equals("shops") ? 28 : 0;
        search(listLeft + 8, bodyTop + shopPickerOffset, entryW, query,
            tasks ? "search_tasks" : tab.equals("reading") ? "search_reading" : tab.equals("shops") ? "search_products" : "search_data",
            value -> { query = value; entryList.scrollTo(0); }, false);
        if (tab.equals("shops")) {
            initShopButton(listLeft + 8, entryW);
            detailTop = bodyTop;
        }
        // Rows start one input height below the search box, plus the picker offset on shops.
        listTop = bodyTop + shopPickerOffset + 29;
        if (tasks) {
            detailTop = bodyTop;
            initFilterButton();
            List<S2CQuestProgressPacket.Entry> entries = filteredTasks();
            // Task rows are 31 apart with 29-pixel buttons so each shows a title and a status
            // subtitle.
            entryList.configure(listLeft + 8, listTop, split - 8, bottom - 28, entries.size(), 31);
            // When the remembered quest id is no longer in the snapshot, the first filtered task
            // is selected instead, so the action buttons have something to act on.
            if (selection() == null && !entries.isEmpty()) selected = entries.get(0).quest().id();
            for (int i = 0; i < entries.size(); i++) {
                S2CQuestProgressPacket.Entry entry = entries.get(i);
                row(entry.quest().text("title"), entry.quest().id(), state(entry.status()), entryList, i,
                    selected.equals(entry.quest().id()), statusColor(entry.status()), () -> select(entry.quest().id()));
            }
            // Action buttons and popup are built after the rows because their enable state reads
            // the selection just chosen.
            initTaskActions();
            if (filterOpen) initFilterPopup();
        } else {
            // Detail panels start at different offsets per tab: reading and dialogues align with
            // the search, flags and values sit 4 higher so the labels above their inputs fit.
            if (tab.equals("reading") || tab.equals("dialogues")) detailTop = bodyTop;
            if (tab.equals("flags") || tab.equals("values")) detailTop = bodyTop - 4;
            List<S2CQuestAdminPacket.Data> rows = filteredData();
            // Reading and dialogue rows use a 27 stride with 25-high buttons, which row treats as
            // single-line rows.
            int rowH = tab.equals("reading") || tab.equals("dialogues") ? 27 : 31;
            entryList.configure(listLeft + 8, listTop, split - 8, bottom - 28, rows.size(), rowH);
            for (int i = 0; i < rows.size(); i++) {
                S2CQuestAdminPacket.Data item = rows.get(i);
                Component title = tab.equals("dialogues") ? dialogueName(item)
                    : text(tab.equals("shops") ? productId(item) : item.id());
                Component detail = tab.equals("reading") ? Component.m_237119_()
                    : tab.equals("shops") ? label("shop_stock", item.value())
                    : text(tab.equals("dialogues") ? item.id() : item.value());
                // Picking a data row loads it into the edit fields; dialogues and reading then ask
                // the server for their node data, other tabs only rebuild.
                row(title, item.id(), detail, entryList, i, item.id().equals(selected), GOLD, () -> {
                    selected = item.id();
                    editId = item.id();
                    // Unlimited stock shows as "0" so the digit-only stock box can hold it.
                    editValue = tab.equals("shops") && item.value().equals("∞") ? "0" : item.value();
                    detailScroll = 0;
                    resetArmed = false;
                    readingList.scrollTo(0);
                    if (tab.equals("dialogues")) send(QuestAdmin.Action.INSPECT_DIALOGUE, selected, "");
                    else if (tab.equals("reading")) send(QuestAdmin.Action.INSPECT_READING, selected, "");
                    else m_232761_();
                });
            }
            initDataActions();
            if (tab.equals("shops") && shopOpen) initShopPicker();
        }
    }

    /**
     * Builds the player search and list in the left column; picking another player resets
     * selection and filters and requests a refresh for that player.
     */
    private void initPlayers(int x, int right) {
        search(x, bodyTop, right - x, playerQuery, "search_players",
            value -> { playerQuery = value; playerList.scrollTo(0); }, true);
        int y = bodyTop + 29;
        List<S2CQuestAdminPacket.Player> players = filteredPlayers();
        playerList.configure(x, y, right, bottom - 28, players.size(), 27);
        for (int i = 0; i < players.size(); i++) {
            S2CQuestAdminPacket.Player player = players.get(i);
            // The player's UUID is passed as the row id so it appears in the tooltip.
            row(text(player.name()), player.id().toString(), Component.m_237119_(), playerList, i,
                player.id().equals(target), GOLD, () -> {
                    // Clicking the current player just rebuilds; no request is sent.
                    if (target.equals(player.id())) m_232761_();
                    else {
                        target = player.id();
                        editId = "";
                        selected = "";
                        editValue = "0";
                        detailScroll = 0;
                        entryList.scrollTo(0);
                        // Custom filters are dropped so the new player's snapshot applies its own
                        // defaults.
                        customTaskFilters = false;
                        send(QuestAdmin.Action.REFRESH, "", "");
                    }
                });
        }
    }

    /**
     * Selecting a task only changes local state, since task details already come with the
     * snapshot.
     */
    private void select(String id) {
        selected = id;
        detailScroll = 0;
        resetArmed = false;
        m_232761_();
    }

    /**
     * Wires a search box so each edit stores the text, rebuilds the list and returns focus and
     * cursor to the freshly built box; player picks which stored query it compares to and which
     * input index to refocus.
     */
    private void search(int x, int y, int width, String value, String key, Consumer<String> set, boolean player) {
        EditBox box = input(x, y, width, value, label(key));
        box.m_94151_(next -> {
            // Skips the rebuild when the text equals the stored query, so refilling the same text
            // does nothing.
            if (next.equals(player ? playerQuery : query)) return;
            // Cursor position is captured before the rebuild because the old box is discarded.
            int cursor = box.m_94207_();
            set.accept(next);
            resetArmed = false;
            m_232761_();
            // Rebuilding the screen replaces the inputs, so focus and cursor move to the new box.
            EditBox rebuilt = inputs.get(player ? 0 : 1);
            // Cursor is clamped to the new text length; setting the highlight to the same position
            // clears any selection.
            m_7522_(rebuilt);
            rebuilt.m_94196_(Math.min(cursor, next.length()));
            rebuilt.m_94208_(rebuilt.m_94207_());
        });
    }

    /**
     * Creates a flat edit box at least 20 wide, registers it as a widget and records it in inputs
     * so search can find it after rebuilds.
     */
    private EditBox input(int x, int y, int width, String value, Component hint) {
        FlatEditBox box = new FlatEditBox(f_96547_, x, y, Math.max(20, width), 20, hint);
        // Raised character limit so long ids and values are not cut off.
        box.m_94199_(8192);
        box.m_94144_(value);
        box.m_257771_(hint);
        // Inputs are read-only while a request is pending.
        box.m_94186_(!waiting);
        inputs.add(m_142416_(box));
        return box;
    }

    /**
     * Six task buttons whose enable state follows the selected quest's status; with no selection
     * the status is treated as LOCKED, which disables everything status-dependent.
     */
    private void initTaskActions() {
        // The local shadows the field, so the field is reached through this.selected in the send
        // lambdas.
        S2CQuestProgressPacket.Entry selected = selection();
        QuestProgress.Status status = selected == null ? QuestProgress.Status.LOCKED : selected.status();
        // Each enable check is ANDed onto the not-waiting state set by styledButton, so a pending
        // request still disables every button.
        Button accept = taskAction("accept", 0, () -> send(QuestAdmin.Action.ACCEPT, this.selected, ""));
        accept.f_93623_ &= status == QuestProgress.Status.AVAILABLE;
        Button ready = taskAction("ready", 1, () -> send(QuestAdmin.Action.READY, this.selected, ""));
        ready.f_93623_ &= status == QuestProgress.Status.ACTIVE;
        Button complete = taskAction("complete", 2, () -> send(QuestAdmin.Action.COMPLETE, this.selected, ""));
        complete.f_93623_ &= status == QuestProgress.Status.ACTIVE || status == QuestProgress.Status.READY;
        Button force = taskAction("force_complete", 3, () -> send(QuestAdmin.Action.FORCE_COMPLETE, this.selected, ""));
        force.f_93623_ &= status == QuestProgress.Status.ACTIVE || status == QuestProgress.Status.READY;
        force.m_257544_(Tooltip.m_257550_(label("force_complete_hint")));
        // Reset needs two clicks: the first arms it and relabels the button, the second sends; any
        // send or selection change disarms it.
        Button reset = taskAction(resetArmed ? "confirm_reset" : "reset", 4, () -> {
            if (resetArmed) send(QuestAdmin.Action.RESET, this.selected, "");
            else { resetArmed = true; m_232761_(); }
        });
        // Reset and clear-first need a selected quest; clear-first also needs the quest to have a
        // first completion recorded.
        reset.f_93623_ &= selected != null;
        reset.m_257544_(Tooltip.m_257550_(resetDescription()));
        // Clearing the first completion goes through a confirm dialog whose callback reopens this
        // screen before sending.
        Button clearFirst = taskAction("clear_first_completion", 5, () -> f_96541_.m_91152_(new ConfirmScreen(confirm -> {
            // Returning to this screen first makes the following send and its rebuild apply to the
            // visible screen.
            f_96541_.m_91152_(this);
            if (confirm) send(QuestAdmin.Action.CLEAR_FIRST_COMPLETION, this.selected, "");
        }, label("clear_first_completion"), label("clear_first_completion_help"))));
        clearFirst.f_93623_ &= selected != null && selected.firstCompleted();
        clearFirst.m_257544_(Tooltip.m_257550_(label("clear_first_completion_help")));
    }

    /**
     * Task action positions and widths come from the layout per column index 0 to 5.
     */
    private Button taskAction(String key, int column, Runnable action) {
        return button(label(key), layout.taskActionX(column), layout.taskActionY(),
            layout.taskActionWidth(column), action);
    }

    /**
     * Filter toggle drawn as an icon; clicking opens the popup with focus on the first option.
     */
    private void initFilterButton() {
        filterButton = new Button(split - 8 - FILTER_BUTTON_WIDTH, bodyTop, FILTER_BUTTON_WIDTH, 20,
            label("filter_title"), ignored -> { filterOpen = true; filterFocus = 0; m_232761_(); },
            narration -> narration.get()) {
            @Override
            protected void m_87963_(GuiGraphics graphics, int mx, int my, float partial) {
                int x = m_252754_(), y = m_252907_();
                // Highlighted whenever the filters differ from the defaults: not all categories,
                // or states other than defaultTaskStates.
                boolean active = !filters.allCategories() || !filters.statesExactly(defaultTaskStates());
                int color = buttonFrame(graphics, x, y, f_93618_, f_93619_, f_93623_, active, m_198029_());
                GuiIcons.FILTER.draw(graphics, x + 5, y + 5, 0xFF000000 | color);
            }
        };
        // Only waiting controls this button, so it ignores the filter state.
        filterButton.f_93623_ = !waiting;
        m_142416_(filterButton);
    }

    /**
     * Builds the picker button labelled with the selected shop's translated name, or a choose
     * prompt when no shop is selected.
     */
    private void initShopButton(int x, int width) {
        S2CQuestAdminPacket.Data shop = shops().stream().filter(item -> item.id().equals(selectedShop))
            .findFirst().orElse(null);
        // A shop's detail is treated as the translation key of its name.
        Component name = shop == null ? label("shop_choose") : Component.m_237115_(shop.detail());
        shopButton = nav(label("shop_choose_current", name), x, bodyTop, width, shopOpen, () -> {
            shopOpen = !shopOpen;
            shopList.scrollTo(0);
            m_232761_();
        });
        // The tooltip adds the shop id under the name.
        if (shop != null) shopButton.m_257544_(Tooltip.m_257550_(name.m_6881_().m_130946_("\n"
            + shop.id())));
        // Disabled when the snapshot carries no shops.
        shopButton.f_93623_ &= !shops().isEmpty();
    }

    /**
     * Lays out the shop popup and its rows, then puts keyboard focus on the selected shop's row;
     * the popup closes itself if no shops remain.
     */
    private void initShopPicker() {
        List<S2CQuestAdminPacket.Data> options = shops();
        // With no shops the open flag is cleared so the dim overlay is not drawn around an empty
        // popup.
        if (options.isEmpty()) { shopOpen = false; return; }
        shopX = listLeft + 8;
        shopY = bodyTop + 24;
        shopW = split - listLeft - 16;
        // Height fits up to ten rows plus 43 for the title and padding, capped by the space above
        // the footer; three shops give 43 + 3 × 31 = 136.
        shopH = Math.min(bottom - 28 - shopY, 43 + Math.min(10, options.size()) * 31);
        // Rows sit inside the popup with 8 of padding and 27 below its top for the title.
        shopList.configure(shopX + 8, shopY + 27, shopX + shopW - 8, shopY + shopH - 8, options.size(), 31);
        for (int i = 0; i < options.size(); i++) {
            S2CQuestAdminPacket.Data shop = options.get(i);
            row(Component.m_237115_(shop.detail()), shop.id(), text(shop.id()),
                shopList, i, shop.id().equals(selectedShop), GOLD, () -> selectShop(shop.id()));
        }
        // Row buttons are copied into shopOptions so clicks and focus cycling can be routed to
        // them while the popup captures input.
        shopOptions.addAll(shopList.buttons);
        // Falls back to index 0 when the selected shop is missing; max guards the -1 indexOf would
        // give if the fallback were absent.
        shopFocus = Math.max(0, options.indexOf(options.stream().filter(shop -> shop.id().equals(selectedShop))
            .findFirst().orElse(options.get(0))));
        // Focusing also scrolls the row into view because the focus override calls reveal while
        // the popup is open.
        m_7522_(shopOptions.get(shopFocus));
    }

    /**
     * Changing shop clears the search, offer selection and stock input, since offers are scoped to
     * one shop.
     */
    private void selectShop(String id) {
        selectedShop = id;
        query = "";
        editId = "";
        selected = "";
        editValue = "0";
        detailScroll = 0;
        entryList.scrollTo(0);
        shopOpen = false;
        m_232761_();
        // Focus returns to the picker button of the rebuilt screen, which is why it follows the
        // rebuild.
        m_7522_(shopButton);
    }

    /**
     * Closes the picker and refocuses its button after the rebuild.
     */
    private void closeShopPicker() {
        shopOpen = false;
        m_232761_();
        m_7522_(shopButton);
    }

    /**
     * Draws the shop popup above the rest of the screen and dims the panel behind it.
     */
    private void renderShopPicker(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        graphics.m_280168_().m_85836_();
        // Pushing the pose forward by 300 puts the popup over widgets the base screen has already
        // drawn.
        graphics.m_280168_().m_252880_(0, 0, 300);
        graphics.m_280509_(left, top, right, bottom, 0x78000000);
        graphics.m_280509_(shopX - 1, shopY - 1, shopX + shopW + 1, shopY + shopH + 1, 0xFFB39460);
        graphics.m_280509_(shopX, shopY, shopX + shopW, shopY + shopH, 0xFF19202C);
        graphics.m_280614_(f_96547_, label("shop_choose"), shopX + 8, shopY + 9, GOLD, false);
        shopList.render(graphics, mouseX, mouseY, partial);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Builds the filter popup: one toggle per primary category on the first row, the five states
     * in rows of three, and a Done button; each toggle marks filters as custom and remembers its
     * index for refocusing.
     */
    private void initFilterPopup() {
        // Right-aligned to the filter button but never starting left of the panel edge.
        filterX = Math.max(left + 8, split - 8 - FILTER_POPUP_WIDTH);
        filterY = bodyTop + 24;
        for (QuestPrimaryCategory category : QuestPrimaryCategory.values()) {
            // Categories are spaced 78 apart by ordinal, each 74 wide.
            filterOption(Component.m_237115_(category.textKey()), filterX + 8 + category.ordinal() * 78,
                filterY + 25, 74, filters.category(category), () -> {
                    customTaskFilters = true;
                    filters.toggle(category);
                    entryList.scrollTo(0);
                    filterFocus = category.ordinal();
                    m_232761_();
                });
        }
        for (int i = 0; i < FILTERS.length; i++) {
            int state = i;
            // State toggles wrap every three: index 4 goes to column 1 of the second row, 24 below
            // the first.
            filterOption(state(FILTERS[i]), filterX + 8 + i % 3 * 78, filterY + 70 + i / 3 * 24, 74,
                filters.state(FILTERS[i]), () -> {
                    customTaskFilters = true;
                    filters.toggle(FILTERS[state]);
                    entryList.scrollTo(0);
                    // Focus index for a state follows every category option, matching the order
                    // options are added.
                    filterFocus = QuestPrimaryCategory.values().length + state;
                    m_232761_();
                });
        }
        // Done sits in the bottom-right corner and simply closes the popup.
        filterOption(label("done"), filterX + FILTER_POPUP_WIDTH - 62, filterY + 124,
            54, false, this::closeFilter);
        // Clamped so a stale focus index can never run past the options built this time.
        m_7522_(filterOptions.get(Math.min(filterFocus, filterOptions.size() - 1)));
    }

    /**
     * Popup options are registered for input only; renderFilter draws them itself so they appear
     * above the dim overlay.
     */
    private void filterOption(Component label, int x, int y, int width, boolean active, Runnable action) {
        Button option = styledButton(label, x, y, width, active, action);
        filterOptions.add(option);
        m_7787_(option);
    }

    /**
     * Closes the filter popup and hands focus back to the filter button built by the rebuild.
     */
    private void closeFilter() {
        filterOpen = false;
        m_232761_();
        m_7522_(filterButton);
    }

    /**
     * Draws the dimmed overlay, popup frame, both headings and a divider above Done, then the
     * options, all pushed above other widgets.
     */
    private void renderFilter(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0, 0, 300);
        int width = FILTER_POPUP_WIDTH;
        int height = FILTER_POPUP_HEIGHT;
        graphics.m_280509_(left, top, right, bottom, 0x80000000);
        graphics.m_280509_(filterX - 1, filterY - 1, filterX + width + 1, filterY + height + 1, 0xFF586174);
        graphics.m_280509_(filterX, filterY, filterX + width, filterY + height, 0xFF19202C);
        graphics.m_280614_(f_96547_, label("filter_type"), filterX + 8, filterY + 9, GOLD, false);
        graphics.m_280614_(f_96547_, label("filter_state"), filterX + 8, filterY + 54, GOLD, false);
        // One-pixel divider 29 above the popup bottom, separating the toggles from the Done row.
        graphics.m_280509_(filterX + 8, filterY + height - 29, filterX + width - 8,
            filterY + height - 28, 0xFF586174);
        for (Button option : filterOptions) option.m_88315_(graphics, mouseX, mouseY, partial);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Builds the detail-side controls for the flags, values, reading, dialogues and shops tabs in
     * the right column.
     */
    private void initDataActions() {
        int x = split + 8, width = right - x - 8;
        // Flags and values share an id box; values add a value box below; editing either disarms a
        // pending delete.
        if (tab.equals("flags") || tab.equals("values")) {
            EditBox id = input(x, detailTop + 14, width, editId, label("data_id"));
            id.m_94151_(next -> { editId = next; disarmDelete(); });
            if (tab.equals("values")) {
                EditBox value = input(x, detailTop + 48, width, editValue, label("data_value"));
                value.m_94151_(next -> { editValue = next; disarmDelete(); });
            }
            // Two action buttons up to 120 wide each with an 8 gap.
            int actionWidth = Math.min(120, (width - 8) / 2);
            button(label(tab.equals("flags") ? "set_flag" : "save_value"), x, bottom - 46, actionWidth,
                () -> send(tab.equals("flags") ? QuestAdmin.Action.SET_FLAG : QuestAdmin.Action.SET_VALUE, editId, editValue));
            // Delete uses the shared resetArmed confirm; its label is swapped back by disarmDelete
            // when the inputs change, without a rebuild.
            removeDataButton = button(label(resetArmed ? "confirm_delete" : "delete_data"),
                x + actionWidth + 8, bottom - 46, actionWidth, () -> {
                    if (resetArmed) send(tab.equals("flags") ? QuestAdmin.Action.CLEAR_FLAG
                        : QuestAdmin.Action.REMOVE_VALUE, editId, "");
                    else { resetArmed = true; m_232761_(); }
                });
        } else if (tab.equals("reading")) {
            initReadingNodes();
        } else if (tab.equals("dialogues")) {
            initReadingNodes();
            // Two buttons split the width with a 4 gap; both need the selected dialogue to exist
            // in the snapshot.
            int half = (width - 4) / 2;
            Button open = button(Component.m_237115_("dialogue.shels_quest_book.graph.title"),
                x, bottom - 46, half, () -> f_96541_.m_91152_(new DialogueGraphScreen(this, target, selected)));
            open.f_93623_ &= dataSelection() != null;
            Button play = button(label("open_dialogue"), x + half + 4, bottom - 46, width - half - 4,
                () -> send(QuestAdmin.Action.OPEN_DIALOGUE, selected, ""));
            play.f_93623_ &= dataSelection() != null;
        } else if (tab.equals("shops")) {
            // Stock buttons take up to 120 each, leaving at least 112 for the amount box, which is
            // capped at 160.
            int actionW = Math.min(120, (width - 112) / 2);
            int amountW = Math.min(160, width - actionW * 2 - 16);
            EditBox amount = input(x, bottom - 46, amountW, editValue, Component.m_237119_());
            // Stock is limited to 19 characters, and the filter only accepts digits (or empty), so
            // no sign or decimal can be typed.
            amount.m_94199_(19);
            amount.m_94153_(value -> value.matches("[0-9]*"));
            amount.m_94151_(next -> editValue = next);
            S2CQuestAdminPacket.Data selectedOffer = dataSelection();
            // Offers whose stock is "∞" are unlimited, so the amount box and set button are
            // disabled for them.
            boolean finite = selectedOffer != null && !selectedOffer.value().equals("∞");
            amount.m_94186_(finite && !waiting);
            Button set = button(label("shop_set_stock"), right - 16 - actionW * 2, bottom - 46, actionW,
                () -> send(QuestAdmin.Action.SET_SHOP_STOCK, selected, editValue));
            set.f_93623_ &= finite;
            Button restock = button(label("shop_restock"), right - 8 - actionW, bottom - 46, actionW,
                () -> send(QuestAdmin.Action.RESTOCK_SHOP, selectedShop, ""));
            // Restock works on the whole selected shop and needs only a shop, not an offer.
            restock.f_93623_ &= !selectedShop.isEmpty();
        }
    }

    /**
     * Node data counts as loaded only when the snapshot is for the current target and contains a
     * selection marker matching the chosen dialogue; preview markers on dialogues, reading markers
     * on reading.
     */
    private boolean readingLoaded() {
        return snapshot.target().equals(target) && snapshot.data().stream().anyMatch(data
            -> data.kind().equals(tab.equals("dialogues") ? "preview_selection" : "reading_selection")
                && data.id().equals(selected));
    }

    /**
     * Builds the card panel for the selected dialogue: one card per node with its wrapped
     * messages, plus read/unread controls on the reading tab; heights are computed first so the
     * scrollbar knows the total.
     */
    private void initReadingNodes() {
        // Nothing is built until the inspect reply has arrived, which renderDetails reports as
        // loading or unavailable.
        if (!readingLoaded()) return;
        boolean preview = tab.equals("dialogues");
        // Reading shows both normal and orphan nodes; orphans are nodes recorded in history that
        // lack a current definition, judging by the missing-node label they get.
        List<S2CQuestAdminPacket.Data> nodes = snapshot.data().stream()
            .filter(data -> preview ? data.kind().equals("preview_node")
                : data.kind().equals("reading_node") || data.kind().equals("reading_orphan")).toList();
        // Groups messages under their node id; reading messages are keyed by their dialogue and
        // node with an empty third part so they match the node row ids, while preview message ids
        // are used as they are.
        Map<String, List<S2CQuestAdminPacket.Data>> sentences = new HashMap<>();
        for (S2CQuestAdminPacket.Data data : snapshot.data()) {
            if (data.kind().equals(preview ? "preview_message" : "reading_message")) {
                DialogueReadHistory.Read parsed = DialogueReadHistory.Read.parse(data.id());
                String node = preview ? data.id() : new DialogueReadHistory.Read(
                    parsed.dialogue(), parsed.node(), "").key();
                sentences.computeIfAbsent(node, ignored -> new ArrayList<>()).add(data);
            }
        }
        readingList.configureBounds(split + 10, detailTop + 36, right - 10,
            preview ? layout.taskPreviewBottom() : bottom - 25);
        List<ReadingContent> contents = new ArrayList<>();
        int height = 0;
        for (S2CQuestAdminPacket.Data node : nodes) {
            // Collapsed cards are 30 high, the 24 header plus a gap; expanded cards start their
            // first sentence 32 below the card top.
            boolean collapsed = collapsedReadingNodes.contains(node.id());
            List<ReadingSentence> rows = new ArrayList<>();
            int cursor = collapsed ? 30 : 32;
            if (!collapsed) {
                List<S2CQuestAdminPacket.Data> messages = sentences.getOrDefault(node.id(), List.of());
                for (int i = 0; i < messages.size(); i++) {
                    S2CQuestAdminPacket.Data item = messages.get(i);
                    // Messages are wrapped to the row width minus 12 of padding; the value is
                    // treated as a translation key.
                    List<FormattedCharSequence> lines = List.copyOf(f_96547_.m_92923_(
                        Component.m_237115_(item.value()), readingList.rowWidth() - 12));
                    // Each sentence gets 26 for its status line plus 12 per wrapped line plus 8
                    // spacing; two lines give 34 + 24 = 58.
                    int rowHeight = 34 + lines.size() * 12;
                    rows.add(new ReadingSentence(item, lines, cursor, rowHeight, i + 1));
                    cursor += rowHeight;
                }
                // A node with no messages shows a placeholder instead, with no status line.
                if (messages.isEmpty()) {
                    List<FormattedCharSequence> placeholder = List.copyOf(f_96547_.m_92923_(
                        label("missing_reading_node"), readingList.rowWidth() - 12));
                    rows.add(new ReadingSentence(null, placeholder, cursor,
                        placeholder.size() * 12 + 8, 0));
                    cursor += placeholder.size() * 12 + 8;
                }
                // A 6 trailing gap separates cards; an expanded node with one two-line message
                // ends at 32 + 58 + 6 = 96.
                cursor += 6;
            }
            contents.add(new ReadingContent(node, List.copyOf(rows), cursor, collapsed));
            height += cursor;
        }
        // The final card's trailing gap is dropped from the scrollable height.
        readingList.contentHeight(height == 0 ? 0 : height - 6);
        int y = 0;
        for (ReadingContent content : contents) {
            S2CQuestAdminPacket.Data node = content.node();
            int rowX = readingList.x;
            // Card tops are placed in screen space by subtracting the current scroll, so scrollTo
            // can later shift them like list rows.
            int contentY = readingList.top + y - readingList.scroll;
            // On the reading tab the header leaves 196 for the two 92-wide buttons and gaps on its
            // right.
            Button header = nodeHeader(node, rowX, contentY, readingList.rowWidth() - (preview ? 0 : 196),
                content.collapsed());
            if (!preview) {
                // Mark read is offered unless the node is an orphan or already fully read.
                Button read = nodeButton(label("mark_read"), rowX + readingList.rowWidth() - 190, contentY + 2,
                    92, () -> send(QuestAdmin.Action.MARK_READ, node.id(), ""));
                read.f_93623_ &= !node.kind().equals("reading_orphan") && !node.value().equals("read");
                if (node.kind().equals("reading_orphan")) {
                    read.m_257544_(Tooltip.m_257550_(label("missing_reading_node")));
                }
                Button clear = nodeButton(label("mark_unread"), rowX + readingList.rowWidth() - 94, contentY + 2,
                    92, () -> clearReading(node.id()));
                // Mark unread goes through clearReading's two-click confirm and is disabled once
                // the node is already unread.
                clear.f_93623_ &= !node.value().equals("unread");
                if (resetArmed && editId.equals(node.id())) clear.m_93666_(label("confirm_delete"));
                for (ReadingSentence sentence : content.sentences()) {
                    if (sentence.data() == null) continue;
                    S2CQuestAdminPacket.Data item = sentence.data();
                    boolean sentenceRead = item.detail().equals("read");
                    // Each real sentence gets an 18-pixel read checkbox near the right edge at its
                    // offset within the card.
                    Button toggle = sentenceCheckbox(item, sentence.index(),
                        rowX + readingList.rowWidth() - 24, contentY + sentence.offset(), sentenceRead);
                    // On orphan nodes a sentence can only be unmarked, never marked read.
                    toggle.f_93623_ &= sentenceRead || !node.kind().equals("reading_orphan");
                }
            }
            // The header button anchors the card so the card background moves with it when
            // scrolled.
            readingList.cards.add(new ReadingCard(header, content));
            y += content.height();
        }
    }

    /**
     * Square checkbox that toggles one sentence between read and unread by sending CLEAR_READ or
     * MARK_READ with the message id; the tooltip gives the sentence number, state and action.
     */
    private Button sentenceCheckbox(S2CQuestAdminPacket.Data sentence, int index, int x, int y, boolean read) {
        Component tooltip = Component.m_237110_(
            "quest.shels_quest_book.admin.sentence_toggle",
            index, label(read ? "read" : "unread"), label(read ? "mark_unread" : "mark_read"));
        // The message label doubles as narration text.
        Button toggle = new Button(x, y, 18, 18, tooltip,
            ignored -> send(read ? QuestAdmin.Action.CLEAR_READ : QuestAdmin.Action.MARK_READ,
                sentence.id(), ""), narration -> narration.get()) {
            // Hover and click are limited to the reading panel's area so scrolled-out checkboxes
            // can't be pressed.
            @Override protected boolean m_93680_(double mouseX, double mouseY) {
                return readingList.contains(mouseX, mouseY) && super.m_93680_(mouseX, mouseY);
            }
            @Override public boolean m_5953_(double mouseX, double mouseY) {
                return readingList.contains(mouseX, mouseY) && super.m_5953_(mouseX, mouseY);
            }
            @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
                int mx = m_252754_(), my = m_252907_();
                int color = buttonFrame(graphics, mx, my, f_93618_, f_93619_, f_93623_, read, m_198029_());
                if (read) GuiIcons.CHECK.draw(graphics, mx + 3, my + 5, 0xFF000000 | color);
            }
        };
        // Overwrites the enabled state so it follows only the waiting flag before the caller ANDs
        // in its own condition.
        toggle.f_93623_ = !waiting;
        toggle.m_257544_(Tooltip.m_257550_(tooltip));
        readingList.buttons.add(m_7787_(toggle));
        return toggle;
    }

    /**
     * First press arms clearing for that node id and relabels its button; a second press on the
     * same node sends CLEAR_READ.
     */
    private void clearReading(String id) {
        if (resetArmed && editId.equals(id)) send(QuestAdmin.Action.CLEAR_READ, id, "");
        else { editId = id; resetArmed = true; m_232761_(); }
    }

    /**
     * Card header showing the node detail, an expand/collapse icon and, on the reading tab, the
     * read status; clicking toggles the node's collapsed state.
     */
    private Button nodeHeader(S2CQuestAdminPacket.Data node, int x, int y, int width, boolean collapsed) {
        Button header = new Button(x, y, width, 24, text(node.detail()), ignored -> {
            // Set.add returns false when the id is already present, so one call handles both
            // collapsing and expanding.
            if (!collapsedReadingNodes.add(node.id())) collapsedReadingNodes.remove(node.id());
            resetArmed = false;
            m_232761_();
        }, narration -> narration.get()) {
            @Override protected boolean m_93680_(double mouseX, double mouseY) {
                return readingList.contains(mouseX, mouseY) && super.m_93680_(mouseX, mouseY);
            }
            @Override public boolean m_5953_(double mouseX, double mouseY) {
                return readingList.contains(mouseX, mouseY) && super.m_5953_(mouseX, mouseY);
            }
            @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
                int mx = m_252754_(), my = m_252907_();
                buttonFrame(graphics, mx, my, f_93618_, f_93619_, f_93623_, false, m_198029_());
                graphics.m_280509_(mx, my, mx + 2, my + f_93619_, 0xFFB39460);
                (collapsed ? GuiIcons.EXPAND : GuiIcons.COLLAPSE).draw(graphics, mx + 6, my + 8, 0xFFE7C98B);
                // Dialogue previews show no status, so the title can use the full width.
                Component status = tab.equals("dialogues") ? Component.m_237119_() : readingStatus(node);
                int statusWidth = f_96547_.m_92852_(status);
                graphics.m_280614_(f_96547_, shorten(m_6035_(),
                    f_93618_ - statusWidth - 28), mx + 18, my + 8, GOLD, false);
                graphics.m_280614_(f_96547_, status, mx + f_93618_ - statusWidth - 4, my + 8,
                    node.value().equals("read") ? 0x92CA8B : MUTED, false);
            }
        };
        // A tooltip with the full title is added only when the title is wider than the space left
        // beside the status and icon.
        if (f_96547_.m_92852_(header.m_6035_()) > width - (tab.equals("dialogues") ? 0
            : f_96547_.m_92852_(readingStatus(node))) - 28) {
            header.m_257544_(Tooltip.m_257550_(header.m_6035_()));
        }
        // Headers go into readingList.buttons so scrolling moves them and render draws them
        // clipped.
        readingList.buttons.add(m_7787_(header));
        return header;
    }

    /**
     * "partial" maps to the part_read label; other node values such as read or unread are used as
     * label keys directly.
     */
    private Component readingStatus(S2CQuestAdminPacket.Data node) {
        return label(node.value().equals("partial") ? "part_read" : node.value());
    }

    /**
     * Buttons inside the reading panel are clipped to it and scroll with it.
     */
    private Button nodeButton(Component label, int x, int y, int width, Runnable action) {
        Button button = styledButton(label, x, y, width, false, action, readingList);
        readingList.buttons.add(m_7787_(button));
        return button;
    }

    /**
     * One block inside a card: data is null for the missing-node placeholder, offset is from the
     * card top, index is 1-based and 0 for the placeholder.
     */
    private record ReadingSentence(S2CQuestAdminPacket.Data data, List<FormattedCharSequence> lines, int offset,
                                   int height, int index) {}

    /**
     * Precomputed card layout; height includes the trailing gap.
     */
    private record ReadingContent(S2CQuestAdminPacket.Data node, List<ReadingSentence> sentences, int height,
                                  boolean collapsed) {}

    /**
     * Pairs a card with its header button, whose y position is the card's on-screen top.
     */
    private record ReadingCard(Button anchor, ReadingContent content) {}

    /**
     * Disarms the delete confirmation and restores the label directly, since typing does not
     * rebuild the screen.
     */
    private void disarmDelete() {
        resetArmed = false;
        if (removeDataButton != null) removeDataButton.m_93666_(label("delete_data"));
    }

    /**
     * The session tab's only action closes the player's open dialogue, enabled when the snapshot
     * reports a session.
     */
    private void initSession() {
        detailTop = bodyTop;
        button(label("close_dialogue"), listLeft + 8, bottom - 46, right - listLeft - 16,
            () -> send(QuestAdmin.Action.CLOSE_DIALOGUE, "", ""))
            .f_93623_ &= !snapshot.session().isEmpty();
    }

    /**
     * Builds the reset tooltip listing quests a reset would also affect.
     */
    private Component resetDescription() {
        // Collects the selected quest and every quest that depends on it, directly or transitively.
        Set<String> affected = new HashSet<>();
        // Repeats until a pass adds nothing; this terminates because the set only grows and is
        // bounded by the number of entries. If A needs the selected quest and B needs A, B is
        // added in the same or next pass.
        affected.add(selected);
        boolean changed;
        do {
            changed = false;
            for (S2CQuestProgressPacket.Entry entry : snapshot.entries()) {
                if (entry.quest().prerequisites().stream().anyMatch(affected::contains)) {
                    changed |= affected.add(entry.quest().id());
                }
            }
        } while (changed);
        // Affected quests are listed in snapshot order, each on its own bulleted line.
        MutableComponent affectedList = label("reset_hint").m_6881_();
        snapshot.entries().stream().filter(entry -> affected.contains(entry.quest().id()))
            .forEach(entry -> affectedList.m_130946_("\n• ").m_7220_(entry.quest().text("title")));
        return affectedList;
    }

    /**
     * Sends one admin action to the server and locks the screen until the reply; id and value mean
     * different things per action.
     */
    private void send(QuestAdmin.Action action, String id, String value) {
        // Only one request may be in flight.
        if (waiting) return;
        // While a newly picked player is still loading, only REFRESH may go out, so edits never
        // hit a target the screen is not yet showing.
        if (action != QuestAdmin.Action.REFRESH && !snapshot.target().equals(target)) return;
        waiting = true;
        resetArmed = false;
        feedback = "";
        sentAt = System.nanoTime();
        // The request number is bumped first so the reply can be matched in receive and earlier
        // replies are ignored.
        QuestNetworkHandler.sendToServer(new C2SQuestAdminPacket(snapshot.view(), ++request, target, id, action, value));
        m_232761_();
    }

    /**
     * Asks for confirmation before wiping the target's data, capturing the target at the time of
     * the click.
     */
    private void confirmDeletePlayerData() {
        UUID confirmedTarget = target;
        f_96541_.m_91152_(new ConfirmScreen(confirm -> {
            f_96541_.m_91152_(QuestAdminScreen.this);
            // Cancelled or stale confirmations do nothing; if the target changed or the snapshot
            // is for another player while the dialog was open, the delete is not sent.
            if (!confirm || !target.equals(confirmedTarget) || !snapshot.target().equals(confirmedTarget)) return;
            query = "";
            editId = "";
            selected = "";
            editValue = "0";
            detailScroll = 0;
            entryList.scrollTo(0);
            readingList.scrollTo(0);
            collapsedReadingNodes.clear();
            customTaskFilters = false;
            filterOpen = false;
            send(QuestAdmin.Action.RESET_PLAYER_DATA, "", "");
        }, label("delete_player_title", playerName()), label("delete_player_warning"),
            label("delete_player_data"), Component.m_237115_("gui.cancel")));
    }

    /**
     * Plain registered button, never drawn as active.
     */
    private Button button(Component label, int x, int y, int width, Runnable action) {
        return nav(label, x, y, width, false, action);
    }

    /**
     * Registered and drawn by the base screen; active highlights the tab or toggle that is
     * currently chosen.
     */
    private Button nav(Component label, int x, int y, int width, boolean active, Runnable action) {
        return m_142416_(styledButton(label, x, y, width, active, action));
    }

    /**
     * Unregistered styled button; callers decide how it is added.
     */
    private Button styledButton(Component label, int x, int y, int width, boolean active, Runnable action) {
        return styledButton(label, x, y, width, active, action, null);
    }

    /**
     * Styled button drawn with buttonFrame; clip, when given, restricts hover and clicks to that
     * list's area.
     */
    private Button styledButton(Component label, int x, int y, int width, boolean active, Runnable action,
                                ScrollList clip) {
        // Width is at least 12; the label is not centred and is nudged down half a pixel.
        StyledButton button = new StyledButton(x, y, Math.max(12, width), 20, label,
            ignored -> action.run(), (graphics, widget) -> buttonFrame(graphics, widget.m_252754_(),
            widget.m_252907_(), widget.m_5711_(), widget.m_93694_(), widget.f_93623_,
            active, widget.m_198029_()))
            .centeredWhen(widget -> false)
            .textOffsetY(0.5)
            .clippedBy((mouseX, mouseY) -> clip == null || clip.contains(mouseX, mouseY));
        // Every styled button starts disabled while waiting; callers AND further conditions onto
        // this.
        button.f_93623_ = !waiting;
        return button;
    }

    /**
     * Draws a framed button and returns the label colour to use; disabled wins over active, which
     * wins over plain hover.
     */
    private int buttonFrame(GuiGraphics graphics, int x, int y, int width, int height,
                            boolean enabled, boolean active, boolean hover) {
        // Backgrounds, edges and label colours each pick from disabled, active with or without
        // hover, and plain with or without hover.
        int background = !enabled ? 0xFF252C36 : active ? hover ? 0xFF75613E : 0xFF6A5737
            : hover ? 0xFF566D89 : 0xFF40516A;
        int edge = !enabled ? 0xFF414B59 : active ? hover ? 0xFFFFDF9F : 0xFFD0AE70
            : hover ? 0xFFD8E4F2 : 0xFF899DB7;
        int labelColor = !enabled ? 0x77818F : active ? 0xFFE3AA :
            hover ? 0xFFFFFF : 0xF0F3F8;
        graphics.m_280509_(x, y, x + width, y + height, edge);
        graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, background);
        if (active) graphics.m_280509_(x + 1, y + height - 3, x + width - 1, y + height - 1,
            enabled ? 0xFFD0AE70 : 0xFF6D6554);
        return labelColor;
    }

    /**
     * Adds one list row at index i, placed by the list's stride and current scroll, with a title,
     * optional subtitle, left colour strip and a tooltip when text is cut off or an id should be
     * shown.
     */
    private void row(Component title, String id, Component subtitle, ScrollList list, int i,
                     boolean active, int color, Runnable action) {
        // Rows are two shorter than the stride, leaving a 2-pixel gap between rows.
        int height = list.stride - 2;
        // With stride 31 and scroll 40, row 3 sits at top + 93 - 40 = top + 53.
        Button button = new Button(list.x, list.top + i * list.stride - list.scroll, list.rowWidth(),
            height, title, ignored -> action.run(), narration -> narration.get()) {
            @Override protected boolean m_93680_(double mouseX, double mouseY) {
                return list.contains(mouseX, mouseY) && super.m_93680_(mouseX, mouseY);
            }
            @Override public boolean m_5953_(double mouseX, double mouseY) {
                return list.contains(mouseX, mouseY) && super.m_5953_(mouseX, mouseY);
            }
            @Override protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
                // Hover counts only on an enabled row.
                boolean hover = f_93623_ && m_198029_();
                int outline = !f_93623_ ? 0xFF353E4B : active ? 0xFFB39460
                    : hover ? 0xFF91A5BE : 0xFF424F62;
                int fill = !f_93623_ ? 0xFF202631 : active ? 0xFF42485A
                    : hover ? 0xFF35465B : 0xFF242C39;
                graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_,
                    m_252907_() + f_93619_, outline);
                graphics.m_280509_(m_252754_() + 1, m_252907_() + 1, m_252754_() + f_93618_ - 1,
                    m_252907_() + f_93619_ - 1, fill);
                graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + 2, m_252907_() + f_93619_,
                    0xFF000000 | (f_93623_ ? active ? GOLD : color : 0x535D6B));
                // 25-high rows (stride 27) centre a single title line; taller rows put the title
                // higher to leave room for the subtitle.
                int centeredTitleY = m_252907_() + (height == 25 ? 8 : 4);
                graphics.m_280614_(f_96547_, shorten(m_6035_(), f_93618_ - 14),
                    m_252754_() + 7, centeredTitleY, !f_93623_ ? 0x77818F : active ? GOLD : TEXT, false);
                // Subtitles are drawn only on two-line rows, so player, reading and dialogue rows
                // never show one.
                if (height > 25) {
                    graphics.m_280614_(f_96547_, shorten(subtitle, f_93618_ - 14),
                        m_252754_() + 7, m_252907_() + 17, f_93623_ ? color : 0x77818F, false);
                }
            }
        };
        button.f_93623_ = !waiting;
        // Text counts as cut off when it exceeds the row width minus the 14 used by the strip and
        // padding.
        boolean full = f_96547_.m_92852_(title) > list.rowWidth() - 14
            || f_96547_.m_92852_(subtitle) > list.rowWidth() - 14;
        // Player and task rows always get a tooltip that includes their id; other rows get one
        // only when text is cut off, with the subtitle appended if it is not empty.
        if (full || list == playerList || tab.equals("tasks")) {
            MutableComponent tooltip = title.m_6881_();
            if (list == playerList || tab.equals("tasks")) tooltip.m_130946_("\n" + id);
            if (full && !subtitle.getString().isEmpty()) tooltip.m_130946_("\n").m_7220_(subtitle);
            button.m_257544_(Tooltip.m_257550_(tooltip));
        }
        list.buttons.add(m_7787_(button));
    }

    /**
     * Scrollable list whose buttons are created at absolute positions for the current scroll and
     * moved in place when the scroll changes; the ScrollPanel supplies range, clipping and
     * scrollbar.
     */
    private class ScrollList {
        /**
         * Buttons are also registered on the screen for input, so this list only drives their
         * positions and drawing.
         */
        private final List<Button> buttons = new ArrayList<>();
        /**
         * Cards are only used by the reading list.
         */
        private final List<ReadingCard> cards = new ArrayList<>();
        /**
         * end is the right edge, stride the row spacing, scroll the current offset and max the
         * largest offset allowed by the panel.
         */
        private int x, top, end, bottom, stride, scroll, max;
        /**
         * ScrollPanel is constructed with false here.
         */
        private final ScrollPanel panel = new ScrollPanel(false);

        /**
         * Forgets rows and cards but keeps scroll, so a rebuild can restore the same position.
         */
        void clear() {
            buttons.clear();
            cards.clear();
            max = 0;
        }

        /**
         * Sets bounds and content height from a row count; the last row's 2-pixel gap is not
         * counted.
         */
        void configure(int x, int top, int end, int bottom, int rows, int stride) {
            configureBounds(x, top, end, bottom);
            this.stride = stride;
            // Ten rows at stride 31 give 308.
            contentHeight(rows * stride - 2);
        }

        /**
         * Clears old rows before new bounds apply, so every configure starts with an empty list.
         */
        void configureBounds(int x, int top, int end, int bottom) {
            clear();
            this.x = x; this.top = top; this.end = end; this.bottom = bottom;
        }

        /**
         * Lays out the panel with the given content height and refreshes max, scroll and the
         * scrollbar track along the right edge.
         */
        void contentHeight(int height) {
            panel.layout(UiRect.edges(x, top, end, bottom), height);
            // max is 0 when the content fits, which hides the scrollbar and frees its width.
            max = (int) panel.motion().maximum();
            // The previous offset is passed back through the panel so it carries over a rebuild.
            scroll = (int) panel.reset(scroll);
            // The 4-wide scrollbar sits 1 inside the right edge and its hover area is 6 wide; the
            // last argument is 18.
            panel.scrollbar().layout(UiRect.edges(end - 5, top, end - 1, bottom),
                UiRect.edges(end - 6, top, end, bottom), 18);
        }

        /**
         * 9 pixels are reserved for the scrollbar when the list can scroll; the reading list
         * always reserves it so card widths don't change when scrolling appears.
         */
        int rowWidth() { return end - x - (max > 0 || this == readingList ? 9 : 0); }
        boolean contains(double mouseX, double mouseY) { return panel.contains(mouseX, mouseY); }
        /**
         * Scrollbar hits only count when there is something to scroll.
         */
        boolean overScrollbar(double mouseX, double mouseY) {
            return max > 0 && panel.scrollbar().hovered(mouseX, mouseY);
        }

        /**
         * Moves to an offset through the panel, then shifts every button by the difference so they
         * keep matching the new offset without a rebuild.
         */
        void scrollTo(int value) {
            int next = (int) Math.round(panel.reset(value));
            int delta = scroll - next;
            scroll = next;
            // Scrolling up by 31 gives delta +31, moving each row down 31.
            for (Button button : buttons) button.m_253211_(button.m_252907_() + delta);
        }

        /**
         * A scrollbar press can jump the panel value; the list then follows it.
         */
        void press(double mouseX, double mouseY) {
            panel.scrollbar().press(mouseX, mouseY, 0);
            scrollTo((int) Math.round(panel.value()));
        }

        /**
         * Scrolls just far enough to show a focused button of this list in full, for example one
         * 10 above the top moves the scroll up by 10; buttons of other lists are ignored.
         */
        void reveal(GuiEventListener focused) {
            if (focused instanceof Button button && buttons.contains(button)) {
                // Above the top, scroll up by the overlap; else if below the bottom, scroll down
                // by the overflow.
                if (button.m_252907_() < top) scrollTo(scroll + button.m_252907_() - top);
                else if (button.m_252907_() + button.m_93694_() > bottom) {
                    scrollTo(scroll + button.m_252907_() + button.m_93694_() - bottom);
                }
            }
        }

        /**
         * Dragging moves the scrollbar thumb and the list follows the resulting panel value.
         */
        void dragTo(double mouseY) {
            panel.scrollbar().dragTo(mouseY);
            scrollTo((int) Math.round(panel.value()));
        }

        /**
         * Draws cards and rows clipped to the panel, then the scrollbar; an empty list draws
         * nothing, not even a scrollbar.
         */
        void render(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
            if (buttons.isEmpty()) return;
            // The content scope clips drawing to the panel and ends when the try block closes.
            try (ScrollPanel.Content ignored = panel.content(graphics, 0)) {
                // Mouse outside the list is treated as no hover, so rows peeking out of the clip
                // area don't highlight.
                boolean hover = contains(mouseX, mouseY);
                for (ReadingCard card : cards) {
                    int cardY = card.anchor().m_252907_();
                    int height = card.content().height();
                    // Cards entirely outside the visible band are skipped.
                    if (cardY >= bottom || cardY + height <= top) continue;
                    graphics.m_280509_(x, cardY, x + rowWidth(), cardY + 24, 0xFF343F50);
                    graphics.m_280509_(x, cardY, x + 2, cardY + 24, 0xFFB39460);
                    if (!card.content().collapsed()) {
                        for (ReadingSentence sentence : card.content().sentences()) {
                            int rowY = cardY + sentence.offset();
                            // Sentences are culled individually so long cards only draw what is
                            // visible.
                            if (rowY >= bottom || rowY + sentence.height() <= top) continue;
                            int textY = rowY;
                            if (sentence.data() != null) {
                                // A divider is drawn above every sentence after the first.
                                if (sentence.index() > 1) {
                                    graphics.m_280509_(x + 6, rowY - 5, x + rowWidth() - 6, rowY - 4, 0xFF303A49);
                                }
                                Component state = tab.equals("dialogues")
                                    ? Component.m_237110_("quest.shels_quest_book.admin.sentence_index", sentence.index())
                                    : Component.m_237110_("quest.shels_quest_book.admin.sentence_status",
                                        sentence.index(), label(sentence.data().detail()));
                                graphics.m_280614_(f_96547_, shorten(state, rowWidth() - 36), x + 6, rowY + 6,
                                    !tab.equals("dialogues") && sentence.data().detail().equals("read")
                                        ? 0x92CA8B : MUTED, false);
                                // Text starts below the 26-high status line; placeholders start at
                                // the block top.
                                textY += 26;
                            }
                            for (FormattedCharSequence line : sentence.lines()) {
                                // Each 12-high line is drawn only if part of it is inside the
                                // list.
                                if (textY + 12 > top && textY < bottom) {
                                    graphics.m_280649_(f_96547_, line, x + 6, textY, TEXT, false);
                                }
                                textY += 12;
                            }
                        }
                        // Divider in the card's trailing gap.
                        graphics.m_280509_(x + 6, cardY + height - 7, x + rowWidth() - 6,
                            cardY + height - 6, 0xFF303A49);
                    }
                }
                // Buttons are drawn here rather than by the base screen, since they were only
                // added for input.
                for (Button button : buttons) {
                    if (button.m_252907_() >= bottom || button.m_252907_() + button.m_93694_() <= top) continue;
                    // Passing -1 when the pointer is outside prevents hover highlights on clipped
                    // rows.
                    button.m_88315_(graphics, hover ? mouseX : -1, hover ? mouseY : -1, partial);
                }
            }
            // The scrollbar is drawn outside the clip scope.
            panel.scrollbar().render(graphics, ScrollbarSkins.ADMIN, mouseX, mouseY, false);
        }
    }

    /**
     * Setting focus also scrolls the focused widget into view: only the shop list while that popup
     * is open, no list while the filter popup is open, otherwise all three main lists, each
     * ignoring buttons it doesn't own.
     */
    @Override
    public void m_7522_(GuiEventListener focus) {
        super.m_7522_(focus);
        if (shopOpen) shopList.reveal(focus);
        else if (!filterOpen) {
            playerList.reveal(focus);
            entryList.reveal(focus);
            readingList.reveal(focus);
        }
    }

    /**
     * Returns the component unchanged when it fits; otherwise a plain-text copy cut to leave room
     * for an ellipsis, so styling is lost on shortened text.
     */
    private Component shorten(Component value, int width) {
        return f_96547_.m_92852_(value) <= width ? value : text(
            f_96547_.m_92834_(value.getString(), Math.max(0, width - f_96547_.m_92895_("…"))) + "…");
    }

    /**
     * Status labels use the status name in lower case as the key suffix.
     */
    private static Component state(QuestProgress.Status status) {
        return Component.m_237115_("quest.shels_quest_book.status." + status.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Colours for status subtitles, the row strip and the status line in details; the switch
     * covers every status.
     */
    private static int statusColor(QuestProgress.Status status) {
        return switch (status) {
            case LOCKED -> 0x9699A3;
            case AVAILABLE -> 0x8DBFE8;
            case ACTIVE -> 0xF0D68E;
            case READY -> 0xF0A96C;
            case COMPLETED -> 0x92CA8B;
        };
    }

    /**
     * Runs each tick: closes the screen when there is no local player or m_20310_(2) fails for it,
     * and expires a pending request.
     */
    @Override
    public void m_86600_() {
        // The screen closes itself rather than keep an admin view open without these conditions.
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_20310_(2)) {
            m_7379_();
            return;
        }
        inputs.forEach(EditBox::m_94120_);
        // After five seconds, in nanoseconds, without a matching reply, input is unlocked and a
        // timeout message is shown; a late reply is still accepted because request has not
        // changed.
        if (waiting && System.nanoTime() - sentAt > 5_000_000_000L) {
            waiting = false;
            feedback = "timeout";
            m_232761_();
        }
    }

    /**
     * Draws the whole screen under a scale transform; mouse coordinates are converted to layout
     * space for everything except the shop tooltip.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partial) {
        // Raw coordinates are kept for the shop tooltip, which is drawn after the scale is popped.
        int actualMouseX = mouseX, actualMouseY = mouseY;
        shopHover = List.of();
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xAD000000);
        // Converting before the pose scale makes hit tests match the positions widgets were built
        // at.
        mouseX = (int) Math.floor(layout.toLocal(mouseX));
        mouseY = (int) Math.floor(layout.toLocal(mouseY));
        graphics.m_280168_().m_85836_();
        // Everything from here to the pop is drawn at layout scale.
        graphics.m_280168_().m_85841_((float) layout.scale(), (float) layout.scale(), 1);
        graphics.m_280509_(left, top, right, bottom, 0xF019202C);
        graphics.m_280509_(left, top, right, top + 2, 0xFFB39460);
        graphics.m_280614_(f_96547_, f_96539_, left + 10, top + 10, GOLD, false);
        graphics.m_280614_(f_96547_, shorten(text(playerName()).m_6881_()
            .m_130946_(" / ").m_7220_(label("tab_" + tab)), layout.width() - 350),
            left + 160, top + 10, MUTED, false);
        graphics.m_280509_(left + 8, bodyTop - 8, right - 8, bodyTop - 7, 0xFF3E4858);
        graphics.m_280509_(left + 8, bottom - 22, right - 8, bottom - 21, 0xFF3E4858);
        graphics.m_280509_(listLeft, bodyTop - 5, listLeft + 1, bottom - 28, 0xFF3E4858);
        if (!tab.equals("session")) graphics.m_280509_(split, bodyTop - 5, split + 1, bottom - 28, 0xFF3E4858);
        // While a popup is open the detail panel gets an off-screen mouse, so nothing underneath
        // shows hover.
        renderDetails(graphics, filterOpen || shopOpen ? -1 : mouseX, filterOpen || shopOpen ? -1 : mouseY);
        if (tab.equals("shops")) {
            graphics.m_280509_(split + 10, shopActionsTop() - 10, right - 10,
                shopActionsTop() - 9, 0xFF3E4858);
            graphics.m_280614_(f_96547_, label("shop_stock_input"), split + 10,
                shopActionsTop() + 3, GOLD, false);
        }
        // An empty-list message is shown under the search when the current filters leave no rows.
        if (!tab.equals("session")) {
            int rows = tab.equals("tasks") ? filteredTasks().size() : filteredData().size();
            if (rows == 0) graphics.m_280614_(f_96547_,
                shorten(label("no_tasks"), split - listLeft - 20), listLeft + 10, listTop + 8, MUTED, false);
        }
        // Footer priority: loading, then the confirm prompt, then server feedback, then the
        // default notice; feedback is itself used as a label key.
        Component status = label(waiting ? "loading" : resetArmed ? "confirm_change"
            : feedback.isEmpty() ? "online_only" : feedback);
        graphics.m_280614_(f_96547_, shorten(status, right - split - 16),
            split + 8, bottom - 12, GOLD, false);
        // Widgets and lists also get an off-screen mouse while a popup covers them.
        int hoverX = filterOpen || shopOpen ? -1 : mouseX;
        int hoverY = filterOpen || shopOpen ? -1 : mouseY;
        // The base screen draws registered widgets; list rows are only added for input, so the
        // lists draw them right after.
        super.m_88315_(graphics, hoverX, hoverY, partial);
        playerList.render(graphics, hoverX, hoverY, partial);
        entryList.render(graphics, hoverX, hoverY, partial);
        readingList.render(graphics, hoverX, hoverY, partial);
        if (filterOpen) renderFilter(graphics, mouseX, mouseY, partial);
        if (shopOpen) renderShopPicker(graphics, mouseX, mouseY, partial);
        graphics.m_280168_().m_85849_();
        // Uses unscaled mouse and screen size plus the layout scale so the tooltip is placed in
        // real screen space.
        shopTooltip.render(graphics, f_96547_, shopHover, actualMouseX, actualMouseY,
            f_96543_, f_96544_, (float) layout.scale());
    }

    /**
     * Ignores the given positioner and always uses the default one.
     */
    @Override
    public void m_262791_(Tooltip tooltip, ClientTooltipPositioner positioner, boolean narrate) {
        super.m_262791_(tooltip, DefaultTooltipPositioner.f_262752_, narrate);
    }

    /**
     * Draws the right-hand detail panel for the current tab and handles its scroll range; reading
     * and dialogues only show headings or status text here because their content lives in
     * readingList.
     */
    private void renderDetails(GuiGraphics graphics, int mouseX, int mouseY) {
        // Reading and dialogue detail: a heading with the selected id, or a message when nothing
        // is selected, still loading or unavailable, or the dialogue has no nodes.
        if (tab.equals("reading") || tab.equals("dialogues")) {
            int readingLeft = split + 10, readingRight = right - 10;
            section(graphics, selected.isEmpty() ? label("tab_" + tab) : text(selected),
                readingLeft, detailTop, readingRight - readingLeft);
            if (selected.isEmpty()) {
                lines(graphics, label(tab.equals("dialogues") ? "select_dialogue" : "select_reading"),
                    readingLeft + 4, detailTop + 30, readingRight - readingLeft - 8, MUTED);
            } else if (!readingLoaded()) {
                lines(graphics, label(waiting ? "loading" : "reading_unavailable"),
                    readingLeft + 4, detailTop + 30, readingRight - readingLeft - 8, MUTED);
            } else if (readingList.cards.isEmpty()) {
                lines(graphics, label("no_reading_nodes"), readingLeft + 4, detailTop + 30,
                    readingRight - readingLeft - 8, MUTED);
            }
            return;
        }
        // The session tab has no entry list, so its details start beside the player list.
        int detailLeft = tab.equals("session") ? listLeft + 10 : split + 10;
        int detailRight = right - 10, bottomLimit = detailBottom();
        // Text is clipped to the detail area so scrolled content does not spill over the footer or
        // action buttons.
        ClipRegion.enable(graphics, detailLeft, detailTop, detailRight, bottomLimit);
        // Content is drawn from the scrolled origin; y then tracks the running bottom used for the
        // scroll range.
        int y = detailTop - detailScroll;
        // Until the refresh for a newly picked player arrives, only a loading line is shown.
        if (!snapshot.target().equals(target)) {
            y = lines(graphics, label("loading"), detailLeft, y, detailRight - detailLeft, MUTED);
        } else if (tab.equals("tasks")) {
            S2CQuestProgressPacket.Entry entry = selection();
            if (entry != null) {
                y = section(graphics, entry.quest().text("title"), detailLeft, y, detailRight - detailLeft);
                y = lines(graphics, text(entry.quest().id()), detailLeft + 4, y, detailRight - detailLeft - 8, MUTED);
                y = lines(graphics, state(entry.status()), detailLeft + 4, y + 4,
                    detailRight - detailLeft - 8, statusColor(entry.status()));
                // Shows whether the quest has a recorded first completion, which decides if
                // clear-first is enabled.
                y = lines(graphics, label(entry.firstCompleted() ? "first_completed" : "first_not_completed"),
                    detailLeft + 4, y + 4, detailRight - detailLeft - 8, GOLD);
                // Repeat reset countdown, null when the snapshot has no reset row for this quest
                // or its value is not a number.
                Component reset = resetDescription(entry);
                if (reset != null) y = lines(graphics, reset, detailLeft + 4, y + 4,
                    detailRight - detailLeft - 8, GOLD);
                y = section(graphics, Component.m_237115_("quest.shels_quest_book.description_heading"), detailLeft, y + 10, detailRight - detailLeft);
                // Description for the quest's current stage index.
                y = lines(graphics, Component.m_237115_(entry.quest().descriptionAt(entry.stageIndex())),
                    detailLeft + 4, y, detailRight - detailLeft - 8, TEXT);
                y = section(graphics, Component.m_237115_("quest.shels_quest_book.objective_heading"), detailLeft, y + 10, detailRight - detailLeft);
                if (entry.stage() != null) y = lines(graphics, entry.stageTitle(), detailLeft + 4,
                    y + 4, detailRight - detailLeft - 8, GOLD);
                // Each objective gets a progress line and a 4-high bar; objectives missing from
                // counts show 0.
                for (QuestDefinition.Objective objective : entry.displayQuest().objectives()) {
                    int count = entry.counts().getOrDefault(objective.id(), 0);
                    y = lines(graphics, Component.m_237110_("quest.shels_quest_book.objective_progress",
                        QuestText.objective(objective), count, objective.count()),
                        detailLeft + 4, y + 4, detailRight - detailLeft - 8, 0xB7D7AA);
                    graphics.m_280509_(detailLeft + 4, y, detailRight - 4, y + 4, 0xFF373F49);
                    // Bar fill is the count ratio capped at 1, so 7 of 5 still shows a full bar.
                    graphics.m_280509_(detailLeft + 4, y, detailLeft + 4
                        + (int) ((detailRight - detailLeft - 8) * Math.min(1D, count / (double) objective.count())),
                        y + 4, 0xFF8DAE70);
                    y += 10;
                }
                // Prerequisites show title and status when known, or the raw id when the snapshot
                // lacks that quest.
                if (!entry.quest().prerequisites().isEmpty()) {
                    y = section(graphics, label("prerequisites"), detailLeft, y + 10, detailRight - detailLeft);
                    for (String prerequisite : entry.quest().prerequisites()) {
                        S2CQuestProgressPacket.Entry required = snapshot.entries().stream()
                            .filter(candidate -> candidate.quest().id().equals(prerequisite)).findFirst().orElse(null);
                        Component value = required == null ? text(prerequisite)
                            : required.quest().text("title").m_130946_(" · ").m_7220_(state(required.status()));
                        y = lines(graphics, value, detailLeft + 4, y + 4, detailRight - detailLeft - 8, MUTED);
                    }
                }
            }
        } else if (tab.equals("flags") || tab.equals("values")) {
            // Flags and values draw only labels and help text here; their inputs were created in
            // initDataActions at matching offsets.
            graphics.m_280614_(f_96547_, label("data_id"), detailLeft, detailTop + 4, GOLD, false);
            if (tab.equals("values")) graphics.m_280614_(f_96547_, label("data_value"), detailLeft, detailTop + 38, GOLD, false);
            y = lines(graphics, label(tab.equals("flags") ? "flag_help" : "value_help"), detailLeft,
                detailTop + (tab.equals("flags") ? 44 : 78), detailRight - detailLeft, MUTED);
        } else if (tab.equals("shops")) {
            S2CQuestAdminPacket.Data data = dataSelection();
            if (data == null) {
                y = lines(graphics, label("shop_select"), detailLeft, y + 6,
                    detailRight - detailLeft, MUTED);
            } else {
                // The offer id's part before the bar names its shop and finds the refresh row.
                String offerShopId = data.id().substring(0, data.id().indexOf('|'));
                y = section(graphics, text(productId(data)), detailLeft, y, detailRight - detailLeft);
                y = lines(graphics, label("shop_stock", data.value()), detailLeft + 4, y + 4,
                    detailRight - detailLeft - 8, GOLD);
                // Capacity and restock amount rows share the offer id and are shown only when
                // present.
                S2CQuestAdminPacket.Data capacity = snapshot.data().stream()
                    .filter(item -> item.kind().equals("shop_capacity") && item.id().equals(data.id()))
                    .findFirst().orElse(null);
                if (capacity != null) y = lines(graphics, label("shop_capacity", capacity.value()),
                    detailLeft + 4, y + 4, detailRight - detailLeft - 8, MUTED);
                S2CQuestAdminPacket.Data restock = snapshot.data().stream()
                    .filter(item -> item.kind().equals("shop_restock") && item.id().equals(data.id()))
                    .findFirst().orElse(null);
                if (restock != null) y = lines(graphics,
                    label("shop_restock_amount", restock.value()), detailLeft + 4, y + 4,
                    detailRight - detailLeft - 8, MUTED);
                S2CQuestAdminPacket.Data refresh = snapshot.data().stream()
                    .filter(item -> item.kind().equals("shop_refresh") && item.id().equals(offerShopId))
                    .findFirst().orElse(null);
                // A refresh value of "-1" means refresh is disabled; other values are shown as
                // HH:MM:SS by formatRemaining.
                if (refresh != null) y = lines(graphics, label("shop_refresh_time",
                    refresh.value().equals("-1") ? label("shop_refresh_disabled")
                        : text(formatRemaining(refresh.value()))), detailLeft + 4, y + 4,
                    detailRight - detailLeft - 8, MUTED);
                S2CQuestAdminPacket.ShopProduct product = shopProducts.get(data.id());
                if (product != null) {
                    // Costs and outputs are drawn side by side in two columns with a 12 gap, and y
                    // continues from the taller column.
                    int columnWidth = (detailRight - detailLeft - 12) / 2;
                    int rightX = detailLeft + columnWidth + 12;
                    int costY = section(graphics, label("shop_costs"), detailLeft, y + 10, columnWidth);
                    section(graphics, label("shop_outputs"), rightX, y + 10, columnWidth);
                    y = Math.max(
                        shopValues(graphics, product.costs(), detailLeft, costY, columnWidth, mouseX, mouseY),
                        shopValues(graphics, product.outputs(), rightX, costY, columnWidth, mouseX, mouseY));
                }
            }
        } else if (tab.equals("session")) {
            y = section(graphics, label("tab_session"), detailLeft, y, detailRight - detailLeft);
            // Session values are labelled by position with these keys in this order.
            String[] names = {"dialogue_id", "node_id", "session_id", "revision", "page", "speaker"};
            if (snapshot.session().isEmpty()) y = lines(graphics, label("no_session"), detailLeft + 4, y,
                detailRight - detailLeft - 8, MUTED);
            else for (int i = 0; i < snapshot.session().size(); i++) {
                y = lines(graphics, label(names[i]).m_6881_().m_130946_(": ")
                    .m_130946_(snapshot.session().get(i)), detailLeft + 4, y + 6, detailRight - detailLeft - 8, TEXT);
            }
        }
        // The scroll range is how far the content bottom, measured without scroll, passes the
        // panel bottom; the current scroll is clamped when the content shrinks.
        maxScroll = Math.max(0, y + detailScroll - bottomLimit);
        detailScroll = Math.min(detailScroll, maxScroll);
        graphics.m_280262_();
        graphics.m_280618_();
        if (maxScroll > 0) {
            int trackHeight = bottomLimit - detailTop;
            // Thumb length is proportional to the visible part, at least 10: a 200 track with 100
            // overflow gives 40000 / 300 = 133.
            int thumb = Math.max(10, trackHeight * trackHeight / (trackHeight + maxScroll));
            // The thumb moves across the free track; at scroll 50 of 100 it sits (200 - 133) × 50
            // / 100 = 33 below the top.
            int thumbY = detailTop + (trackHeight - thumb) * detailScroll / maxScroll;
            graphics.m_280509_(detailRight + 3, thumbY, detailRight + 5, thumbY + thumb, 0xFF9B875F);
        }
    }

    /**
     * Draws one column of shop values with icon, wrapped name and amount, records hover tooltips,
     * and returns the y below the last row; rows outside the detail area are measured but not
     * drawn.
     */
    private int shopValues(GuiGraphics graphics, List<ShopView.Value> values,
                           int x, int y, int width, int mouseX, int mouseY) {
        for (ShopView.Value value : values) {
            String amount = "×" + value.amount();
            int suffixWidth = f_96547_.m_92895_(amount);
            // Name width leaves room for the icon, padding and amount, but never drops below 1.
            int textWidth = Math.max(1, width - suffixWidth - 42);
            List<FormattedCharSequence> lines = f_96547_.m_92923_(value.name(), textWidth);
            // Rows are at least 26 high; three wrapped lines give 3 × 12 + 10 = 46.
            int rowHeight = Math.max(26, lines.size() * 12 + 10);
            // Only rows overlapping the visible detail band are drawn, but every row still
            // advances y so the scroll range stays right.
            if (y + rowHeight > detailTop && y < detailBottom()) {
                graphics.m_280509_(x, y, x + width, y + rowHeight - 1, 0xFF242E3B);
                graphics.m_280509_(x, y + rowHeight - 1, x + width, y + rowHeight, 0xFF424F62);
                shopIcon(graphics, value, x + 4, y + (rowHeight - 16) / 2);
                int lineY = y + 5;
                for (FormattedCharSequence line : lines) {
                    graphics.m_280649_(f_96547_, line, x + 26, lineY, TEXT, false);
                    lineY += 12;
                }
                graphics.m_280056_(f_96547_, amount, x + width - suffixWidth - 6,
                    y + (rowHeight - 9) / 2, GOLD, false);
                // The hover test uses the part of the row inside the visible band, so a clipped
                // row can't be hovered from outside it.
                if (mouseX >= x && mouseX < x + width
                    && mouseY >= Math.max(y, detailTop)
                    && mouseY < Math.min(y + rowHeight, detailBottom())) {
                    List<Component> hover = new ArrayList<>();
                    // Item costs use the item's own tooltip; other values show their name and
                    // hints.
                    if (value.quote().kind() == ShopQuote.Kind.ITEM && !value.icon().m_41619_()) {
                        hover.addAll(Screen.m_280152_(f_96541_, value.icon()));
                    } else {
                        hover.add(value.name());
                        hover.addAll(value.hints());
                    }
                    if (!hover.isEmpty()) {
                        // The amount is appended to the first tooltip line.
                        hover.set(0, hover.get(0).m_6881_().m_130946_(" " + amount));
                    }
                    shopHover = hover;
                }
            }
            y += rowHeight;
        }
        return y;
    }

    /**
     * Draws a value's icon in a 16 × 16 box: a custom texture when its size is known, else the
     * item stack if not empty, else the currency icon.
     */
    private void shopIcon(GuiGraphics graphics, ShopView.Value value, int x, int y) {
        QuestCategoryTextures.Size size = value.texture() == null ? null : QuestCategoryTextures
            .size(f_96541_.m_91098_(), value.texture()).orElse(null);
        if (size != null) {
            // Scales the longer side to 16 and keeps the aspect ratio: a 32 × 16 texture becomes
            // 16 × 8, centred 4 pixels down.
            int width = Math.max(1, Math.round(size.width() * 16F / Math.max(size.width(), size.height())));
            int height = Math.max(1, Math.round(size.height() * 16F / Math.max(size.width(), size.height())));
            // Pending draws are flushed and blending enabled before the textured blit, then
            // flushed again afterwards.
            graphics.m_280262_();
            RenderSystem.enableBlend();
            RenderSystem.defaultBlendFunc();
            graphics.m_280411_(value.texture(), x + (16 - width) / 2, y + (16 - height) / 2,
                width, height, 0, 0, size.width(), size.height(), size.width(), size.height());
            graphics.m_280262_();
        } else if (!value.icon().m_41619_()) graphics.m_280480_(value.icon(), x, y);
        else CurrencyIcon.draw(graphics, x, y);
    }

    /**
     * Draws a 20-high heading bar with a gold strip and the shortened title, and returns the y 6
     * below the title text.
     */
    private int section(GuiGraphics graphics, Component title, int x, int y, int width) {
        graphics.m_280509_(x, y, x + width, y + 20, 0xFF343F50);
        graphics.m_280509_(x, y, x + 2, y + 20, 0xFFB39460);
        return lines(graphics, shorten(title, width - 12), x + 6, y + 6, width - 12, GOLD) + 6;
    }

    /**
     * Wraps text to the width, at least 1, drawing 12 apart, and returns the y after the last
     * line.
     */
    private int lines(GuiGraphics graphics, Component component, int x, int y, int width, int color) {
        for (FormattedCharSequence line : f_96547_.m_92923_(component, Math.max(1, width))) {
            graphics.m_280649_(f_96547_, line, x, y, color, false);
            y += 12;
        }
        return y;
    }

    /**
     * Top of the shop stock controls; the detail panel ends 16 above it on the shops tab.
     */
    private int shopActionsTop() {
        return bottom - 68;
    }

    /**
     * Bottom of the scrollable detail area per tab: the layout's preview bottom on tasks, above
     * the stock controls on shops, and 77 above the panel bottom elsewhere.
     */
    private int detailBottom() {
        return tab.equals("tasks") ? layout.taskPreviewBottom()
            : tab.equals("shops") ? shopActionsTop() - 16 : bottom - 77;
    }

    /**
     * Turns a millisecond string into HH:MM:SS, for example "3723500" into 01:02:03; negatives
     * show as zero and text that is not a number is returned unchanged.
     */
    private static String formatRemaining(String value) {
        try {
            // Sub-second parts are truncated here, unlike the quest reset countdown, which rounds
            // up.
            long seconds = Math.max(0, Long.parseLong(value)) / 1000;
            return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600,
                seconds / 60 % 60, seconds % 60);
        } catch (NumberFormatException invalid) {
            return value;
        }
    }

    /**
     * Builds the repeat reset line from the snapshot's "quest_reset" row, counting down locally
     * since the snapshot arrived.
     */
    private Component resetDescription(S2CQuestProgressPacket.Entry entry) {
        S2CQuestAdminPacket.Data reset = snapshot.data().stream()
            .filter(data -> data.kind().equals("quest_reset") && data.id().equals(entry.quest().id()))
            .findFirst().orElse(null);
        // Quests without a reset row show no line.
        if (reset == null) return null;
        try {
            long remaining = Long.parseLong(reset.value());
            // A server value of 0 means the reset is ready; reaching 0 only through local elapsed
            // time shows "due" instead.
            if (remaining == 0) return label("repeat_reset_ready");
            boolean gameDay = entry.quest().repeat() == QuestRepeat.GAME_DAY;
            // Game ticks are converted to milliseconds; the cap keeps the multiplication from overflowing.
            long elapsed = gameDay
                ? Math.min(Long.MAX_VALUE / 50, Math.max(0, gameTime() - snapshotGameTime)) * 50
                : Math.max(0, Util.m_137550_() - snapshotReceivedAt);
            // The elapsed time is in game time for game-day repeats, 50 ms per tick, and
            // wall-clock milliseconds otherwise, so the countdown follows the same clock as the
            // repeat.
            remaining = Math.max(0, remaining - elapsed);
            if (remaining == 0) return label("repeat_reset_due");
            // Rounds up to whole seconds so the display never reads zero before the time is up:
            // 1500 ms shows as 00:00:02.
            long seconds = remaining / 1000 + (remaining % 1000 == 0 ? 0 : 1);
            return label(gameDay ? "repeat_reset_game_remaining" : "repeat_reset_remaining",
                String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
        } catch (NumberFormatException invalid) {
            return null;
        }
    }

    /**
     * Routes clicks in layout space: an open popup captures every click, a left click on a list
     * scrollbar starts a drag, and the rest go to the base screen.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        mouseX = layout.toLocal(mouseX);
        mouseY = layout.toLocal(mouseY);
        // While the picker is open, a click outside closes it and a click inside goes to the
        // scrollbar or the shop rows; the click is always consumed.
        if (shopOpen) {
            // The bounds test is half-open, so the right and bottom edges count as outside.
            if (mouseX < shopX || mouseX >= shopX + shopW || mouseY < shopY || mouseY >= shopY + shopH) closeShopPicker();
            else {
                // Starting a scrollbar drag clears focus so a keyboard-focused row isn't revealed
                // during the drag.
                if (button == 0 && shopList.overScrollbar(mouseX, mouseY)) {
                    draggedList = shopList;
                    m_7522_(null);
                    m_7897_(false);
                    shopList.press(mouseX, mouseY);
                    return true;
                }
                // Options are copied because a click may rebuild the screen, which clears the live
                // list.
                for (Button option : List.copyOf(shopOptions)) {
                    if (option.m_6375_(mouseX, mouseY, button)) return true;
                }
            }
            return true;
        }
        // Same capture for the filter popup; after an option click focus goes to the remembered
        // option, or to the filter button if Done closed the popup.
        if (filterOpen) {
            if (mouseX < filterX || mouseX >= filterX + FILTER_POPUP_WIDTH || mouseY < filterY || mouseY >= filterY + FILTER_POPUP_HEIGHT) closeFilter();
            else {
                for (Button option : List.copyOf(filterOptions)) {
                    if (option.m_6375_(mouseX, mouseY, button)) {
                        m_7522_(filterOpen ? filterOptions.get(filterFocus) : filterButton);
                        return true;
                    }
                }
            }
            return true;
        }
        // Scrollbar drags aren't started while a request is pending.
        if (button == 0 && !waiting) for (ScrollList list : List.of(playerList, entryList, readingList)) {
            if (list.overScrollbar(mouseX, mouseY)) {
                draggedList = list;
                m_7522_(null);
                m_7897_(false);
                list.press(mouseX, mouseY);
                return true;
            }
        }
        boolean handled = super.m_6375_(mouseX, mouseY, button);
        // If this click opened the filter popup, focus moves straight to the remembered option.
        if (filterOpen) {
            m_7522_(filterOptions.get(filterFocus));
            m_7897_(false);
        }
        return handled;
    }

    /**
     * Ends a scrollbar drag; while a popup is open releases are consumed without reaching widgets.
     */
    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        // The drag is ended before the popup check so a drag started in the shop picker always
        // finishes.
        if (button == 0 && draggedList != null) {
            draggedList.panel.scrollbar().release();
            draggedList = null;
            m_7897_(false);
            return true;
        }
        // Released coordinates are converted only when passed on to the base screen.
        if (filterOpen || shopOpen) { m_7897_(false); return true; }
        return super.m_6348_(layout.toLocal(mouseX), layout.toLocal(mouseY), button);
    }

    /**
     * Hover movement is not passed on while a popup is open.
     */
    @Override
    public void m_94757_(double mouseX, double mouseY) {
        if (!filterOpen && !shopOpen) super.m_94757_(layout.toLocal(mouseX), layout.toLocal(mouseY));
    }

    /**
     * Drags move the grabbed scrollbar; other drags go to the base screen in layout space unless a
     * popup is open.
     */
    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (button == 0 && draggedList != null) {
            // Only mouseY matters for a scrollbar; a drag made while waiting or with the filter
            // popup open is absorbed without scrolling.
            if (!waiting && !filterOpen) draggedList.dragTo(layout.toLocal(mouseY));
            return true;
        }
        // Drag deltas are converted with the same function as positions.
        return filterOpen || shopOpen || super.m_7979_(layout.toLocal(mouseX),
            layout.toLocal(mouseY), button, layout.toLocal(dragX), layout.toLocal(dragY));
    }

    /**
     * Scrolls whichever area is under the mouse, by one row stride per notch, or the detail panel
     * by 24; returns false only outside every scrollable area.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double amount) {
        // Scrolling is absorbed while waiting or while the filter popup is open.
        if (waiting || filterOpen) return true;
        mouseX = layout.toLocal(mouseX);
        mouseY = layout.toLocal(mouseY);
        if (shopOpen) {
            if (shopList.contains(mouseX, mouseY)) {
                // With the picker open only its list scrolls, and wheel input elsewhere is
                // swallowed.
                shopList.scrollTo(shopList.scroll - (int) (amount * 31));
            }
            return true;
        }
        if (playerList.contains(mouseX, mouseY)) {
            playerList.scrollTo(playerList.scroll - (int) (amount * 27));
            return true;
        }
        if (!tab.equals("session") && entryList.contains(mouseX, mouseY)) {
            entryList.scrollTo(entryList.scroll - (int) (amount * 31));
            return true;
        }
        if ((tab.equals("reading") || tab.equals("dialogues")) && readingList.contains(mouseX, mouseY)) {
            readingList.scrollTo(readingList.scroll - (int) (amount * 29));
            return true;
        }
        // The detail panel scrolls only on tasks, shops and session; the other tabs return false
        // so the event can go elsewhere.
        int scrollLeft = tab.equals("session") ? listLeft + 8 : split + 8;
        if (mouseX < scrollLeft || mouseX >= right - 8 || mouseY < detailTop || mouseY >= detailBottom()
            || tab.equals("flags") || tab.equals("values") || tab.equals("reading")
            || tab.equals("dialogues")) {
            return false;
        }
        // One notch moves 24, clamped to the range found in the last render.
        detailScroll = Math.max(0, Math.min(maxScroll, detailScroll - (int) (amount * 24)));
        return true;
    }

    /**
     * Keyboard handling: an open popup swallows every key, closing on 256, cycling options with
     * wrap-around on 258 (backwards when m_96638_ is true) and passing other keys to the focused
     * widget.
     */
    @Override
    public boolean m_7933_(int key, int scan, int modifier) {
        if (shopOpen) {
            // Closing via the key also returns focus to the picker button.
            if (key == 256) closeShopPicker();
            else if (key == 258) {
                // floorMod wraps both ways: backwards from 0 with 4 options lands on 3.
                shopFocus = Math.floorMod(shopFocus + (m_96638_() ? -1 : 1), shopOptions.size());
                m_7522_(shopOptions.get(shopFocus));
            } else if (m_7222_() != null) m_7222_().m_7933_(key, scan, modifier);
            return true;
        }
        // The filter popup mirrors the shop picker's key handling over filterOptions.
        if (filterOpen) {
            if (key == 256) closeFilter();
            else if (key == 258) {
                filterFocus = Math.floorMod(filterFocus + (m_96638_() ? -1 : 1), filterOptions.size());
                m_7522_(filterOptions.get(filterFocus));
            } else if (m_7222_() != null) m_7222_().m_7933_(key, scan, modifier);
            return true;
        }
        // A key that opens the filter popup through the base screen leaves it open, so focus is
        // moved into it afterwards.
        boolean handled = super.m_7933_(key, scan, modifier);
        if (filterOpen) m_7522_(filterOptions.get(filterFocus));
        return handled;
    }

    /**
     * Typed characters are swallowed while a popup is open, so background search boxes can't
     * change.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifier) {
        return filterOpen || shopOpen || super.m_5534_(codePoint, modifier);
    }

    /**
     * Always returns false.
     */
    @Override public boolean m_7043_() { return false; }
}
