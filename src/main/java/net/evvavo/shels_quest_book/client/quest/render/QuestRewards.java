/*
 * Lays out quest rewards as a wrapping row of framed chips and remembers what the last layout
 * showed. entries orders the rewards. renderEntries turns each reward into a Display through
 * display/describe, cached while the entry list stays equal. It then draws frames, icons,
 * quantities, markers and overlays, and records a clip-limited hit box for each clickable chip
 * plus the tooltip of the hovered one. click and hoveredTooltip read that recorded state, so they
 * reflect the most recent render call; clearHover empties it.
 */
package net.evvavo.shels_quest_book.client.quest.render;

import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;
import net.evvavo.shels_quest_book.api.client.QuestRewardInteractions;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.QuestRewardIcon;
import net.evvavo.shels_quest_book.quest.item.QuestItemReward;

/** Shared reward chips. Missing optional content falls back to a readable, non-crashing description. */
public class QuestRewards {

    /**
     * One chip: first marks a first-completion reward, and claimed marks one already handed out,
     * which gets the claimed overlay.
     */
    public record Entry(QuestDefinition.Reward reward, boolean first, boolean claimed) {
    }

    /**
     * Resolved look of a reward: a non-empty item, a texture, or neither (a text-only chip).
     * actualItem switches the tooltip to the item's own, and experience is non-zero only for
     * experience rewards.
     */
    public record Display(ItemStack item, ResourceLocation texture, QuestRewardIcon icon,
                           Component text, List<Component> tooltip, boolean actualItem, int experience) {
    }

    /**
     * Screen rectangle of a clickable chip, already cut to the clip band. Top and bottom are
     * doubles since they can come from the double clip bounds.
     */
    private record Hit(Entry entry, int left, double top, int right, double bottom) {
    }

    private static final ResourceLocation EXPERIENCE_ICON =
            ResourceLocation.fromNamespaceAndPath("shels_quest_book", "textures/gui/rewards/experience.png");
    /**
     * Kept index-aligned with displays; comparing it to the new list lets an unchanged reward list
     * skip re-describing every reward.
     */
    private List<Entry> cachedEntries = List.of();
    private List<Display> displays = List.of();
    private final List<Hit> hits = new ArrayList<>();
    private List<Component> hoveredText = List.of();

    public static List<Entry> entries(List<QuestDefinition.Reward> normal, List<QuestDefinition.Reward> first,
                                      boolean claimed) {
        List<Entry> entries = new ArrayList<>();
        // Unclaimed first rewards lead and claimed ones trail: normal [A] and first [F] give [F,
        // A] when unclaimed and [A, F(claimed)] when claimed.
        if (!claimed) first.forEach(reward -> entries.add(new Entry(reward, true, false)));
        normal.forEach(reward -> entries.add(new Entry(reward, false, false)));
        if (claimed) first.forEach(reward -> entries.add(new Entry(reward, true, true)));
        return List.copyOf(entries);
    }

    public static boolean experienceLevels(QuestDefinition.Reward reward) {
        return reward.data().has("unit") && reward.data().get("unit").getAsString().equals("levels");
    }

    /**
     * Amount plus a unit letter: amount 5 gives "5L" with unit levels and "5P" otherwise. A
     * missing amount throws.
     */
    public static String experienceQuantity(QuestDefinition.Reward reward) {
        return reward.data().get("amount").getAsInt() + (experienceLevels(reward) ? "L" : "P");
    }

    public void clearHover() {
        hoveredText = List.of();
        hits.clear();
    }

    /**
     * Uses the hit boxes of the last render and takes the first match in draw order. A box whose
     * reward is not among the given quest's rewards is passed over, so a leftover layout does not
     * activate a reward on another quest.
     */
    public boolean click(Screen parent, QuestDefinition quest, double mouseX, double mouseY) {
        for (Hit hit : hits) {
            if (mouseX < hit.left || mouseX >= hit.right || mouseY < hit.top || mouseY >= hit.bottom) continue;
            if (!quest.allRewards().contains(hit.entry.reward())) continue;
            return QuestRewardInteractions.activate(new QuestRewardInteractions.Context(
                    parent, quest, hit.entry.reward(), hit.entry.first(), hit.entry.claimed()));
        }
        return false;
    }

