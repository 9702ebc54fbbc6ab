/*
 * Lets the user pick a skin texture and arm model from built-in presets, plus the NPC's current
 * custom texture if NpcSettings accepts it, and shows a rotatable entity preview. The constructor
 * builds the list and the initial selection; build recreates the search box, list, buttons and
 * rotation slider. update filters rows by the search text, and content renders the preview,
 * reapplying settings only when the selection changes. Choose passes the id and slim flag to the
 * callback from the config screen, then calls m_7379_.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BiConsumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;
import net.evvavo.shels_quest_book.client.ui.widget.ValueSlider;
import net.evvavo.shels_quest_book.content.entity.DialogueNpc;
import net.evvavo.shels_quest_book.content.entity.ModEntities;
import net.evvavo.shels_quest_book.content.entity.NpcSettings;

import org.joml.Quaternionf;

/** 皮肤预设选择和实体预览界面。 */
class NpcSkinScreen extends WandScreen {
    /**
     * id is the texture location, name picks the label key, and slim picks the arm model; record
     * equality over all three decides which row is highlighted.
     */
    private record Skin(String id, String name, boolean slim) {}

    private final BiConsumer<String, Boolean> select;
    private final ArrayList<Skin> skins = new ArrayList<>();
    private Skin selected;
    private String query = "";
    private WandList list;
    /**
     * Created once a client level exists and reused across frames and rebuilds.
     */
    private DialogueNpc preview;
    /**
     * The id plus slim key last applied to the preview, so settings are not reparsed every frame.
     */
    private String previewSkin = "";
    /**
     * Degrees from the slider; kept here so a rebuilt slider starts at the same position.
     */
    private float rotation;

    NpcSkinScreen(NpcConfigScreen parent, String texture, boolean slimModel, BiConsumer<String, Boolean> select) {
        super(parent, label("npc_choose_skin"));
        this.select = select;
        // 9 names in two models give 18 presets, wide first; the author entry makes 19.
        for (boolean slim : new boolean[] {false, true}) {
            for (String name : new String[] {
                    "steve", "alex", "ari", "efe", "kai", "makena", "noor", "sunny", "zuri"
            }) {
                skins.add(new Skin(
                        "minecraft:textures/entity/player/" + (slim ? "slim/" : "wide/") + name + ".png",
                        name, slim));
            }
        }
        skins.add(new Skin("shels_quest_book:textures/entity/npc/author.png", "author", false));
        // Texture and model must both match, so a wide/ path passed with slimModel true finds no
        // preset.
        selected = skins.stream()
                .filter(skin -> skin.id().equals(texture) && skin.slim() == slimModel)
                .findFirst().orElse(null);
        // An unmatched texture is checked by parsing default settings with it; if accepted it
        // becomes a "custom" entry, otherwise wide steve is selected.
        if (selected == null) {
            try {
                var json = NpcSettings.DEFAULT.json();
                json.addProperty("skin", texture);
                NpcSettings.parse(json.toString());
                selected = new Skin(texture, "custom", slimModel);
                skins.add(selected);
            } catch (RuntimeException invalid) { selected = skins.get(0); }
        }
    }

    @Override protected int panelWidth() { return 560; }
    @Override protected int panelHeight() { return 370; }
    @Override protected int layoutWindowMargin() { return 32; }
    @Override protected boolean sizesBackgroundToWindow() { return true; }
    @Override protected boolean centeredButtonText() { return true; }
    @Override protected float bodyTextScale() { return 1.2f; }
    @Override protected float buttonTextScale(int height) { return 1.25f; }
    @Override protected int controlHeight() { return 26; }

    /**
     * Takes 53% of the width left after margins and gap; a 560 px panel gives 520 * 53 / 100 =
     * 275.
     */
    private int listWidth() { return (right - left - 40) * 53 / 100; }
    private int previewX() { return left + 12 + listWidth() + 16; }
    private int previewWidth() { return right - 12 - previewX(); }

    private Component name(Skin skin) {
        return label("npc_skin_preset",
                label("npc_skin_" + skin.name()),
                label(skin.slim() ? "npc_slim_model" : "npc_wide_model"));
    }

    @Override
    protected void build() {
        // Keeps the scroll position across rebuilds; it is 0 on the first build.
        double scroll = list == null ? 0 : list.scroll();
        input(left + 12, top + 42, listWidth(), 28, query, "search", next -> {
            query = next;
            update();
        });
        list = list(left + 12, top + 78, listWidth(), bottom - top - 130,
                f_96539_, true).framed();
        update(scroll);
        footerBackButton();
        primaryButton("choose", footerActionEnd() - 96, bottom - 34, 96, () -> {
            select.accept(selected.id(), selected.slim());
            m_7379_();
        });
        m_142416_(new RotationSlider(previewX(), bottom - 78, previewWidth()));
    }

    private void update() {
        // Does nothing until build has created the list.
        if (list != null) update(list.scroll());
    }

