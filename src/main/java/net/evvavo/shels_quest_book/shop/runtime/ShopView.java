/*
 * Immutable snapshot of a shop screen, sent from server to client, with nested Category, Value and
 * Product records. The compact constructors copy their lists, and Product enforces the discount
 * rules. write and read form a matched pair: read consumes fields in exactly the order write emits
 * them. read caps each count (16 hints, 32 values, 64 categories, 256 products, a discount of 99)
 * and rejects display amounts below 1, throwing IllegalArgumentException on bad input.
 */
package net.evvavo.shels_quest_book.shop.runtime;

import static net.evvavo.shels_quest_book.shop.trade.ShopTradeFailure.Reason.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.evvavo.shels_quest_book.shop.trade.ShopTradeFailure;

/**
 * refreshMillis comes from ShopTrading.restockRemaining in ShopSessions.send. skin may be null and
 * is written behind a presence flag.
 */
public record ShopView(Component title, long refreshMillis, Component refreshRule,
                       List<Category> categories, List<Product> products, ResourceLocation skin) {

    public ShopView(Component title, long refreshMillis, Component refreshRule,
                    List<Category> categories, List<Product> products) {
        this(title, refreshMillis, refreshRule, categories, products, null);
    }

    /**
     * List.copyOf makes the lists unmodifiable and throws NullPointerException on a null list or
     * null element.
     */
    public ShopView {
        categories = List.copyOf(categories);
        products = List.copyOf(products);
    }

    public record Category(String id, Component title) {
    }

    /**
     * amount is the display total after the quantity multiplier applied in ShopSessions.display.
     * It must be at least 1 to pass readValue.
     */
    public record Value(Component name, ItemStack icon, long amount,
                        List<Component> hints, ResourceLocation texture, ShopQuote quote) {

        /**
         * Defaults to no texture and ShopQuote.custom().
         */
        public Value(Component name, ItemStack icon, long amount, List<Component> hints) {
            this(name, icon, amount, hints, null, ShopQuote.custom());
        }

        public Value {
            icon = icon.m_41777_();
            hints = List.copyOf(hints);
        }
    }

    /**
     * output duplicates the first element of outputs. outputTypes and priceTypes are counts sent
     * separately from the lists. originalAmounts holds pre-discount prices, one per price, and
     * only when discount is nonzero.
     */
    public record Product(String id, Component title, String category,
                          Value output, int outputTypes, List<Value> prices,
                          int priceTypes, long stock, long restockAmount,
                          boolean unlocked, ShopTradeFailure.Reason availability,
                          List<Value> outputs, int discount, List<Integer> originalAmounts) {

        /**
         * Defaults to no discount and no original amounts.
         */
        public Product(String id, Component title, String category,
                       Value output, int outputTypes, List<Value> prices, int priceTypes,
                       long stock, long restockAmount, boolean unlocked,
                       ShopTradeFailure.Reason availability, List<Value> outputs) {
            this(id, title, category, output, outputTypes, prices, priceTypes,
                    stock, restockAmount, unlocked, availability, outputs, 0, List.of());
        }

        /**
         * Derives availability with CONDITION ahead of STOCK, the reverse of the order
         * ShopSessions.send uses. For example, locked with stock 0 gives CONDITION. outputs is
         * just the single output.
         */
        public Product(String id, Component title, String category,
                       Value output, int outputTypes, List<Value> prices, int priceTypes,
                       long stock, long restockAmount, boolean unlocked) {
            this(id, title, category, output, outputTypes, prices, priceTypes,
                    stock, restockAmount, unlocked, !unlocked ? CONDITION :
                            stock == 0 ? STOCK : OK, List.of(output));
        }

        public Product {
            prices = List.copyOf(prices);
            outputs = List.copyOf(outputs);
            originalAmounts = List.copyOf(originalAmounts);
            // Rules: discount is 0 to 99; a zero discount carries no originals; a nonzero discount
            // carries exactly one original per price; every original is positive. For example,
            // discount 25 with two prices needs two positive originals.
            if (discount < 0 || discount > 99 || (discount == 0 ? !originalAmounts.isEmpty() :
                    prices.size() != originalAmounts.size()) ||
                    originalAmounts.stream().anyMatch(amount -> amount <= 0)) {
                throw new IllegalArgumentException("Invalid shop discount");
            }
        }

        public boolean tradable() {
            return availability == OK;
        }

        /**
         * index must be valid for prices. Without a discount, the current price amount is the
         * original.
         */
        public long originalAmount(int index) {
            return discount == 0 ? prices.get(index).amount() : originalAmounts.get(index);
        }

        /**
         * An empty originals list, which follows from discount 0, yields false. A nonzero discount
         * whose originals all equal the prices also yields false.
         */
        public boolean discounted() {
            for (int index = 0; index < originalAmounts.size(); index++) {
                if (originalAmounts.get(index) != prices.get(index).amount()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * 128 is passed for each id, the same value read uses. Originals are written for every entry,
     * and the constructor rule keeps their number equal to what read expects: none for discount 0,
     * otherwise one per price.
     */
    public static void write(FriendlyByteBuf buffer, ShopView snapshot) {
        buffer.m_130083_(snapshot.title);
        buffer.writeLong(snapshot.refreshMillis);
        buffer.m_130083_(snapshot.refreshRule);
        buffer.writeBoolean(snapshot.skin != null);
        if (snapshot.skin != null) {
            buffer.m_130085_(snapshot.skin);
        }
        buffer.m_130130_(snapshot.categories.size());
        for (var category : snapshot.categories) {
            buffer.m_130072_(category.id(), 128);
            buffer.m_130083_(category.title());
        }
        buffer.m_130130_(snapshot.products.size());
        for (var product : snapshot.products) {
            buffer.m_130072_(product.id(), 128);
            buffer.m_130083_(product.title());
            buffer.m_130072_(product.category(), 128);
            writeValue(buffer, product.output());
            buffer.m_130130_(product.outputTypes());
            writeValues(buffer, product.prices());
            buffer.m_130130_(product.priceTypes());
            buffer.writeLong(product.stock());
            buffer.writeLong(product.restockAmount());
            buffer.writeBoolean(product.unlocked());
            buffer.m_130068_(product.availability());
            writeValues(buffer, product.outputs());
            buffer.m_130130_(product.discount());
            product.originalAmounts().forEach(buffer::m_130130_);
        }
    }

    /**
     * The texture goes behind a presence flag, and the quote is written last, mirroring readValue.
     */
    private static void writeValue(FriendlyByteBuf buffer, Value value) {
        buffer.m_130083_(value.name());
        buffer.writeItem(value.icon());
        buffer.writeLong(value.amount());
        buffer.m_130130_(value.hints().size());
        value.hints().forEach(buffer::m_130083_);
        buffer.writeBoolean(value.texture() != null);
        if (value.texture() != null) {
            buffer.m_130085_(value.texture());
        }
        ShopQuote.write(buffer, value.quote());
    }

    public static void writeValues(FriendlyByteBuf buffer, List<Value> values) {
        buffer.m_130130_(values.size());
        values.forEach(value -> writeValue(buffer, value));
    }

    /**
     * Rejects negative counts and counts above max. For example, count(buffer, 16) reading 17
     * throws.
     */
    private static int count(FriendlyByteBuf buffer, int max) {
        int size = buffer.m_130242_();
        if (size < 0 || size > max) {
            throw new IllegalArgumentException("Invalid shop snapshot count");
        }
        return size;
    }

    /**
     * The amount is checked only after the hints are consumed, so a rejection leaves the buffer
     * past them.
     */
    private static Value readValue(FriendlyByteBuf buffer) {
        Component name = buffer.m_130238_();
        ItemStack icon = buffer.readItem();
        long amount = buffer.readLong();
        List<Component> hints = new ArrayList<>();
        for (int hintCount = count(buffer, 16), index = 0; index < hintCount; index++) {
            hints.add(buffer.m_130238_());
        }
        if (amount < 1) {
            throw new IllegalArgumentException("Invalid shop display amount");
        }
        ResourceLocation texture = buffer.readBoolean() ? buffer.m_130281_() : null;
        return new Value(name, icon, amount, hints, texture, ShopQuote.read(buffer));
    }

    /**
     * Allows at most 32 values and returns an unmodifiable list.
     */
    public static List<Value> readValues(FriendlyByteBuf buffer) {
        List<Value> values = new ArrayList<>();
        for (int valueCount = count(buffer, 32), index = 0; index < valueCount; index++) {
            values.add(readValue(buffer));
        }
        return List.copyOf(values);
    }

    public static ShopView read(FriendlyByteBuf buffer) {
        Component title = buffer.m_130238_();
        long refreshMillis = buffer.readLong();
        Component refreshRule = buffer.m_130238_();
        ResourceLocation skin = buffer.readBoolean() ? buffer.m_130281_() : null;
        List<Category> categories = new ArrayList<>();
        for (int categoryCount = count(buffer, 64), index = 0; index < categoryCount; index++) {
            categories.add(new Category(buffer.m_130136_(128), buffer.m_130238_()));
        }
        List<Product> products = new ArrayList<>();
        for (int productCount = count(buffer, 256), index = 0; index < productCount; index++) {
            String id = buffer.m_130136_(128);
            Component name = buffer.m_130238_();
            String category = buffer.m_130136_(128);
            Value output = readValue(buffer);
            // outputTypes and priceTypes go through count too, so each must be 0 to 32.
            int outputTypeCount = count(buffer, 32);
            List<Value> prices = readValues(buffer);
            int priceTypeCount = count(buffer, 32);
            long stock = buffer.readLong();
            long restockAmount = buffer.readLong();
            boolean unlocked = buffer.readBoolean();
            ShopTradeFailure.Reason availability = buffer.m_130066_(ShopTradeFailure.Reason.class);
            List<Value> outputs = readValues(buffer);
            // Reading the discount through count bounds it to 0..99 before the Product constructor
            // sees it.
            int discount = count(buffer, 99);
            List<Integer> original = new ArrayList<>();
            // Originals are read only for a nonzero discount, one per price already read. The
            // Product constructor then rejects any that are not positive.
            if (discount != 0) {
                for (int priceIndex = 0; priceIndex < prices.size(); priceIndex++) {
                    original.add(buffer.m_130242_());
                }
            }
            products.add(new Product(id, name, category, output, outputTypeCount, prices,
                    priceTypeCount, stock, restockAmount, unlocked, availability, outputs,
                    discount, original));
        }
        return new ShopView(title, refreshMillis, refreshRule, categories, products, skin);
    }
}
