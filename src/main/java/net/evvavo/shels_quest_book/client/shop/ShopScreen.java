/*
 * Client-side shop screen that shows a server-supplied ShopView as a category list and a scrolling
 * product list, and opens a modal for buying, for inspecting outputs or costs, or for showing a
 * purchase receipt. Server packets arrive through receive, which replaces the view, clears the
 * per-product estimate caches and resolves the pending request by sequence number; player actions
 * go out through send and m_7379_ as C2SShopPacket with a rising sequence. Availability, maximum
 * quantity and shortages are estimated locally with ShopEstimate and cached per product id until
 * the next packet or an inventory or experience change seen in m_86600_. All layout uses a fixed
 * 548 by 340 local space that m_88315_ scales and centers, and the mouse handlers convert screen
 * coordinates back into that space before hit testing.
 */
package net.evvavo.shels_quest_book.client.shop;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.evvavo.shels_quest_book.client.quest.layout.QuestBookLayout;
import net.evvavo.shels_quest_book.client.quest.render.QuestCategoryTextures;
import net.evvavo.shels_quest_book.client.quest.render.QuestTooltip;
import net.evvavo.shels_quest_book.client.quest.widget.FlatEditBox;
import net.evvavo.shels_quest_book.client.render.CurrencyIcon;
import net.evvavo.shels_quest_book.client.render.FadingText;
import net.evvavo.shels_quest_book.client.render.GuiMaterial;
import net.evvavo.shels_quest_book.client.render.HintTransition;
import net.evvavo.shels_quest_book.client.render.PlayerUiMaterials;
import net.evvavo.shels_quest_book.client.render.UiSkins;
import net.evvavo.shels_quest_book.client.ui.layout.UiRect;
import net.evvavo.shels_quest_book.client.ui.layout.UiViewport;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;
import net.evvavo.shels_quest_book.client.ui.render.CompactNumber;
import net.evvavo.shels_quest_book.client.ui.render.ScrollbarSkins;
import net.evvavo.shels_quest_book.client.ui.widget.PointerCapture;
import net.evvavo.shels_quest_book.client.ui.widget.ScrollPanel;
import net.evvavo.shels_quest_book.client.ui.widget.StyledButton;
import net.evvavo.shels_quest_book.client.ui.widget.UiScrollbar;
import net.evvavo.shels_quest_book.client.ui.widget.ValueSlider;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SShopPacket;
import net.evvavo.shels_quest_book.network.server.S2CShopPacket;
import net.evvavo.shels_quest_book.shop.runtime.ShopQuote;
import net.evvavo.shels_quest_book.shop.runtime.ShopQuotePlanner;
import net.evvavo.shels_quest_book.shop.runtime.ShopView;
import net.evvavo.shels_quest_book.shop.trade.ShopTradeFailure;

public class ShopScreen extends Screen {
    /**
     * Layout constants in unscaled local pixels. Product cards are CARD_HEIGHT tall and spaced
     * CARD_STEP apart, so a 4-pixel gap separates cards. The grid runs from GRID_TOP to BOTTOM and
     * the category list from TOP to BOTTOM.
     */
    private static final int WIDTH = 548, HEIGHT = 340, SIDE = 150, GRID_X = 164, RIGHT = 534, TOP = 86, GRID_TOP = 72;
    private static final int BOTTOM = 298, CARD_WIDTH = 360, CARD_HEIGHT = 40, CARD_STEP = 44, PAYMENT_X = 280;
    /**
     * Output detail rows are 30 tall and cost rows are 36 tall, with a 2-pixel gap between rows.
     * values() centers its 30-pixel icon and text block inside either height.
     */
    private static final int DETAIL_ROW_HEIGHT = 30, PAYMENT_ROW_HEIGHT = 36, DETAIL_ROW_GAP = 2;
    private static final int ORIGINAL_PRICE_BOTTOM_PADDING = 4;
    private static final float PRODUCT_TITLE_SCALE = 1.2F, SHOP_TITLE_SCALE = 2.0F;
    /**
     * PX/PY/PW/PH place the quantity window and CX/CW the cost column beside it in the purchase
     * modal. DX/DY/DW/DH place the larger outputs and costs details window.
     */
    private static final int PW = 232, PH = 164, PX = GRID_X - 6, PY = 88, CX = 398, CW = 116;
    private static final int DX = 98, DY = 52, DW = 352, DH = 236;
    /**
     * Row materials indexed by the kind that listRow picks from the row size (product, category,
     * detail, cost). The inner index is 0 for even rows, 1 for odd rows and 2 for hover.
     */
    private static final GuiMaterial[][] LIST_MATERIALS = {
            { PlayerUiMaterials.SHOP_PRODUCT_ROW_EVEN, PlayerUiMaterials.SHOP_PRODUCT_ROW_ODD, PlayerUiMaterials.SHOP_PRODUCT_ROW_HOVER },
            { PlayerUiMaterials.SHOP_CATEGORY_ROW_EVEN, PlayerUiMaterials.SHOP_CATEGORY_ROW_ODD, PlayerUiMaterials.SHOP_CATEGORY_ROW_HOVER },
            { PlayerUiMaterials.SHOP_DETAIL_ROW_EVEN, PlayerUiMaterials.SHOP_DETAIL_ROW_ODD, PlayerUiMaterials.SHOP_DETAIL_ROW_HOVER },
            { PlayerUiMaterials.SHOP_COST_ROW_EVEN, PlayerUiMaterials.SHOP_COST_ROW_ODD, PlayerUiMaterials.SHOP_COST_ROW_HOVER } };

    /**
     * Which modal content is shown while modal is true. RECEIPT is only entered from a successful
     * purchase in receive.
     */
    private enum Panel { PURCHASE, OUTPUTS, PAYMENTS, RECEIPT }
    private Panel panel = Panel.PURCHASE;

    /**
     * Latest accepted server packet. Its sequence is the floor below which receive drops updates
     * as stale.
     */
    private S2CShopPacket packet;
    private ShopView view;
    private Screen previewParent;
    private QuestTooltip tooltip = new QuestTooltip();
    /**
     * scale, x and y map local coordinates to the screen. The three scroll values are refreshed
     * from their ScrollPanels on each frame and on jumps.
     */
    private double scale, x, y, gridScroll, categoryScroll, detailScroll;
    private final ScrollPanel gridPanel = new ScrollPanel(), categoryPanel = new ScrollPanel(), detailPanel = new ScrollPanel();
    /**
     * sequence is the last sequence number sent. pending is the one whose answer clears waiting.
     * drag is 0 when idle, 1 for the grid thumb, 2 for the category thumb and 3 for the detail
     * thumb.
     */
    private int detailHeight, sequence, pending, drag;
    private long sentAt, receivedAt;
    private long feedbackUntil, paymentTextStartedAt = Util.m_137550_();
    /**
     * suppressModalRelease swallows the drag and release events of the click that opened a modal,
     * so those events never reach the widgets created for it.
     */
    private boolean waiting, ended, closing, modal, suppressModalRelease;
    /**
     * selectedQuantity holds the quantity while the quantity field does not exist.
     * purchaseSequence links a BUY request to its answer and is 0 when no purchase is outstanding.
     */
    private int selectedQuantity = 1, purchaseSequence;
    /**
     * pendingOutputs is a snapshot of the bought product's per-unit outputs taken at send time.
     * receivedOutputs is that snapshot scaled by the bought count for the receipt.
     */
    private List<ShopView.Value> pendingOutputs = List.of(), receivedOutputs = List.of();
    /**
     * Per-product-id caches of local estimates. Each is filled lazily through computeIfAbsent and
     * cleared together whenever a packet arrives or the tracked player state changes.
     */
    private Map<String, ShopTradeFailure.Reason> availability = new HashMap<>();
    private Map<String, Integer> maxima = new HashMap<>();
    private Map<String, List<ShopQuotePlanner.Shortage>> shortages = new HashMap<>();
    /**
     * Copy of the inventory and experience values from the last tick that differed. m_86600_
     * compares the player against it to decide when the caches are stale.
     */
    private List<ItemStack> observedInventory = List.of();
    private int observedLevel;
    private int observedTotal;
    private float observedExperience;
    private EditBox search, quantity;
    /**
     * category "*" means all products and "" means products with no category. modalProduct is the
     * id of the product the modal shows.
     */
    private String query = "", category = "*", modalProduct = "";
    private Button buy, less, more;
    private QuantitySlider slider;
    private Component feedback = Component.m_237119_();
    /**
     * A notice line with its RGB color. notice() ORs an alpha byte into the top bits, so color
     * carries no alpha of its own.
     */
    private record Hint(Component text, int color) {}
    private HintTransition<Hint> notices = new HintTransition<>();

    /**
     * Stamps receivedAt so the restock countdown in refreshText counts down from this moment.
     */
    public ShopScreen(S2CShopPacket packet) { super(label("title")); this.packet = packet; view = packet.view(); receivedAt = Util.m_137550_(); }
    /**
     * Builds an offline screen over a synthetic packet with a random session. Because
     * previewParent is set, send does nothing, the buy button is labelled preview-only and stays
     * disabled, closing returns to the parent screen, and m_7861_ sends no DISMISS.
     */
    public static ShopScreen preview(ShopView view, Screen parent) {
        ShopScreen screen = new ShopScreen(new S2CShopPacket(UUID.randomUUID(), null, false, false, 0, ShopTradeFailure.Reason.OK, 0, view));
        screen.previewParent = parent;
        return screen;
    }

