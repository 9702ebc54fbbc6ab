// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

/**
 * A creative inventory tab: its title, its icon and the generator of the items it lists, as the
 * mod's builder hands them; the launcher shows them to a player in creative mode. Its place among
 * the tabs is the creative screen's layout, which the stand-in does not draw, so it is not kept.
 */
public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;

    private CreativeModeTab(Builder builder) {
        this.title = builder.title;
        this.icon = builder.icon;
        this.generator = builder.generator;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Host side: the tab's title. */
    public Component title() {
        return title;
    }

    /** Host side: the icon, asked of its supplier when the tab shows. */
    public ItemStack icon() {
        // The supplier is asked on every call; the game's tab asks once and keeps the stack.
        return icon.get();
    }

    /** Host side: the items the generator gives, in its order. */
    public List<Item> displayItems() {
        List<Item> items = new ArrayList<>();
        // Only each entry's Item is kept; the game's tab keeps whole stacks, so a tagged entry
        // shows untagged here.
        generator.accept(new ItemDisplayParameters(), item -> items.add(item.m_5456_()));
        return items;
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void accept(ItemDisplayParameters parameters, Output output);
    }

    @FunctionalInterface
    public interface Output {
        void m_246326_(ItemLike item);
    }

    /** What the tab is built for. */
    public static final class ItemDisplayParameters {
    }

    public static class Builder {
        private Component title;
        private Supplier<ItemStack> icon;
        private DisplayItemsGenerator generator;

        /** title. */
        public Builder m_257941_(Component title) {
            this.title = title;
            return this;
        }

        /** icon. */
        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            return this;
        }

        /** displayItems. */
        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        /** build. */
        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }
}