    public int render(GuiGraphics graphics, Font font, List<QuestDefinition.Reward> rewards, int x, int y,
                      int width, int mouseX, int mouseY, int clipTop, int clipBottom) {
        // Plain reward list with no first-completion rewards, hence no markers or claimed
        // overlays.
        return renderEntries(graphics, font, entries(rewards, List.of(), false), x, y, width,
                mouseX, mouseY, clipTop, clipBottom);
    }

    public int renderMerged(GuiGraphics graphics, Font font,
                            List<QuestDefinition.Reward> normal, List<QuestDefinition.Reward> first,
                            boolean claimed, int x, int y, int width,
                            double mouseX, double mouseY, double clipTop, double clipBottom) {
        return renderEntries(graphics, font, entries(normal, first, claimed), x, y, width,
                mouseX, mouseY, clipTop, clipBottom);
    }

    private int renderEntries(GuiGraphics g, Font font, List<Entry> entries, int x, int y, int width,
                              double mouseX, double mouseY, double clipTop, double clipBottom) {
        // Hits and tooltip are rebuilt on every call, so an entry that has scrolled out of the
        // clip band leaves no old box behind.
        clearHover();
        if (!cachedEntries.equals(entries)) {
            cachedEntries = List.copyOf(entries);
            displays = entries.stream().map(entry -> display(entry.reward())).toList();
        }
        int offsetX = 0;
        int rowHeight = 0;
        int textColor = QuestBookColors.current().text();
        for (int i = 0; i < entries.size(); i++) {
            Entry entry = entries.get(i);
            Display display = displays.get(i);
            boolean hasIcon = !display.item().m_41619_() || display.texture() != null;
            // Chip count text: experience rewards use the L/P form, item chips use m_41613_ of the
            // stack, texture chips use the icon count, and anything else counts as 1.
            String quantity = display.experience() > 0 ? experienceQuantity(entry.reward())
                    : Integer.toString(!display.item().m_41619_() ? display.item().m_41613_()
                    : display.icon() != null ? display.icon().count() : 1);
            // A lone "1" is hidden on icon chips, but experience always shows its amount; text
            // chips never show a quantity.
            boolean showQuantity = hasIcon && (display.experience() > 0 || !quantity.equals("1"));
            List<FormattedCharSequence> lines = hasIcon ? List.of()
                    : font.m_92923_(display.text(), Math.max(1, width - 12));
            // Icon chips are 24 wide plus the quantity and a 3-pixel gap, so an 11-pixel "16"
            // gives 38. Text chips are their widest wrapped line plus 12, at least 24. Both are
            // capped at the full width.
            int chipWidth = Math.min(width, hasIcon
                    ? 24 + (showQuantity ? font.m_92895_(quantity) + 3 : 0)
                    : Math.max(24, lines.stream().mapToInt(font::m_92724_).max().orElse(0) + 12));
            // Text chips grow 12 per line plus 10 of padding, never below 22: three lines give 46.
            int chipHeight = hasIcon ? 22 : Math.max(22, lines.size() * 12 + 10);
            // Wraps only when the row already holds a chip, so a full-width first chip stays on
            // its row instead of leaving an empty one. The next row starts rowHeight + 5 lower.
            if (offsetX > 0 && offsetX + chipWidth > width) {
                y += rowHeight + 5;
                offsetX = 0;
                rowHeight = 0;
            }
            int cornerX = x + offsetX;
            int cornerY = y;
            // Hover also needs the mouse inside the clip band, so parts of a chip scrolled out of
            // view do not react.
            boolean hovered = mouseY >= clipTop && mouseY < clipBottom
                    && mouseX >= cornerX && mouseX < cornerX + chipWidth
                    && mouseY >= cornerY && mouseY < cornerY + chipHeight;
            boolean clickable = QuestRewardInteractions.available(entry.reward());
            // Only chips overlapping the clip band get a hit box, trimmed vertically to that band.
            if (clickable && cornerY < clipBottom && cornerY + chipHeight > clipTop) {
                hits.add(new Hit(entry, cornerX, Math.max(cornerY, clipTop), cornerX + chipWidth,
                        Math.min(cornerY + chipHeight, clipBottom)));
            }
            var frame = hovered && clickable ? QuestBookMaterials.REWARD_CLICKABLE_HOVER
                    : hovered ? QuestBookMaterials.REWARD_HOVER : QuestBookMaterials.REWARD;
            frame.frame(g, cornerX, cornerY, chipWidth, chipHeight);
            if (hasIcon) {
                drawIcon(g, display, cornerX + 6, cornerY + 5, 12);
                if (showQuantity) g.m_280056_(font, quantity, cornerX + 21, cornerY + 7, textColor, false);
            } else {
                // Centers the lines vertically: one line in a 22-high chip starts 7 down, the same
                // offset as the quantity text.
                int textY = cornerY + (chipHeight - lines.size() * 12) / 2 + 2;
                for (FormattedCharSequence line : lines) {
                    g.m_280649_(font, line, cornerX + 6, textY, textColor, false);
                    textY += 12;
                }
            }
            if (entry.first()) firstMarker(g, cornerX + chipWidth, cornerY, 1f);
            // The claimed overlay is pushed to z 220, above the first marker's 210, so it covers
            // both the chip and its marker.
            if (entry.claimed()) {
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(0f, 0f, 220f);
                QuestBookMaterials.CLAIMED_REWARD.draw(g, cornerX, cornerY, chipWidth, chipHeight);
                g.m_280168_().m_85849_();
            }
            // Chips never overlap, so at most one is hovered and supplies the tooltip. The extra
            // lines mark first rewards and clickable chips.
            if (hovered) {
                List<Component> tooltip = new ArrayList<>(display.actualItem()
                        ? Screen.m_280152_(Minecraft.m_91087_(), display.item()) : display.tooltip());
                if (entry.first()) tooltip.add(Component.m_237115_(
                        "quest.shels_quest_book." + (entry.claimed() ? "first_reward_claimed" : "first_reward_heading")));
                if (clickable) tooltip.add(Component.m_237115_("quest.shels_quest_book.reward_interaction_hint"));
                hoveredText = List.copyOf(tooltip);
            }
            offsetX += chipWidth + 5;
            rowHeight = Math.max(rowHeight, chipHeight);
        }
        // Bottom edge of the last row; an empty list returns y unchanged.
        return y + rowHeight;
    }