    /**
     * After serverClosed, receive ignores every update, send refuses to send, and m_7861_ skips
     * the DISMISS packet.
     */
    public UUID session() { return packet.session(); } public void serverClosed() { ended = true; }
    public static Component label(String key, Object... args) { return Component.m_237110_("shop.shels_quest_book." + key, args); }
    private static Component reason(ShopTradeFailure.Reason reason) { return label("reason." + reason.name().toLowerCase(Locale.ROOT)); }
    /**
     * Linear search by id, giving null when the product is no longer in the current view. Callers
     * guard with ready() or a null check.
     */
    private ShopView.Product product() { return view.products().stream().filter(product -> product.id().equals(modalProduct)).findFirst().orElse(null); }
    /**
     * The purchase and details panels draw product data only when this holds. The receipt is
     * excluded because it shows receivedOutputs instead.
     */
    private boolean ready() { return modal && panel != Panel.RECEIPT && product() != null; }

    /**
     * Applies a server update. Updates older than the current packet are dropped; equal sequences
     * are accepted. Each accepted update invalidates the three estimate caches, because stock and
     * prices may have changed.
     */
    public void receive(S2CShopPacket update) {
        if (ended || update.sequence() < packet.sequence()) return;
        packet = update; view = update.view(); receivedAt = Util.m_137550_(); availability.clear(); maxima.clear(); shortages.clear();
        // waiting is cleared only once the answer to the latest request, or a later one, arrives.
        // An older reply therefore leaves buttons locked.
        if (update.sequence() >= pending) waiting = false;
        // A purchase or details modal whose product vanished from the view is closed. The receipt
        // stays open.
        if (modal && panel != Panel.RECEIPT && view.products().stream().noneMatch(product -> product.id().equals(modalProduct))) closeTrade();
        // A purchase counts as successful only when this exact packet answers the outstanding BUY,
        // at least one unit was bought and the result is OK.
        if (update.sequence() == purchaseSequence && purchaseSequence > 0 && update.bought() > 0 && update.result() == ShopTradeFailure.Reason.OK) {
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11871_, 1.1F, 0.6F));
            // Each output amount is multiplied by the bought count; for example, 16 per unit with
            // 3 bought shows 48. multiplyExact throws ArithmeticException if the product exceeds
            // the long range.
            receivedOutputs = pendingOutputs.stream().map(value -> new ShopView.Value(value.name(), value.icon(), Math.multiplyExact(value.amount(), update.bought()), value.hints(), value.texture(), value.quote())).toList();
            // Switches the modal to the receipt, resets the detail scroll and any thumb drag, and
            // hides stale feedback before calling m_232761_.
            pendingOutputs = List.of(); purchaseSequence = 0; panel = Panel.RECEIPT; modal = true; detailScroll = detailPanel.motion().jumpTo(0); endScrollDrag(); feedbackUntil = 0;
            m_232761_();
        } else if (update.result() != ShopTradeFailure.Reason.OK) {
            // A failure that answers our own BUY plays a sound and drops the output snapshot.
            // Failures answering other requests only show the reason text.
            if (update.sequence() == purchaseSequence && purchaseSequence > 0) { f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12209_.m_203334_(), 0.8F, 0.45F)); purchaseSequence = 0; pendingOutputs = List.of(); }
            // The reason text stays visible for 3500 on the same clock as feedbackUntil.
            feedback = reason(update.result()); feedbackUntil = Util.m_137550_() + 3500;
        }
        // Falls back to all products if the selected category no longer exists. "*" and "" are
        // kept because categories() adds them itself.
        if (!category.equals("*") && !category.isEmpty() && view.categories().stream().noneMatch(option -> option.id().equals(category))) category = "*";
        // Clamps the typed quantity down when the new estimate allows fewer units than currently
        // entered.
        if (quantity != null && ready() && amount() > sliderMaximum()) quantity.m_94144_(Integer.toString(sliderMaximum()));
        if (slider != null) slider.sync();
        updateScrollBounds();
        updateButtons();
    }

    /**
     * Rebuilds the widget set for the current mode: the search box and close button on the main
     * view, the quantity controls on the purchase panel, or a single back button on the details
     * panels. The receipt gets no widgets at all, and any mouse click closes it.
     */
    protected void m_7856_() {
        endScrollDrag();
        // Scale comes from QuestBookLayout for the window size, and the 548 by 340 layout is
        // centered with it.
        scale = QuestBookLayout.of(this.f_96543_, this.f_96544_, this.f_96541_.m_91268_().m_85449_()).scale();
        // quantity, slider and buy are nulled first so that code checking them for null treats
        // them as absent in modes that do not recreate them.
        x = (this.f_96543_ - WIDTH * scale) / 2.0; y = (this.f_96544_ - HEIGHT * scale) / 2.0; tooltip.reset(); notices.reset(); quantity = null;
        slider = null; buy = null;
        if (!modal) {
            // Restores the stored query into the fresh box. Each edit updates query and jumps the
            // grid back to its top so the filtered list starts from the first match.
            search = input(GRID_X - 150, 32, 122, label("search")); search.m_94199_(128); search.m_94144_(query); search.m_94151_(value -> { query = value; gridScroll = gridPanel.motion().jumpTo(0); });
            // Shows "back" instead of "close" when the packet carries a dialogue. Either way the
            // button runs m_7379_.
            button((packet.dialogue() == null ? label("close") : Component.m_237115_("gui.back")), RIGHT - 78, 310, 78, this::m_7379_);
        } else if (panel == Panel.PURCHASE) {
            less = button(Component.m_237113_("−"), PX + 12, PY + 86, 20, () -> changeQuantity(-1));
            // The length limit is the digit count of 999, that is 3. The filter admits digits
            // only, including an empty string.
            quantity = input(PX + 84, PY + 52, 64, label("quantity")); quantity.m_94199_(Integer.toString(999).length());
            // The field starts at the remembered quantity, capped by the current maximum.
            quantity.m_94153_(value -> value.matches("[0-9]*")); quantity.m_94144_(Integer.toString(Math.min(selectedQuantity, sliderMaximum())));
            // Typing above the maximum rewrites the field to the maximum, which fires this
            // listener again with the capped value. An empty field sets selectedQuantity to 1 but
            // leaves amount() at 0, which disables buying.
            quantity.m_94151_(value -> { int number = value.isEmpty() ? 0 : Integer.parseInt(value); if (number > sliderMaximum()) { quantity.m_94144_(Integer.toString(sliderMaximum())); return; } selectedQuantity = Math.max(1, number); if (slider != null) slider.sync(); updateButtons(); });
            more = button(Component.m_237113_("+"), PX + 200, PY + 86, 20, () -> changeQuantity(1));
            slider = m_142416_(new QuantitySlider(PX + 38, PY + 86, 156));
            button(Component.m_237115_("gui.cancel"), PX + 34, PY + 134, 78, this::closeTrade, ButtonTone.CANCEL);
            // The buy action reads amount() at click time, so the value sent is whatever the field
            // holds then.
            buy = button(previewParent == null ? label("buy") : label("editor.preview_only"), PX + 120, PY + 134, 78, () -> send(C2SShopPacket.Operation.BUY, modalProduct, amount()), ButtonTone.BUY);
            updateButtons();
        } else if (panel != Panel.RECEIPT) button(Component.m_237115_("gui.back"), DX + DW - 90, DY + DH - 30, 76, this::closeTrade);
    }

    /**
     * Creates a borderless FlatEditBox inset 5 by 6 inside a 20-pixel framed area and draws the
     * frame itself in the field's render. Clicks anywhere in the frame are redirected to the inner
     * box: x is clamped to its width and y moved to its top row, so clicking the padding still
     * focuses and places the cursor.
     */
    private FlatEditBox input(int left, int top, int w, Component title) { FlatEditBox field = m_142416_(new FlatEditBox(f_96547_, left + 5, top + 6, w - 10, 10, title) { @Override public void m_87963_(GuiGraphics g, int mx, int my, float dt) { (m_93696_() ? ShopScreen.this.material(PlayerUiMaterials.SHOP_INPUT_FOCUSED) : ShopScreen.this.material(PlayerUiMaterials.SHOP_INPUT_NORMAL)).slice(g, left, top, w, 20, 2, 3, 2, 1, -1); super.m_87963_(g, mx, my, dt); } @Override public boolean m_6375_(double mx, double my, int b) { if (mx >= left && mx < left + w && my >= top && my < top + 20) return super.m_6375_(Math.max(m_252754_(), Math.min(m_252754_() + m_5711_() - 1, mx)), m_252907_() + 1, b); return super.m_6375_(mx, my, b); } }); field.m_94182_(false); field.m_94202_(4797217); field.m_94205_(9337178); return field; }
    private enum ButtonTone { NEUTRAL, CANCEL, BUY }
    private Button button(Component text, int left, int top, int w, Runnable run) { return button(text, left, top, w, run, ButtonTone.NEUTRAL); }
    /**
     * Styled button whose painter picks the disabled material whenever the button is inactive,
     * otherwise a material by tone. It returns the label color the StyledButton uses.
     */
    private Button button(Component text, int left, int top, int w, Runnable run, ButtonTone tone) { return m_142416_(new StyledButton(left, top, w, 20, text, button -> run.run(), (g, button) -> { (!button.f_93623_ ? material(PlayerUiMaterials.SHOP_BUTTON_DISABLED) : tone == ButtonTone.BUY ? material(PlayerUiMaterials.SHOP_BUTTON_BUY) : tone == ButtonTone.CANCEL ? material(PlayerUiMaterials.SHOP_BUTTON_CANCEL) : material(PlayerUiMaterials.SHOP_BUTTON_NEUTRAL)).slice(g, button.m_252754_(), button.m_252907_(), button.m_5711_() + 1, button.m_93694_() + 2, 1, 1, 2, 3, -1); return !button.f_93623_ ? 9667950 : tone == ButtonTone.BUY ? -397612 : 4797217; })); }

    /**
     * Reads the field when it exists, otherwise selectedQuantity. Anything outside 1..999 or
     * unparsable gives 0, which callers treat as no valid quantity.
     */
    private int amount() { try { int value = quantity == null ? selectedQuantity : Integer.parseInt(quantity.m_94155_()); return value >= 1 && value <= 999 ? value : 0; } catch (NumberFormatException error) { return 0; } }
    /**
     * Never below 1, so the slider and clamps always have at least one step even when nothing can
     * be bought.
     */
    private int sliderMaximum() { return Math.max(1, maximum(product())); }
    /**
     * Estimated maximum purchasable count for the local player, cached per product. A null product
     * gives 0 without touching the cache.
     */
    private int maximum(ShopView.Product product) { return product == null ? 0 : maxima.computeIfAbsent(product.id(), ignored -> ShopEstimate.maximum(f_96541_.f_91074_, product)); }
    /**
     * Availability of a single unit, cached per product. A SPACE result is treated as OK when the
     * estimated maximum is still above zero.
     */
    private ShopTradeFailure.Reason available(ShopView.Product product) { return availability.computeIfAbsent(product.id(), ignored -> { ShopTradeFailure.Reason reason = ShopEstimate.preview(f_96541_.f_91074_, product, 1, true); return reason == ShopTradeFailure.Reason.SPACE && maximum(product) > 0 ? ShopTradeFailure.Reason.OK : reason; }); }
    /**
     * ITEMS and BALANCE mean the player lacks the price. Such products stay openable and sorted
     * normally, unlike other failures.
     */
    private static boolean lacksPayment(ShopTradeFailure.Reason reason) { return reason == ShopTradeFailure.Reason.ITEMS || reason == ShopTradeFailure.Reason.BALANCE; }
    private GuiMaterial material(GuiMaterial fallback) { return UiSkins.shopMaterial(view.skin(), fallback); }
    /**
     * Shortages for buying one unit, used to color card prices. values() computes its own list for
     * the chosen multiplier instead.
     */
    private List<ShopQuotePlanner.Shortage> shortages(ShopView.Product product) { return shortages.computeIfAbsent(product.id(), ignored -> ShopEstimate.shortages(f_96541_.f_91074_, product, 1)); }
    private boolean insufficient(ShopView.Product product, ShopView.Value value) { return shortages(product).stream().anyMatch(shortage -> shortage.value().equals(value)); }
    /**
     * Steps the quantity by delta and clamps it to 1..sliderMaximum(). Setting the field fires its
     * listener, which syncs the slider and buttons.
     */
    private void changeQuantity(int delta) { quantity.m_94144_(Integer.toString(Math.max(1, Math.min(sliderMaximum(), amount() + delta)))); }

    /**
     * Sends a shop request unless this is a preview, the session ended, a request is outstanding,
     * the screen is closing or the amount is below 1. Only one request can be in flight at a time.
     */
    private void send(C2SShopPacket.Operation operation, String product, int amount) {
        if (previewParent != null || ended || waiting || closing || amount < 1) return;
        // The new sequence becomes pending, so receive clears waiting only when this request or a
        // later one is answered.
        pending = ++sequence; waiting = true; sentAt = Util.m_137550_();
        // The outputs are copied now so the receipt reflects what was bought, even if a later view
        // changes the product.
        if (operation == C2SShopPacket.Operation.BUY && product() != null) { purchaseSequence = pending; pendingOutputs = List.copyOf(product().outputs()); }
        // Sends the discount the client displayed, or 0 for other operations.
        int discount = operation == C2SShopPacket.Operation.BUY && product() != null ? product().discount() : 0;
        QuestNetworkHandler.sendToServer(new C2SShopPacket(session(), pending, operation, product, amount, discount));
        updateButtons();
    }

    /**
     * Buy is enabled only outside preview, with a ready modal, no outstanding request or close, a
     * positive estimated maximum, a valid amount and a preview of exactly that amount returning
     * OK. less and more follow the same availability and the 1..maximum bounds.
     */
    private void updateButtons() { if (buy == null) return; boolean available = ready() && !waiting && !closing && maximum(product()) > 0; buy.f_93623_ = previewParent == null && available && amount() > 0 && ShopEstimate.preview(f_96541_.f_91074_, product(), amount(), true) == ShopTradeFailure.Reason.OK; less.f_93623_ = available && amount() > 1; more.f_93623_ = available && amount() < sliderMaximum(); slider.f_93623_ = available; quantity.m_94186_(available); }
    /**
     * Products matching the category and the search text, with products unavailable for reasons
     * other than a payment shortage moved to the end.
     */
    private List<ShopView.Product> filtered() {
        // The search matches the lowercased title or the id as written, so a query typed with
        // capitals after stripping is lowercased and can only match lowercase ids.
        String filter = query.strip().toLowerCase(Locale.ROOT);
        return view.products().stream()
                .filter(product -> (category.equals("*") || category.equals(product.category()))
                        && (filter.isEmpty() || product.title().getString().toLowerCase(Locale.ROOT).contains(filter)
                        || product.id().contains(filter)))
                .sorted(Comparator.comparingInt(this::purchaseOrder))
                .toList();
    }
    private int purchaseOrder(ShopView.Product product) {
        ShopTradeFailure.Reason reason = available(product);
        return reason != ShopTradeFailure.Reason.OK && !lacksPayment(reason) ? 1 : 0;
    }
    /**
     * The synthetic "all" entry always comes first. The "other" entry with id "" is added last
     * only when some product has an empty category.
     */
    private List<ShopView.Category> categories() { ArrayList<ShopView.Category> result = new ArrayList<>(); result.add(new ShopView.Category("*", label("category.all"))); result.addAll(view.categories()); if (view.products().stream().anyMatch(product -> product.category().isEmpty())) result.add(new ShopView.Category("", label("category.other"))); return result; }
    /**
     * Content height is count times CARD_STEP minus the trailing gap. For example, 10 cards give
     * 440 - 4 - 226 = 210 pixels of scroll; 5 cards give a negative value, clamped to 0.
     */
    private double maxGrid() { return Math.max(0, filtered().size() * CARD_STEP - (CARD_STEP - CARD_HEIGHT) - (BOTTOM - GRID_TOP)); }
    /**
     * Category rows step 29 and are 26 tall. For example, 10 entries give 290 - 3 - 212 = 75
     * pixels of scroll.
     */
    private double maxCategory() { return Math.max(0, categories().size() * 29 - 3 - (BOTTOM - TOP)); }
    /**
     * The detail list sits in the cost column on the purchase panel and in the larger details
     * window otherwise. The outputs panel starts lower to make room for the stock line drawn above
     * it.
     */
    private int detailTop() { return panel == Panel.PURCHASE ? TOP + 41 : panel == Panel.OUTPUTS ? DY + 58 : TOP + 6; }
    private int detailBottom() { return panel == Panel.PURCHASE ? BOTTOM - 58 : DY + DH - 42; }
    private int detailLeft() { return panel == Panel.PURCHASE ? CX + 10 : GRID_X - 52; }
    private int detailRight() { return panel == Panel.PURCHASE ? CX + CW - 10 : RIGHT - 110; }
    private int detailBar() { return panel == Panel.PURCHASE ? detailRight() + 14 : detailRight() + 10; }
    /**
     * Only the outputs panel uses the shorter rows. Both the purchase cost column and the costs
     * panel use PAYMENT_ROW_HEIGHT.
     */
    private int detailRowHeight() { return panel == Panel.OUTPUTS ? DETAIL_ROW_HEIGHT : PAYMENT_ROW_HEIGHT; }
    private double maxDetail() { return Math.max(0, detailHeight - (detailBottom() - detailTop())); }

    /**
     * Recomputes all three scroll panels from the current list sizes and mode. It is called every
     * frame in m_88315_ as well as after mode changes, so the bounds always match what is drawn.
     */
    private void updateScrollBounds() {
        gridPanel.layout(UiRect.edges(GRID_X, GRID_TOP, RIGHT - 9, BOTTOM),
                maxGrid() + BOTTOM - GRID_TOP);
        categoryPanel.layout(UiRect.edges(14 - 2, TOP, SIDE - 9, BOTTOM),
                maxCategory() + BOTTOM - TOP);
        // The first rectangle is the drawn track and the second a wider hit area, 18 being the
        // thumb size passed to the scrollbar.
        gridPanel.scrollbar().layout(UiRect.edges(RIGHT - 5, GRID_TOP, RIGHT, BOTTOM),
                UiRect.edges(RIGHT - 8, GRID_TOP, RIGHT + 2, BOTTOM), 18);
        categoryPanel.scrollbar().layout(UiRect.edges(SIDE - 10, TOP, SIDE - 5, BOTTOM),
                UiRect.edges(SIDE - 13, TOP, SIDE - 3, BOTTOM), 18);
        detailHeight = 0;
        if (ready()) {
            List<ShopView.Value> values = panel == Panel.OUTPUTS ? product().outputs() : product().prices();
            // For example, 4 cost rows of 36 with 2-pixel gaps give 4 * 38 - 2 = 150. An empty
            // list gives 0.
            detailHeight = Math.max(0, values.size() * (detailRowHeight() + DETAIL_ROW_GAP) - DETAIL_ROW_GAP);
        }
        detailPanel.layout(UiRect.edges(detailLeft(), detailTop(), detailRight(), detailBottom()),
                detailHeight);
        detailPanel.scrollbar().layout(
                UiRect.edges(detailBar(), detailTop(), detailBar() + 5, detailBottom()),
                UiRect.edges(detailBar() - 3, detailTop(), detailBar() + 9, detailBottom()), 18);
    }

    private void scissor(GuiGraphics g, int left, int top, int right, int bottom) {
        ClipRegion.enable(g, left, top, right, bottom);
    }

    /**
     * Draws a 9-pixel corner piece chosen by direction. Negative directions shift it back by cap -
     * 1 so the piece ends at the given point instead of starting there.
     */
    private void corner(GuiGraphics g, int left, int top, int directionX, int directionY, int color) {
        int cap = 9;
        GuiMaterial material = directionY > 0
                ? (directionX > 0 ? material(PlayerUiMaterials.SHOP_CORNER_TL_GRAY)
                        : material(PlayerUiMaterials.SHOP_CORNER_TR_GRAY))
                : (directionX > 0 ? material(PlayerUiMaterials.SHOP_CORNER_BL_GRAY)
                        : material(PlayerUiMaterials.SHOP_CORNER_BR_GRAY));
        material.draw(g, left - (directionX < 0 ? cap - 1 : 0),
                top - (directionY < 0 ? cap - 1 : 0), cap, cap, color);
    }

    /**
     * Layered panel: an offset shadow, an outer frame 2 pixels larger, the inner frame, the paper
     * fill inset by 2, and four corner pieces inset by 4.
     */
    private void surface(GuiGraphics g, int left, int top, int w, int h, boolean dark) {
        material(PlayerUiMaterials.SHOP_SURFACE_SHADOW).draw(g, left + 3, top + 4, w, h);
        material(PlayerUiMaterials.SHOP_SURFACE_OUTER).frame(g, left - 2, top - 2, w + 4, h + 4);
        (dark ? material(PlayerUiMaterials.SHOP_SURFACE_DARK)
                : material(PlayerUiMaterials.SHOP_SURFACE_LIGHT))
                .frame(g, left, top, w, h);
        (dark ? material(PlayerUiMaterials.SHOP_PAPER_DARK)
                : material(PlayerUiMaterials.SHOP_PAPER_LIGHT))
                .draw(g, left + 2, top + 2, w - 4, h - 4);
        int color = dark ? -1427914884 : -1147044792;
        corner(g, left + 4, top + 4, 1, 1, color); corner(g, left + w - 5, top + 4, -1, 1, color);
        corner(g, left + 4, top + h - 5, 1, -1, color); corner(g, left + w - 5, top + h - 5, -1, -1, color);
    }

    private void divider(GuiGraphics g, int left, int top, int right, int color) {
        material(PlayerUiMaterials.SHOP_DIVIDER_GRAY).slice(g, left, top - 1, right - left, 3, 3, 0, 3, 0, color);
    }

    private void listEdges(GuiGraphics g, int left, int top, int right, int bottom) { material(PlayerUiMaterials.SHOP_LIST_EDGE).draw(g, left, top - 1, right - left, 1); material(PlayerUiMaterials.SHOP_LIST_EDGE).draw(g, left, bottom, right - left, 1); }
    /**
     * Picks the row material from the size alone: 40-tall rows are product cards, 26-tall rows are
     * categories, and other rows are detail rows when at least 180 wide, else cost rows. For
     * example, the purchase cost column rows (96 wide, 36 tall) use cost materials, while the
     * 312-wide details rows use detail materials. Selection overrides hover and parity.
     */
    private void listRow(GuiGraphics g, int left, int top, int w, int h, int index, boolean hover, boolean selected) {
        int kind = h == CARD_HEIGHT ? 0 : h == 26 ? 1 : w >= 180 ? 2 : 3;
        GuiMaterial material = material(selected ? PlayerUiMaterials.SHOP_CATEGORY_ROW_SELECTED
                : LIST_MATERIALS[kind][hover ? 2 : index % 2]);
        material.slice(g, left, top, w, h, 4, 3, 2, 3, -1);
    }

    /**
     * Single-line text that is cut to fit max pixels with a trailing ellipsis, keeping at least
     * one pixel of budget for the cut text.
     */
    private void text(GuiGraphics g, Component text, int left, int top, int max, int color) {
        String content = text.getString();
        if (f_96547_.m_92895_(content) > max) content = f_96547_.m_92834_(content, Math.max(1, max - f_96547_.m_92895_("…"))) + "…";
        g.m_280056_(f_96547_, content, left, top, color, false);
    }

    /**
     * Draws text that fits as is; otherwise it clips to max and scrolls the text back and forth.
     * Each leg pauses 1100 and then eases with a cosine over a travel time of at least 1800, or
     * about 1000/24 per overflowing pixel. For example, a 48-pixel overflow gives a travel of
     * 2000, a leg of 3100 and a full cycle of 6200.
     */
    private void paymentText(GuiGraphics g, Component text, int left, int top, int max, int color) {
        int overflow = f_96547_.m_92852_(text) - max;
        if (overflow <= 0) {
            g.m_280614_(f_96547_, text, left, top, color, false);
            return;
        }
        double travel = Math.max(1800.0, overflow * 1000.0 / 24.0);
        double leg = travel + 1100.0;
        // All scrolling payment texts share paymentTextStartedAt, so they move in step.
        double phase = (Util.m_137550_() - paymentTextStartedAt) % (leg * 2.0);
        boolean returning = phase >= leg;
        double progress = Math.max(0.0, Math.min(1.0, (phase % leg - 1100.0) / travel));
        double offset = overflow * (1.0 - Math.cos(progress * Math.PI)) / 2.0;
        // On the return leg the offset runs from the full overflow back to 0.
        if (returning) offset = overflow - offset;
        // Clips to the line box so the shifted text shows only inside the max width. The pose push
        // and pop are paired with the clip enable and the final m_280618_ call.
        scissor(g, left, top, left + max, top + f_96547_.f_92710_);
        g.m_280168_().m_85836_();
        g.m_280168_().m_85837_(left - offset, top, 0.0);
        g.m_280614_(f_96547_, text, 0, 0, color, false);
        g.m_280262_();
        g.m_280168_().m_85849_();
        g.m_280618_();
    }

    private int wrapped(GuiGraphics g, Component text, int left, int top, int max, int color, int maxLines) { if (text.getString().isEmpty()) return top; List<FormattedCharSequence> lines = f_96547_.m_92923_(text, max); for (int index = 0; index < Math.min(lines.size(), maxLines); index++) { g.m_280649_(f_96547_, lines.get(index), left, top, color, false); top += 12; } return top; }
    /**
     * Draws the cross-fade frames that HintTransition produces for the current hint. Frames with
     * an alpha of 3 or less are skipped, and text is trimmed to max without an ellipsis.
     */
    private void notice(GuiGraphics g, Hint hint, int left, int top, int max) {
        for (HintTransition.Frame<Hint> frame : notices.frames(hint, Util.m_137550_())) {
            int alpha = Math.round(frame.opacity() * 255);
            if (alpha <= 3) continue;
            FadingText.draw(g, f_96547_, f_96547_.m_92834_(frame.value().text().getString(), max), left, top,
                    (alpha << 24) | frame.value().color(), false);
        }
    }

    /**
     * Per-frame drawing in three layers: the main view in scaled local space, then the modal at a
     * z of 400 over a dimmer, then tooltips at a z of 700 when modal or 300 otherwise. Pointer
     * coordinates are converted to local space once and passed down as lx and ly.
     */
    public void m_88315_(GuiGraphics g, int mx, int my, float dt) {
        UiViewport coordinates = new UiViewport(scale, x, y);
        int lx = (int) coordinates.localX(mx), ly = (int) coordinates.localY(my);
        // Bounds are refreshed before the panels advance, so scroll motion is clamped to the
        // current content.
        List<Component> hints = new ArrayList<>(); updateScrollBounds();
        long now = System.nanoTime();
        gridScroll = gridPanel.update(now); categoryScroll = categoryPanel.update(now);
        detailScroll = detailPanel.update(now);
        PlayerUiMaterials.COMMON_SCREEN_DIMMER.draw(g, 0, 0, this.f_96543_, this.f_96544_);
        g.m_280168_().m_85836_(); g.m_280168_().m_85837_(x, y, 0); g.m_280168_().m_85841_((float) scale, (float) scale, 1);
        material(PlayerUiMaterials.SHOP_MAIN_BACKGROUND).drawCanvas(
                g, -2, -2, new UiRect(-x / scale, -y / scale, this.f_96543_ / scale, this.f_96544_ / scale));
        Component searchTitle = label("search"); text(g, searchTitle, GRID_X - 150 + (122 - Math.min(f_96547_.m_92852_(searchTitle), 122)) / 2, 14, 122, 8414278);
        // While the modal hides the widgets, the query is drawn as plain text in the search box
        // frame so the main view still looks complete behind the dimmer.
        if (modal) { material(PlayerUiMaterials.SHOP_INPUT_PLAIN).frame(g, GRID_X - 150, 32, 122, 20); text(g, Component.m_237113_(query), GRID_X - 145, 38, 112, 4797217); }
        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(GRID_X, 14, 0); g.m_280168_().m_85841_(SHOP_TITLE_SCALE, SHOP_TITLE_SCALE, 1);
        text(g, view.title(), 0, 0, 185, 4797217); g.m_280168_().m_85849_();
        text(g, label("categories"), 21, 73, 115, 8414278);
        // A negative refreshMillis hides the restock countdown here and in the card and details
        // stock lines.
        if (view.refreshMillis() >= 0) text(g, refreshText(), RIGHT - 363, 45, RIGHT - GRID_X - 22, 8414278);
        // When modal, the pointer is passed as -1 so nothing under the dimmer shows hover or adds
        // tooltips.
        drawCategories(g, modal ? -1 : lx, modal ? -1 : ly, hints); drawCards(g, modal ? -1 : lx, modal ? -1 : ly, hints);
        if (!modal) {
            if (Util.m_137550_() < feedbackUntil) notice(g, new Hint(feedback, 10569781), GRID_X - 148, 317, RIGHT - 114);
            else paymentText(g, label("controls"), GRID_X - 148, 317, RIGHT - 114, 8414278);
            // Widgets are drawn with local coordinates because the pose is already scaled.
            super.m_88315_(g, lx, ly, dt);
        }
        g.m_280262_();
        // The hints collected from the main view are discarded so only the modal's hover tooltips
        // show.
        if (modal) { hints.clear(); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 400); PlayerUiMaterials.COMMON_SOLID_GRAY.draw(g, -2, -2, WIDTH + 4, HEIGHT + 4, 0x99000000);
            if (panel == Panel.RECEIPT) drawReceipt(g, lx, ly, hints); else if (panel == Panel.PURCHASE) drawTrade(g, lx, ly, hints); else drawDetails(g, lx, ly, hints); super.m_88315_(g, lx, ly, dt); g.m_280262_(); g.m_280168_().m_85849_(); }
        // Tooltips use raw screen coordinates and are drawn after the scale pose is popped,
        // receiving the scale separately.
        g.m_280168_().m_85849_(); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, modal ? 700 : 300); tooltip.render(g, f_96547_, hints, mx, my, this.f_96543_, this.f_96544_, (float) scale); g.m_280168_().m_85849_();
    }

    /**
     * Remaining time is refreshMillis minus the time since the packet arrived, rounded up to whole
     * seconds. For example, 3,725,000 with nothing elapsed gives 3725 seconds, shown as 01:02:05.
     */
    private Component refreshText() { long seconds = (Math.max(0, view.refreshMillis() - (Util.m_137550_() - receivedAt)) + 999) / 1000; return label("restock", String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)); }

    /**
     * Draws the visible category rows with their product counts. Rows are placed at whole-pixel
     * scroll offsets, and the sub-pixel fraction is handed to the panel content and added to the
     * pointer y so hover matches the shifted rows. Rows fully outside TOP..BOTTOM are skipped;
     * hover is off during a thumb drag.
     */
    private void drawCategories(GuiGraphics g, int mx, int my, List<Component> hints) { double fraction = categoryScroll - Math.floor(categoryScroll); try (ScrollPanel.Content content = categoryPanel.content(g, fraction)) { List<ShopView.Category> groups = categories(); for (int index = 0; index < groups.size(); index++) { ShopView.Category group = groups.get(index); int rowY = TOP + index * 29 - (int) Math.floor(categoryScroll); if (rowY + 26 - fraction <= TOP || rowY - fraction >= BOTTOM) continue; boolean hover = drag == 0 && mx >= 14 && mx < SIDE - 15 && my >= TOP && my < BOTTOM && my + fraction >= rowY && my + fraction < rowY + 26; boolean selected = group.id().equals(category); listRow(g, 14, rowY, SIDE - 29, 26, index, hover, selected); long count = view.products().stream().filter(product -> group.id().equals("*") || group.id().equals(product.category())).count(); text(g, group.title(), GRID_X - 141, rowY + 9, 82, 4797217); String number = Long.toString(count); material(PlayerUiMaterials.SHOP_CATEGORY_COUNT_BACKING).draw(g, SIDE - 27 - f_96547_.m_92895_(number), rowY + 6, f_96547_.m_92895_(number) + 8, 14); g.m_280056_(f_96547_, number, SIDE - 23 - f_96547_.m_92895_(number), rowY + 9, 6439715, false); } } listEdges(g, 14, TOP, SIDE - 15, BOTTOM); scrollbar(g, categoryPanel.scrollbar()); }

    /**
     * Draws the visible product cards in filtered order, using the same whole-pixel and fraction
     * scheme as drawCategories. Each card shows the output icon (a generic item when there are
     * several output types), a count badge, an optional discount badge, the scaled title, the
     * stock and restock line, and the price column. Hover adds payment hints right of the price
     * divider and product hints elsewhere.
     */
    private void drawCards(GuiGraphics g, int mx, int my, List<Component> hints) { double fraction = gridScroll - Math.floor(gridScroll); try (ScrollPanel.Content content = gridPanel.content(g, fraction)) { List<ShopView.Product> products = filtered(); for (int index = 0; index < products.size(); index++) { ShopView.Product product = products.get(index); int left = GRID_X, top = GRID_TOP + index * CARD_STEP - (int) Math.floor(gridScroll); if (top + CARD_HEIGHT - fraction <= GRID_TOP || top - fraction >= BOTTOM) continue; boolean hover = drag == 0 && mx >= left && mx < left + CARD_WIDTH && my >= GRID_TOP && my < BOTTOM && my + fraction >= top && my + fraction < top + CARD_HEIGHT;
                    // Availability is read once per card and reused for the price colors and the
                    // status overlay.
                    ShopTradeFailure.Reason status = available(product);
                    listRow(g, left, top, CARD_WIDTH, CARD_HEIGHT, index, hover, false); material(PlayerUiMaterials.SHOP_PRODUCT_ICON_BASE).draw(g, left + 6, top + 8); ShopView.Value output = product.output(); if (product.outputTypes() > 1) g.m_280480_(new ItemStack(Items.f_42009_), left + 10, top + 12); else icon(g, output, left + 10, top + 12); String count = product.outputTypes() > 1 ? "" : "×" + output.amount(); int countX = left + PAYMENT_X - 16 - f_96547_.m_92895_(count); if (!count.isEmpty()) { material(PlayerUiMaterials.SHOP_COUNT_BACKING).draw(g, countX - 3, top + 13, f_96547_.m_92895_(count) + 6, 14); g.m_280056_(f_96547_, count, countX, top + 16, 4797217, false); } int textEnd = countX - 8; if (product.discounted()) { String badge = "−" + product.discount() + "%"; int badgeX = textEnd - f_96547_.m_92895_(badge) - 8; g.m_280509_(badgeX, top + 13, textEnd, top + 27, -13545154); g.m_280509_(badgeX + 1, top + 14, textEnd - 1, top + 26, -12359346); g.m_280056_(f_96547_, badge, badgeX + 4, top + 16, -2599, false); textEnd = badgeX - 6; } g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left + 35, top + 6, 0); g.m_280168_().m_85841_(PRODUCT_TITLE_SCALE, PRODUCT_TITLE_SCALE, 1); int textWidth = textEnd - left - 35; text(g, product.title(), 0, 0, (int) (textWidth / PRODUCT_TITLE_SCALE), 4797217); g.m_280168_().m_85849_(); Component stock = label("stock.personal", product.stock() < 0 ? label("unlimited") : Component.m_237113_(Long.toString(product.stock()))); int stockWidth = textWidth; if (view.refreshMillis() >= 0 && product.stock() >= 0) { Component restock = label("stock.restock", product.restockAmount()); stockWidth = Math.min(f_96547_.m_92852_(stock), Math.max(textWidth / 2, textWidth - f_96547_.m_92852_(restock) - 12)); int restockX = left + 35 + stockWidth + 12; paymentText(g, restock, restockX, top + 25, textEnd - restockX, 8414278); } text(g, stock, left + 35, top + 25, stockWidth, 8414278);
                    material(PlayerUiMaterials.SHOP_PAYMENT_DIVIDER).draw(g, left + PAYMENT_X - 9, top + 5, 1, 30); drawPayment(g, product, left + PAYMENT_X, top, status);
                    // The split at PAYMENT_X - 5 matches the right-click split in m_6375_ between
                    // outputs and costs details.
                    if (hover) { if (mx >= left + PAYMENT_X - 5) hints.addAll(paymentHints(product)); else hints.addAll(productHints(product)); }
                    // Overlay priority is locked, then sold out, then unavailable. Unavailable
                    // applies only to failures other than a payment shortage, so products the
                    // player merely cannot afford keep no overlay.
                    String state = !product.unlocked() ? "locked" : product.stock() == 0 ? "sold_out" : "";
                    if (status != ShopTradeFailure.Reason.OK && !lacksPayment(status) && state.isEmpty()) state = "unavailable";
                    if (!state.isEmpty()) {
                        g.m_280262_();
                        // The overlay is raised to a z of 220 so it covers the item icons drawn on
                        // the card.
                        g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 220); material(PlayerUiMaterials.SHOP_LOCKED_OVERLAY).draw(g, left + 1, top + 1, CARD_WIDTH - 2, CARD_HEIGHT - 2); Component caption = label(state); int labelWidth = Math.min(CARD_WIDTH - 20, f_96547_.m_92852_(caption) + 18), labelX = left + (CARD_WIDTH - labelWidth) / 2, color = state.equals("locked") ? -3032428 : -1660029;
                        (state.equals("locked") ? material(PlayerUiMaterials.SHOP_STATUS_LOCKED) : material(PlayerUiMaterials.SHOP_STATUS_SOLD_OUT)).frame(g, labelX, top + 10, labelWidth, 21); g.m_280614_(f_96547_, caption, labelX + (labelWidth - f_96547_.m_92852_(caption)) / 2, top + 16, color, false); g.m_280262_(); g.m_280168_().m_85849_(); }
                } if (products.isEmpty()) wrapped(g, label("empty"), GRID_X + 8, GRID_TOP + 25, CARD_WIDTH - 14, 8414278, 3); }
        listEdges(g, GRID_X, GRID_TOP, RIGHT - 9, BOTTOM); scrollbar(g, gridPanel.scrollbar());
    }

    /**
     * Draws the compact price column of a card. Several price types show a generic item with a
     * count of types; a single price shows its icon and amount, and a struck-through original when
     * discounted. Red marks a shortage, the discount color marks a reduced price.
     */
    private void drawPayment(GuiGraphics g, ShopView.Product product, int left, int top, ShopTradeFailure.Reason status) {
        int width = 73; paymentText(g, label("card.price"), left, top + 4, width, 8414278);
        if (product.priceTypes() > 1) { g.m_280480_(new ItemStack(Items.f_151058_), left, top + 19); paymentText(g, label("card.payment_items", product.priceTypes()), left + 18, top + 23, width - 18, lacksPayment(status) ? 11811373 : product.discounted() ? 3232062 : 4797217); return; }
        if (!product.prices().isEmpty()) { ShopView.Value price = product.prices().get(0); long original = product.originalAmount(0); boolean reduced = original != price.amount(); int color = insufficient(product, price) ? 11811373 : reduced ? 3232062 : 4797217; MutableComponent amounts = Component.m_237113_("×" + CompactNumber.format(price.amount())); if (reduced) amounts.m_130946_("  ").m_7220_(formerPrice(CompactNumber.format(original)).m_130938_(style -> style.m_178520_(8414278))); icon(g, price, left, top + 19); paymentText(g, amounts, left + 18, top + 23, width - 18, color); }
    }

    private static MutableComponent formerPrice(String amount) {
        return Component.m_237113_("×" + amount).m_130940_(ChatFormatting.STRIKETHROUGH);
    }

    /**
     * Places the original price line ORIGINAL_PRICE_BOTTOM_PADDING above the row bottom, using the
     * font line height.
     */
    private int originalPriceY(int rowTop, int rowHeight) {
        return rowTop + rowHeight - ORIGINAL_PRICE_BOTTOM_PADDING - f_96547_.f_92710_;
    }
    /**
     * Tooltip for the price column. With several price types it lists every price, striking
     * through changed originals and coloring short ones red. With one price it shows that value's
     * tooltip plus exact amounts when abbreviated.
     */
    private List<Component> paymentHints(ShopView.Product product) {
        ArrayList<Component> result = new ArrayList<>();
        if (product.priceTypes() > 1) { result.add(label("card.price"));
            for (int index = 0; index < product.prices().size(); index++) { ShopView.Value price = product.prices().get(index); MutableComponent line = price.name().m_6881_().m_130946_(" ");
                if (product.originalAmount(index) != price.amount()) line.m_7220_(formerPrice(Long.toString(product.originalAmount(index)))).m_130946_(" ");
                line.m_130946_("×" + price.amount());
                if (insufficient(product, price)) line.m_130940_(ChatFormatting.RED);
                result.add(line); } } else if (!product.prices().isEmpty()) { ShopView.Value price = product.prices().get(0);
            result.addAll(valueHints(price)); addPriceHints(result, price.amount(), product.originalAmount(0)); }
        return result;
    }

    /**
     * Adds exact amounts only when CompactNumber would abbreviate the amount or the original, so
     * the tooltip reveals digits the card hides.
     */
    private static void addPriceHints(List<Component> hints, long amount, long original) {
        if (!CompactNumber.abbreviated(amount) && !CompactNumber.abbreviated(original)) return;
        hints.add(label("currency.required", Long.toString(amount)));
        if (original != amount) hints.add(label("currency.original", Long.toString(original)));
    }
    /**
     * A single output type shows that value's tooltip with its amount. Otherwise the title is
     * followed by one line per output.
     */
    private List<Component> productHints(ShopView.Product product) { if (product.outputTypes() == 1) return outputHints(product.output(), product.output().amount()); ArrayList<Component> result = new ArrayList<>(); result.add(product.title()); for (ShopView.Value output : product.outputs()) result.add(output.name().m_6881_().m_130946_(" ×" + output.amount())); return result; }
    /**
     * Items with a non-empty icon use the full item tooltip from m_280152_; other values show only
     * their name.
     */
    private List<Component> valueHints(ShopView.Value value) { return value.quote().kind() == ShopQuote.Kind.ITEM && !value.icon().m_41619_() ? Screen.m_280152_(f_96541_, value.icon()) : List.of(value.name()); }
    /**
     * Appends the amount to the first tooltip line when there is one.
     */
    private List<Component> outputHints(ShopView.Value value, long amount) { ArrayList<Component> result = new ArrayList<>(valueHints(value)); if (!result.isEmpty()) result.set(0, result.get(0).m_6881_().m_130946_(" ×" + amount)); return result; }

    /**
     * Draws a value icon in a 16 by 16 box. A texture with a known size is scaled to fit that box
     * keeping its aspect ratio; otherwise the item icon is drawn, or the currency icon when the
     * item is empty.
     */
    private void icon(GuiGraphics g, ShopView.Value value, int left, int top) {
        QuestCategoryTextures.Size size = value.texture() == null ? null : QuestCategoryTextures
                .size(f_96541_.m_91098_(), value.texture()).orElse(null);
        if (size != null) {
            // The longer side becomes 16. For example, a 32 by 16 texture draws at 16 by 8 and is
            // offset 4 down to center it.
            int w = Math.max(1, Math.round(size.width() * 16.0F / Math.max(size.width(), size.height()))), h = Math.max(1, Math.round(size.height() * 16.0F / Math.max(size.width(), size.height())));
            g.m_280262_(); RenderSystem.enableBlend(); RenderSystem.defaultBlendFunc(); g.m_280411_(value.texture(), left + (16 - w) / 2, top + (16 - h) / 2, w, h, 0, 0, size.width(), size.height(), size.width(), size.height()); g.m_280262_();
        } else if (!value.icon().m_41619_()) g.m_280480_(value.icon(), left, top); else CurrencyIcon.draw(g, left, top);
    }

    /**
     * The window material is chosen by width, so the purchase and cost windows must keep the PW
     * and CW widths and any other width uses the details material.
     */
    private void window(GuiGraphics g, int left, int top, int w, int h, Component title) { (w == PW ? material(PlayerUiMaterials.SHOP_WINDOW_PURCHASE) : w == CW ? material(PlayerUiMaterials.SHOP_WINDOW_COST) : material(PlayerUiMaterials.SHOP_WINDOW_DETAILS)).draw(g, left - 2, top - 2); text(g, title, left + (w - Math.min(f_96547_.m_92852_(title), w - 24)) / 2, top + 12, w - 24, 4797217); }
    /**
     * Purchase modal: the quantity window and the cost column listing prices for the current
     * amount (at least 1 so the list shows something while the field is empty). The notice shows,
     * in priority order, waiting, the 1..999 range hint for an invalid amount, recent feedback, or
     * the preview failure reason.
     */
    private void drawTrade(GuiGraphics g, int mx, int my, List<Component> hints) { window(g, PX, PY, PW, PH, label("quantity")); window(g, CX, PY, CW, PH, label("costs")); if (!ready()) return; try (ScrollPanel.Content content = detailPanel.content(g)) { values(g, product().prices(), detailLeft(), detailTop(), detailRight() - detailLeft(), mx, my, hints, true, Math.max(1, amount())); } listEdges(g, detailLeft(), detailTop(), detailRight(), detailBottom()); scrollbar(g, detailPanel.scrollbar());
        ShopTradeFailure.Reason preview = amount() > 0 ? ShopEstimate.preview(f_96541_.f_91074_, product(), amount(), true) : ShopTradeFailure.Reason.INVALID; Hint hint = waiting ? new Hint(label("waiting"), 8414278) : amount() == 0 ? new Hint(label("quantity_range", 999), 10569781) : Util.m_137550_() < feedbackUntil ? new Hint(feedback, 10569781) : preview != ShopTradeFailure.Reason.OK ? new Hint(reason(preview), 10569781) : null; notice(g, hint, PX + 12, 203, PW - 24); }
    /**
     * Outputs or costs details window for the modal product. The outputs panel adds a scrolling
     * stock and restock line above its list; both lists use a multiplier of 1.
     */
    private void drawDetails(GuiGraphics g, int mx, int my, List<Component> hints) { boolean payment = panel == Panel.PAYMENTS; window(g, DX, DY, DW, DH, label(payment ? "details.costs" : "details.outputs")); if (!ready()) return; if (!payment) { Component stock = label("stock.personal", product().stock() < 0 ? label("unlimited") : Long.toString(product().stock())); if (view.refreshMillis() >= 0 && product().stock() >= 0) stock = stock.m_6881_().m_130946_("  ").m_7220_(label("stock.restock", product().restockAmount())); paymentText(g, stock, detailLeft(), DY + 39, detailRight() - detailLeft(), 8414278); } List<ShopView.Value> values = payment ? product().prices() : product().outputs(); try (ScrollPanel.Content content = detailPanel.content(g)) { values(g, values, detailLeft(), detailTop(), detailRight() - detailLeft(), mx, my, hints, payment, 1); } listEdges(g, detailLeft(), detailTop(), detailRight(), detailBottom()); scrollbar(g, detailPanel.scrollbar()); }

    /**
     * Draws the detail rows at content y positions, skipping rows outside detailTop..detailBottom
     * after the scroll offset. Rows at least 180 wide get the full layout with a count backing,
     * owned amounts on the details panels and an original price when discounted. Narrower rows
     * stack the name and count. Payment rows are colored red when their value is among the
     * shortages for the given multiplier.
     */
    private void values(GuiGraphics g, List<ShopView.Value> values, int left, int top, int rowWidth, int mx, int my, List<Component> hints, boolean payment, int multiplier) {
        List<ShopQuotePlanner.Shortage> missing = payment ? ShopEstimate.shortages(f_96541_.f_91074_, product(), multiplier) : List.of();
        int rowHeight = detailRowHeight();
        int rowStep = rowHeight + DETAIL_ROW_GAP;
        // Centers the 30-pixel icon and text block: 0 for 30-tall output rows and 3 for 36-tall
        // payment rows.
        int centerOffset = (rowHeight - (PAYMENT_ROW_HEIGHT - 6)) / 2;
        for (int index = 0; index < values.size(); index++) { ShopView.Value value = values.get(index); int rowY = top + index * rowStep;
            if (rowY + rowHeight - detailScroll <= detailTop() || rowY - detailScroll >= detailBottom()) continue; boolean hover = drag == 0 && mx >= left && mx < left + rowWidth && my >= detailTop() && my < detailBottom() && my + detailScroll >= rowY && my + detailScroll < rowY + rowHeight; listRow(g, left, rowY, rowWidth, rowHeight, index, hover, false); material(PlayerUiMaterials.SHOP_DETAIL_ICON_BASE).draw(g, left + 4, rowY + 4 + centerOffset); icon(g, value, left + 7, rowY + 7 + centerOffset); long total = value.amount() * multiplier; boolean lacks = missing.stream().anyMatch(shortage -> shortage.value().equals(value)); Component count = Component.m_237113_("×" + (payment ? CompactNumber.format(total) : Long.toString(total))); long original = panel == Panel.PAYMENTS ? product().originalAmount(index) : total; boolean showOriginal = original != total; MutableComponent oldPrice = showOriginal ? formerPrice(CompactNumber.format(original)) : Component.m_237119_(); int priceColor = lacks ? 11811373 : showOriginal ? 3232062 : 6439715; if (hover) { hints.addAll(payment ? valueHints(value) : outputHints(value, total)); if (payment) addPriceHints(hints, total, original); } if (rowWidth >= 180) { int countWidth = Math.min(104, Math.max(f_96547_.m_92852_(count), f_96547_.m_92852_(oldPrice)) + 12), countLeft = left + rowWidth - countWidth - 5, backingHeight = showOriginal ? rowHeight - 4 : 18; material(PlayerUiMaterials.SHOP_DETAIL_COUNT_BACKING).draw(g, countLeft, rowY + (rowHeight - backingHeight) / 2, countWidth, backingHeight); if (panel == Panel.PAYMENTS || panel == Panel.OUTPUTS) { OptionalLong owned = ShopEstimate.owned(f_96541_.f_91074_, value); String ownedText = owned.isEmpty() ? "—" : payment ? CompactNumber.format(owned.getAsLong()) : Long.toString(owned.getAsLong()); paymentText(g, value.name(), left + 32, rowY + 4 + centerOffset, countLeft - left - 40, 4797217); paymentText(g, label("currency.owned", ownedText), left + 32, rowY + 18 + centerOffset, countLeft - left - 40, 8414278); if (hover && payment && owned.isPresent() && CompactNumber.abbreviated(owned.getAsLong())) hints.add(label("currency.owned", Long.toString(owned.getAsLong()))); } else paymentText(g, value.name(), left + 32, rowY + 11 + centerOffset, countLeft - left - 40, 4797217); paymentText(g, count, countLeft + 6, rowY + (showOriginal ? 7 : 11 + centerOffset), countWidth - 12, priceColor); if (showOriginal) paymentText(g, oldPrice, countLeft + 6, originalPriceY(rowY, rowHeight), countWidth - 12, 8414278); }
            else { paymentText(g, value.name(), left + 30, rowY + 4 + centerOffset, rowWidth - 35, 4797217); paymentText(g, count, left + 30, rowY + 18 + centerOffset, rowWidth - 35, priceColor); } } }

    /**
     * Receipt grid with up to 8 columns. For example, 10 outputs give 8 columns and 2 rows, a
     * width of max(240, 352) = 352 and a height of 58 + 80 = 138. Each row is centered on its own
     * item count, so the second row holds 2 slots centered in the panel. Icons are drawn at 1.5
     * scale with the compact amount raised to a z of 200 above them.
     */
    private void drawReceipt(GuiGraphics g, int mx, int my, List<Component> hints) { int columns = Math.min(8, Math.max(1, receivedOutputs.size())), rows = (receivedOutputs.size() + columns - 1) / columns, receiptWidth = Math.max(240, columns * 40 + 32), receiptHeight = 58 + rows * 40, left = (WIDTH - receiptWidth) / 2, top = (HEIGHT - receiptHeight) / 2; surface(g, left, top, receiptWidth, receiptHeight, true); Component title = label("purchase.success"); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(left + receiptWidth / 2.0F, top + 16, 0); g.m_280168_().m_85841_(1.3F, 1.3F, 1); g.m_280614_(f_96547_, title, -f_96547_.m_92852_(title) / 2, 0, -1387868, false); g.m_280168_().m_85849_(); divider(g, left + 14, top + 37, left + receiptWidth - 14, -860448659);
        for (int index = 0; index < receivedOutputs.size(); index++) { ShopView.Value value = receivedOutputs.get(index); int rowItems = Math.min(columns, receivedOutputs.size() - index / columns * columns), gridLeft = left + (receiptWidth - rowItems * 40) / 2, slotX = gridLeft + index % columns * 40, slotY = top + 46 + index / columns * 40; boolean hover = mx >= slotX + 2 && mx < slotX + 38 && my >= slotY && my < slotY + 36; (hover ? material(PlayerUiMaterials.SHOP_SUCCESS_SLOT_HOVER) : material(PlayerUiMaterials.SHOP_SUCCESS_SLOT_NORMAL)).draw(g, slotX, slotY); g.m_280262_(); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(slotX + 8, slotY + 6, 0); g.m_280168_().m_85841_(1.5F, 1.5F, 1); icon(g, value, 0, 0); g.m_280262_(); g.m_280168_().m_85849_(); g.m_280262_(); g.m_280168_().m_85836_(); g.m_280168_().m_252880_(0, 0, 200); String number = CompactNumber.format(value.amount()); int numberX = slotX + 36 - f_96547_.m_92895_(number); material(PlayerUiMaterials.SHOP_SUCCESS_QUANTITY_BACKING).draw(g, numberX - 1, slotY + 23, slotX + 38 - numberX, 11); g.m_280056_(f_96547_, number, numberX, slotY + 24, -1, true); g.m_280262_(); g.m_280168_().m_85849_(); if (hover) hints.addAll(outputHints(value, value.amount())); } }

    /**
     * The pointer is passed far off screen so the scrollbars never draw a hover state; dragging is
     * handled by the screen itself.
     */
    private void scrollbar(GuiGraphics g, UiScrollbar scrollbar) {
        scrollbar.render(g, ScrollbarSkins.shop(material(PlayerUiMaterials.SHOP_SCROLL_TRACK),
                material(PlayerUiMaterials.SHOP_SCROLL_THUMB)), -1_000_000, -1_000_000, false);
    }

    private void sound() { f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1)); }
    /**
     * Opens the purchase modal unless a request is outstanding, the screen is closing, or the
     * product fails for a reason other than a payment shortage. The quantity resets to 1, and
     * suppressModalRelease keeps this click's release from reaching the new widgets.
     */
    private void openTrade(ShopView.Product product) { ShopTradeFailure.Reason status = available(product); if (waiting || closing || (status != ShopTradeFailure.Reason.OK && !lacksPayment(status))) return; endScrollDrag(); sound(); panel = Panel.PURCHASE; modal = true; modalProduct = product.id(); detailScroll = detailPanel.motion().jumpTo(0); selectedQuantity = 1; feedbackUntil = 0; suppressModalRelease = true; updateScrollBounds(); m_232761_(); }
    /**
     * Opens the outputs or costs panel for any product, including locked or sold-out ones, with
     * the detail scroll reset.
     */
    private void openDetails(ShopView.Product product, boolean payment) { if (waiting || closing) return; endScrollDrag(); sound(); panel = payment ? Panel.PAYMENTS : Panel.OUTPUTS; modal = true; modalProduct = product.id(); suppressModalRelease = true; detailScroll = detailPanel.motion().jumpTo(0); updateScrollBounds(); m_232761_(); }
    /**
     * Leaves the modal from any panel and drops the receipt contents. modalProduct is kept until
     * the next open.
     */
    private void closeTrade() { modal = false; endScrollDrag(); receivedOutputs = List.of(); m_232761_(); }

    /**
     * Click handling in local coordinates. In the modal, any click closes the receipt, a left
     * click on the detail scrollbar starts a drag, and other clicks go to the widgets and are
     * always consumed. On the main view, left clicks can start a thumb drag or pick a category; on
     * a card, a left click opens the trade and a right click opens details, costs when right of
     * the price divider. For example, a click 60 below TOP with no scroll hits category index 2,
     * since 60 % 29 = 2 is within the 26-pixel row; a remainder of 26 to 28 falls in a gap and
     * selects nothing.
     */
    public boolean m_6375_(double mx, double my, int button) { UiViewport coordinates = new UiViewport(scale, x, y); double lx = coordinates.localX(mx), ly = coordinates.localY(my); if (modal) { if (panel == Panel.RECEIPT) { sound(); closeTrade(); return true; } if (button == 0 && maxDetail() > 0 && lx >= detailBar() - 3 && lx <= detailBar() + 9 && ly >= detailTop() && ly < detailBottom()) { beginDrag(3, lx, ly); return true; } super.m_6375_(lx, ly, button); return true; } if ((button == 0 || button == 1) && !closing && ly >= GRID_TOP && ly < BOTTOM) { if (button == 0 && maxGrid() > 0 && lx >= RIGHT - 8 && lx <= RIGHT + 2) { beginDrag(1, lx, ly); return true; } if (button == 0 && ly >= TOP && maxCategory() > 0 && lx >= SIDE - 13 && lx <= SIDE - 3) { beginDrag(2, lx, ly); return true; } if (button == 0 && ly >= TOP && lx >= 14 && lx < SIDE - 15) { double position = ly - TOP + categoryScroll; int index = (int) (position / 29); List<ShopView.Category> groups = categories(); if (position >= 0 && position % 29 < 26 && index >= 0 && index < groups.size()) { sound(); category = groups.get(index).id(); gridScroll = gridPanel.motion().jumpTo(0); return true; } } if (lx >= GRID_X && lx < RIGHT - 9) { double rowPosition = ly - GRID_TOP + gridScroll; int index = (int) (rowPosition / CARD_STEP); if (rowPosition >= 0 && rowPosition % CARD_STEP < CARD_HEIGHT && lx < RIGHT - 10 && index >= 0 && index < filtered().size()) { ShopView.Product product = filtered().get(index); if (button == 1) openDetails(product, lx >= GRID_X + PAYMENT_X - 5); else openTrade(product); return true; } } } return super.m_6375_(lx, ly, button); }

    /**
     * The scrollbar is pressed with the local pointer position, and focus is cleared so no text
     * field keeps focus during the drag.
     */
    private void beginDrag(int which, double lx, double ly) { drag = which; dragPanel().scrollbar().press(lx, ly, 0); m_7522_(null); }
    private ScrollPanel dragPanel() { return drag == 1 ? gridPanel : drag == 2 ? categoryPanel : detailPanel; }
    private void endScrollDrag() { gridPanel.scrollbar().release(); categoryPanel.scrollbar().release(); detailPanel.scrollbar().release(); drag = 0; }
    private void moveThumb(double ly) { dragPanel().scrollbar().dragTo(ly); }
    /**
     * Once drag is set, moveThumb uses only the vertical position, converted to local space. Other
     * drags reach the widgets in local coordinates with scaled deltas.
     */
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) { if (suppressModalRelease) return true; if (drag != 0 && button == 0) { moveThumb((my - y) / scale); return true; } return super.m_7979_((mx - x) / scale, (my - y) / scale, button, dx / scale, dy / scale); }
    /**
     * The release that follows a modal-opening click only clears suppressModalRelease. After that,
     * releases end a thumb drag, then go to PointerCapture, then to the widgets.
     */
    public boolean m_6348_(double mx, double my, int button) { if (suppressModalRelease) { suppressModalRelease = false; return true; } if (drag != 0 && button == 0) { endScrollDrag(); return true; } if (PointerCapture.release(this, (mx - x) / scale, (my - y) / scale, button)) return true; return super.m_6348_((mx - x) / scale, (my - y) / scale, button); }
    /**
     * Wheel input is ignored during a thumb drag and always reports handled. Step sizes are 25 for
     * the detail list, 35 for the grid and 29 for categories. The grid area takes precedence, and
     * the category list responds only below TOP.
     */
    public boolean m_6050_(double mx, double my, double delta) { UiViewport coordinates = new UiViewport(scale, x, y); double lx = coordinates.localX(mx), ly = coordinates.localY(my); if (drag != 0) return true; if (modal) { if (panel != Panel.RECEIPT && lx >= detailLeft() && lx < detailBar() + 8 && ly >= detailTop() && ly < detailBottom()) detailPanel.wheel(-delta * 25); } else if (ly >= GRID_TOP && ly < BOTTOM) { if (lx >= GRID_X && lx <= RIGHT) gridPanel.wheel(-delta * 35); else if (ly >= TOP && lx >= SIDE - 138 && lx < SIDE) categoryPanel.wheel(-delta * 29); } return true; }
    /**
     * Switches to no screen when the local player is missing or fails m_6084_. Otherwise it
     * compares inventory stacks and the three experience fields with the last snapshot and, on any
     * change, copies the stacks, clears the estimate caches and re-clamps the quantity. A request
     * unanswered after 10_000 is released with a timeout notice, so a lost reply cannot lock the
     * buttons forever.
     */
    public void m_86600_() { if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_6084_()) { f_96541_.m_91152_(null); return; } LocalPlayer player = f_96541_.f_91074_; NonNullList<ItemStack> inventory = player.m_150109_().f_35974_; boolean changed = observedInventory.size() != inventory.size() || observedLevel != player.f_36078_ || observedTotal != player.f_36079_ || observedExperience != player.f_36080_; if (!changed) for (int index = 0; index < inventory.size(); index++) if (!ItemStack.m_41728_(inventory.get(index), observedInventory.get(index))) { changed = true; break; } if (changed) { observedInventory = inventory.stream().map(ItemStack::m_41777_).toList(); observedLevel = player.f_36078_; observedTotal = player.f_36079_; observedExperience = player.f_36080_; availability.clear(); maxima.clear(); shortages.clear(); if (quantity != null && ready() && amount() > sliderMaximum()) quantity.m_94144_(Integer.toString(sliderMaximum())); if (slider != null) slider.sync(); updateButtons(); } if (waiting && Util.m_137550_() - sentAt > 10_000) { waiting = false; feedback = label("timeout"); feedbackUntil = Util.m_137550_() + 3500; updateButtons(); } }
    /**
     * Escape or close first leaves a modal, and a preview returns to its parent. Otherwise it
     * sends RETURN once and marks the screen closing; it stays open here, and closing blocks
     * further sends and disables the buttons.
     */
    public void m_7379_() { if (modal) { closeTrade(); return; } if (previewParent != null) { f_96541_.m_91152_(previewParent); return; } if (closing || ended) return; closing = true; waiting = false; pending = ++sequence; QuestNetworkHandler.sendToServer(new C2SShopPacket(session(), pending, C2SShopPacket.Operation.RETURN, "", 1)); updateButtons(); }
    /**
     * Sends DISMISS unless this is a preview, the server already ended the session, or there is no
     * connection from m_91403_. ShopClient.removed is called in every non-preview case.
     */
    public void m_7861_() { if (previewParent != null) return; if (!ended && f_96541_.m_91403_() != null) QuestNetworkHandler.sendToServer(new C2SShopPacket(session(), ++sequence, C2SShopPacket.Operation.DISMISS, "", 1)); ShopClient.removed(this); }
    public boolean m_7043_() { return false; }

    /**
     * Slider whose value f_93577_ in 0..1 maps onto quantities 1..sliderMaximum(). The quantity
     * text field stays the source of truth: the slider writes into the field, and sync reads back
     * from it.
     */
    private class QuantitySlider extends ValueSlider {
        QuantitySlider(int left, int top, int width) { super(left, top, width, 20, Component.m_237119_(), 0); sync(); }
        /**
         * Skipped while the user is interacting so the thumb is not pulled away mid-drag. For
         * example, quantity 5 with a maximum of 9 gives (5 - 1) / 8 = 0.5. With a maximum of 1 the
         * value is left unchanged.
         */
        void sync() { if (!interacting() && ShopScreen.this.sliderMaximum() > 1) f_93577_ = Math.max(0, Math.min(1, (ShopScreen.this.amount() - 1.0) / (ShopScreen.this.sliderMaximum() - 1))); m_5695_(); }
        @Override protected void m_5695_() { m_93666_(Component.m_237113_(Integer.toString(ShopScreen.this.amount()))); }
        /**
         * Converts the value back with a ceiling and a floor of 1. For example, 0.5 with a maximum
         * of 9 gives ceil(4.5) = 5, and 0 gives 1.
         */
        @Override protected void m_5697_() { if (ShopScreen.this.quantity == null) return; ShopScreen.this.quantity.m_94144_(Integer.toString(Math.max(1, (int) Math.ceil(f_93577_ * ShopScreen.this.sliderMaximum())))); }
        /**
         * Draws a 3-pixel track and an 8-pixel thumb that travels the width minus its own size,
         * using the disabled thumb material when the slider is inactive.
         */
        @Override public void m_87963_(GuiGraphics g, int mx, int my, float dt) { int trackY = m_252907_() + 9; ShopScreen.this.material(PlayerUiMaterials.SHOP_SLIDER_TRACK).frame(g, m_252754_(), trackY, f_93618_, 3); int thumb = m_252754_() + (int) Math.round(f_93577_ * (f_93618_ - 8)); (f_93623_ ? ShopScreen.this.material(PlayerUiMaterials.SHOP_SLIDER_THUMB_ACTIVE) : ShopScreen.this.material(PlayerUiMaterials.SHOP_SLIDER_THUMB_DISABLED)).draw(g, thumb, m_252907_() + 4); }
    }
}