    private void update(double scroll) {
        // Case-insensitive substring match on the shown name plus texture id, so "slim/" finds
        // every slim preset and an empty query keeps all rows.
        String needle = query.toLowerCase(Locale.ROOT);
        list.rows(skins.stream()
                .filter(skin -> (name(skin).getString() + skin.id()).toLowerCase(Locale.ROOT).contains(needle))
                .map(skin -> new WandList.Row(name(skin), Component.m_237119_(), skin.equals(selected),
                        () -> {
                            // Rebuilds the rows so the highlight moves, keeping the current
                            // scroll.
                            selected = skin;
                            update();
                        }, Component.m_237113_(skin.id()), null))
                .toList(), scroll);
    }

    @Override
    protected void content(GuiGraphics graphics, int mouseX, int mouseY) {
        if (selected == null) return;
        int x = previewX();
        int y = top + 42;
        int end = right - 12;
        int previewBottom = bottom - 90;
        int modelTop = y + 36;
        int floor = previewBottom - 26;
        area(graphics, "皮肤预览", x, y, end - x, previewBottom - y);
        if (preview == null && f_96541_.f_91073_ != null) {
            preview = ModEntities.DIALOGUE_NPC.get().m_20615_(f_96541_.f_91073_);
        }
        if (preview != null) {
            // Example key: the wide steve path followed by "false".
            String key = selected.id() + selected.slim();
            if (!key.equals(previewSkin)) {
                var json = NpcSettings.DEFAULT.json();
                json.addProperty("skin", selected.id());
                json.addProperty("slim", selected.slim());
                // The preview turns show_name off and uses the defaults for every other setting.
                json.addProperty("show_name", false);
                preview.apply(NpcSettings.parse(json.toString()));
                previewSkin = key;
            }
            int cx = (x + end) / 2;
            float pitch = 0;
            // A rotation of 0 gives yaw 180.
            float yaw = 180 + rotation;
            preview.m_146922_(yaw);
            preview.f_19859_ = preview.f_20883_ = preview.f_20884_ = yaw;
            preview.f_20885_ = preview.f_20886_ = yaw;
            preview.m_146926_(-pitch);
            preview.f_19860_ = -pitch;
            var cameraX = new Quaternionf().rotateX(pitch * (float) Math.PI / 180f);
            var orientation = new Quaternionf().rotateZ((float) Math.PI).mul(cameraX);
            // 按可用高度和宽度取较小的缩放，上限为 90。
            double fitHeight = (floor - modelTop) / 2.1;
            double fitWidth = (end - x - 24) / 1.7;
            // Example: floor - modelTop = 168 gives 80 and a width of 200 gives 103.5, so scale is
            // 80; the result never drops below 1.
            int scale = Math.max(1, (int) Math.min(90, Math.min(fitHeight, fitWidth)));
            ClipRegion.enable(graphics, x + 8, modelTop, end - 8, floor + 1);
            // The finally block runs m_280618_ even if rendering throws, pairing it with the
            // ClipRegion.enable call above.
            try {
                InventoryScreen.m_280432_(
                        graphics, cx, floor, scale, orientation, cameraX, preview);
            } finally {
                graphics.m_280618_();
            }
        }
        drawText(graphics, name(selected), x + 8, previewBottom - 18, 0xECE9DF, end - x - 16);
    }

    /**
     * Maps the slider value 0 to 1 onto 0 to 360 degrees and writes it into the screen's rotation.
     */
    private class RotationSlider extends ValueSlider {
        RotationSlider(int x, int y, int width) {
            super(x, y, width, 26, Component.m_237119_(), rotation / 360.0);
            m_5695_();
        }

        @Override protected void m_5695_() {
            // A value of 0.25 shows 90.
            m_93666_(label("npc_rotation", Math.round(f_93577_ * 360)));
        }

        @Override protected void m_5697_() {
            rotation = (float) f_93577_ * 360;
            m_5695_();
        }

        @Override
        public void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            int x = m_252754_();
            int y = m_252907_();
            graphics.m_280509_(x, y, x + f_93618_, y + f_93619_, m_198029_() ? 0xFFD8E4F2 : 0xFF899DB7);
            graphics.m_280509_(x + 1, y + 1, x + f_93618_ - 1, y + f_93619_ - 1, 0xFF202B3B);
            // The 8 px handle moves over width - 8 so it stays inside; width 200 at 0.5 puts it at
            // x + 96.
            int handle = x + (int) Math.round(f_93577_ * (f_93618_ - 8));
            graphics.m_280509_(handle + 1, y + 1, handle + 7, y + f_93619_ - 1,
                    m_198029_() ? 0xFFE5C991 : 0xFF899DB7);
            float scale = buttonTextScale(f_93619_);
            graphics.m_280168_().m_85836_();
            // Centres the scaled label: the offset is half of the width left after the text width
            // times scale.
            graphics.m_280168_().m_252880_(
                    x + (f_93618_ - f_96541_.f_91062_.m_92852_(m_6035_()) * scale) / 2,
                    y + (f_93619_ - f_96541_.f_91062_.f_92710_ * scale) / 2,
                    0);
            graphics.m_280168_().m_85841_(scale, scale, 1);
            graphics.m_280614_(f_96541_.f_91062_, m_6035_(), 0, 0, 0xECE9DF, false);
            graphics.m_280168_().m_85849_();
        }
    }
}