    public static void drawIcon(GuiGraphics g, Display display, int x, int y, int size) {
        if (!display.item().m_41619_()) {
            g.m_280168_().m_85836_();
            g.m_280168_().m_252880_(x, y, 0f);
            // The item is scaled from 16 pixels to size, so 12 gives 0.75.
            g.m_280168_().m_85841_(size / 16f, size / 16f, 1f);
            g.m_280480_(display.item(), 0, 0);
            g.m_280168_().m_85849_();
        } else if (display.texture() != null) {
            // Texture icons take the whole source region given by the icon's width and height
            // (16×16 without an icon) and stretch it to a size-by-size square.
            int sourceWidth = display.icon() == null ? 16 : display.icon().width();
            int sourceHeight = display.icon() == null ? 16 : display.icon().height();
            g.m_280411_(display.texture(), x, y, size, size, 0f, 0f, sourceWidth, sourceHeight, sourceWidth, sourceHeight);
        }
    }

    public static void firstMarker(GuiGraphics graphics, int right, int top, float progress) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(0f, 0f, 210f);
        // Draws a 6×6 mark in the chip's top-right corner. progress sets the alpha byte: 1 gives
        // 0xffffffff, and 0.5 rounds 127.5 to 128, giving 0x80ffffff.
        QuestBookMaterials.FIRST_REWARD.draw(graphics, right - 6, top, 6, 6,
                Math.round(255 * progress) << 24 | 0xffffff);
        graphics.m_280168_().m_85849_();
    }

    public List<Component> hoveredTooltip() {
        return hoveredText;
    }

    public static Display display(QuestDefinition.Reward reward) {
        try {
            return describe(reward);
        } catch (RuntimeException ignored) {
            MutableComponent text = Component.m_237115_("quest.shels_quest_book.reward_custom");
            return new Display(ItemStack.f_41583_, null, null, text, List.of(text), false, 0);
        }
    }

    /**
     * An item reward whose id names a registered item becomes the item itself. Otherwise text is
     * chosen (label key, experience amount, random pool, generic) and the tooltip is built. The
     * icon is then tried as an item or an existing texture, then the experience icon, and finally
     * text alone.
     */
    private static Display describe(QuestDefinition.Reward reward) {
        JsonObject data = reward.data();
        int experience = reward.type().equals(QuestDefinition.typeId("experience"))
                ? data.get("amount").getAsInt() : 0;
        if (reward.type().equals(QuestDefinition.typeId("item"))) {
            try {
                ResourceLocation id = ResourceLocation.m_135820_(data.get("item").getAsString());
                // A null id, an unregistered item, an empty stack or any exception here falls
                // through to the text description below.
                if (id != null && ForgeRegistries.ITEMS.containsKey(id)) {
                    ItemStack stack = QuestItemReward.stack(data, data.has("count") ? data.get("count").getAsInt() : 1);
                    if (!stack.m_41619_()) return new Display(stack, null, null, Component.m_237119_(), List.of(), true, 0);
                }
            } catch (RuntimeException ignored) {
            }
        }
        Component text;
        // An explicit label key wins over every built-in text.
        if (data.has("label")) {
            text = Component.m_237115_(data.get("label").getAsString());
        } else if (reward.type().equals(QuestDefinition.typeId("experience"))) {
            boolean levels = data.has("unit") && data.get("unit").getAsString().equals("levels");
            text = Component.m_237110_("quest.shels_quest_book.reward_" + (levels ? "levels" : "experience"),
                    data.get("amount").getAsInt());
        } else if (reward.type().equals("shels_quest_book:random")) {
            text = Component.m_237115_("quest.shels_quest_book.reward_random");
        } else {
            text = Component.m_237115_("quest.shels_quest_book.reward_custom");
        }
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(text);
        // Random pools add a line with the roll count, defaulting to 1, before any custom tooltip
        // keys.
        if (reward.type().equals("shels_quest_book:random")) {
            tooltip.add(Component.m_237110_("quest.shels_quest_book.random_pool_summary",
                    data.has("rolls") ? data.get("rolls").getAsInt() : 1));
        }
        if (data.has("tooltip")) data.getAsJsonArray("tooltip").forEach(element ->
                tooltip.add(Component.m_237115_(element.getAsString())));
        QuestRewardIcon icon = reward.icon();
        // Random pools without an icon get a 16×16 chest item icon.
        if (icon == null && reward.type().equals("shels_quest_book:random")) {
            icon = new QuestRewardIcon("minecraft:chest", "", "", 1, 16, 16);
        }
        if (icon != null) {
            try {
                // A non-empty item id selects an item icon with the icon's count and optional
                // parsed NBT. Otherwise the texture is used only if the resource lookup finds it.
                if (!icon.item().isEmpty()) {
                    ResourceLocation id = ResourceLocation.parse(icon.item());
                    if (ForgeRegistries.ITEMS.containsKey(id)) {
                        ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(id), icon.count());
                        if (!icon.nbt().isEmpty()) stack.m_41751_(TagParser.m_129359_(icon.nbt()));
                        if (!stack.m_41619_()) return new Display(stack, null, icon, text, tooltip, false, experience);
                    }
                } else {
                    ResourceLocation texture = ResourceLocation.parse(icon.texture());
                    if (Minecraft.m_91087_().m_91098_().m_213713_(texture).isPresent()) {
                        return new Display(ItemStack.f_41583_, texture, icon, text, tooltip, false, experience);
                    }
                }
            } catch (CommandSyntaxException | RuntimeException ignored) {
            }
        }
        // Only an icon-less experience reward gets the built-in experience texture; one whose own
        // icon failed ends as a text chip.
        if (icon == null && reward.type().equals(QuestDefinition.typeId("experience"))) {
            return new Display(ItemStack.f_41583_, EXPERIENCE_ICON, null, text, tooltip, false,
                    data.get("amount").getAsInt());
        }
        return new Display(ItemStack.f_41583_, null, null, text, tooltip, false, experience);
    }
}
