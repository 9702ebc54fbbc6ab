/*
 * Lets the author choose an image or GIF resource path for an encyclopedia block. build collects
 * the matching texture resources, and a search field filters them into a clickable list. The path
 * field, the row clicks and the apply button all read and write the shared value. Apply checks the
 * trimmed path by constructing an EncyclopediaEntry.Block, and only when that succeeds does it
 * pass the path to the callback and close.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.evvavo.shels_quest_book.encyclopedia.definition.EncyclopediaEntry;

class EncyclopediaMediaScreen extends QuestEditorScreen {
    private final String type;
    private String value;
    private String query = "";
    private String error = "";
    private final Consumer<String> apply;
    private List<ResourceLocation> resources = List.of();
    private WandList results;

    EncyclopediaMediaScreen(WandScreen parent, String type, String value, Consumer<String> apply) {
        super(parent, EncyclopediaAuthorScreen.e("block_" + type));
        this.type = type;
        this.value = value;
        this.apply = apply;
    }

    @Override
    protected int panelWidth() {
        return 540;
    }

    @Override
    protected int panelHeight() {
        return 360;
    }

    @Override
    protected void build() {
        // Any type other than "gif" counts as a still image, so both the extension filter and the
        // Kind built on apply fall back to ".png" and IMAGE.
        String extension = type.equals("gif") ? ".gif" : ".png";
        // The list is gathered again on each build from the "textures" resources whose path ends
        // with the extension, then sorted so rows keep a stable order.
        resources = f_96541_.m_91098_()
                .m_214159_("textures", resource -> resource.m_135815_().endsWith(extension)).keySet().stream()
                .sorted().toList();
        // Typing writes straight into value, so apply and row highlighting always see the current
        // text, up to the 4096-character limit.
        input(left + 12, top + 63, right - left - 24, value, "", next -> value = next).m_94199_(4096);
        input(left + 12, top + 120, right - left - 24, query, "search", next -> {
            query = next;
            rows();
        });
        // results must exist before the first rows() call below, because rows() returns early
        // while it is still null.
        results = list(left + 12, top + 154, right - left - 24, footerTop() - top - 182,
                EncyclopediaAuthorScreen.e("loaded_media"), true)
                .framed();
        rows();
        footerBackButton();
        primaryButton("apply", footerActionEnd() - 92, footerButtonY(), 92, () -> {
            try {
                String candidate = value.strip();
                // The block is constructed only as a check. If its constructor throws a
                // RuntimeException, the message is shown and neither the callback nor closing
                // runs.
                new EncyclopediaEntry.Block(type.equals("gif") ? EncyclopediaEntry.Kind.GIF : EncyclopediaEntry.Kind.IMAGE, candidate);
                apply.accept(candidate);
                m_7379_();
            } catch (RuntimeException exception) {
                // An exception with a null message falls back to the generic invalid text.
                error = exception.getMessage() == null ? EncyclopediaAuthorScreen.e("invalid").getString() : exception.getMessage();
            }
        });
    }

    private void rows() {
        if (results == null) {
            return;
        }
        // The match is a case-insensitive substring test on the full namespace:path string, so
        // "Stone" finds "minecraft:textures/block/stone.png", and an empty query keeps every
        // resource.
        String filter = query.toLowerCase(Locale.ROOT);
        results.rows(resources.stream().filter(resource -> resource.toString().toLowerCase(Locale.ROOT).contains(filter))
                .map(resource -> new WandList.Row(Component.m_237113_(resource.toString()), Component.m_237119_(), resource.toString().equals(value), () -> {
                    value = resource.toString();
                    m_232761_();
                })).toList(), 0.0);
    }

    @Override
    protected void content(GuiGraphics graphics) {
        drawText(graphics, EncyclopediaAuthorScreen.e("resource_path"), left + 12, top + 43, 0xA5ADB7, right - left - 24);
        drawText(graphics, EncyclopediaAuthorScreen.e("loaded_media"), left + 12, top + 100, 0xA5ADB7, right - left - 24);
        // While error holds text, it replaces the hint in the footer and is drawn in amber instead
        // of grey.
        drawText(graphics, error.isBlank() ? EncyclopediaAuthorScreen.e("media_hint") : Component.m_237113_(error), left + 12, footerTop() - 20, error.isBlank() ? 0xA5ADB7 : 0xE7C98B, right - left - 24);
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // Each m_86600_ call is passed on to the author screen's book while this screen is open.
        encyclopediaAuthor().book.m_86600_();
    }
}
