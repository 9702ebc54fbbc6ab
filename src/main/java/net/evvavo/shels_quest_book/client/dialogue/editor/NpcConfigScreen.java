/*
 * Edits one NPC's settings on the client as a local draft and exchanges numbered request/reply
 * packets with the server. A server packet either opens a new screen or is routed by receive to
 * the config screen whose view id matches. That screen is found by walking up from the current
 * screen, and a reply is accepted only if its request number is the latest one sent. load fills
 * the draft and the three text fields, build lays out widgets from that state, and send builds a
 * packet from an action plus, for SAVE, a revalidated config. The waiting flag gates most controls
 * until a matching reply arrives or the tick timeout clears it.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.content.entity.NpcSettings;
import net.evvavo.shels_quest_book.dialogue.entity.NpcEditor;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.client.C2SNpcEditorPacket;
import net.evvavo.shels_quest_book.network.server.S2CNpcEditorPacket;

/** NPC 设置客户端界面草稿和保存回复。 */
public class NpcConfigScreen extends WandScreen {
    /**
     * Each key names a boolean in the draft; its list position fixes the toggle's grid cell, and
     * its label key is "npc_" plus the key.
     */
    private record Property(String key) {}
    private static final List<Property> PROPERTIES = java.util.stream.Stream.of(
            "invulnerable", "ai", "roam", "gravity", "collision", "silent", "show_name", "glowing", "slim"
    ).map(Property::new).toList();

    /**
     * Sent with every packet and compared against incoming ones, so packets for a different NPC
     * are ignored.
     */
    private final UUID view;
    /**
     * Booleans are flipped directly in this object, while name, skin and max_health are edited as
     * separate strings and merged back only when saving.
     */
    private JsonObject draft;
    private String name;
    private String skin;
    private String health;
    private String feedback = "";
    /**
     * Incremented before each send; receive drops any reply whose number differs, so a late answer
     * to an earlier request cannot overwrite newer state.
     */
    private int request;
    private boolean dirty;
    private boolean waiting;
    /**
     * System.nanoTime of the last send that set waiting; m_86600_ measures the timeout from it.
     */
    private long sentAt;
    private Button saveButton;

    public NpcConfigScreen(S2CNpcEditorPacket packet) {
        super(null, label("npc_title"));
        this.view = packet.view();
        load(packet.config());
    }

    /**
     * Normalises the config through NpcSettings.parse before reading name, skin and max_health,
     * and clears dirty because the draft now matches the server's copy.
     */
    private void load(String config) {
        draft = NpcSettings.parse(config).json();
        name = draft.get("name").getAsString();
        skin = draft.get("skin").getAsString();
        health = draft.get("max_health").getAsString();
        dirty = false;
    }

    /**
     * When the packet's open flag is set, a new screen replaces the current one. Otherwise the
     * parent chain is walked from the current screen, so replies still reach this screen while a
     * remove or skin subscreen is shown.
     */
    public static void receive(S2CNpcEditorPacket packet) {
        var minecraft = Minecraft.m_91087_();
        if (packet.open()) {
            minecraft.m_91152_(new NpcConfigScreen(packet));
            return;
        }
        if (!(minecraft.f_91080_ instanceof WandScreen current)) return;
        var parent = current;
        while (parent != null && !(parent instanceof NpcConfigScreen)) parent = parent.parent;
        if (!(parent instanceof NpcConfigScreen screen) || !screen.view.equals(packet.view())) return;
        // Feedback starting with "closed_" ends the session before the request check: it is passed
        // to the player as a label, the current screen's editor gets m_7379_, and the screen is
        // set to null.
        if (packet.feedback().startsWith("closed_")) {
            if (minecraft.f_91074_ != null) {
                minecraft.f_91074_.m_5661_(label(packet.feedback()), true);
            }
            if (current.editor() != null) current.editor().m_7379_();
            minecraft.m_91152_(null);
            return;
        }
        // Example: a SAVE sent as request 4 times out, then Reload sends request 5; a late reply
        // carrying 4 is ignored.
        if (screen.request != packet.request()) return;
        screen.waiting = false;
        screen.feedback = packet.feedback();
        // Only empty feedback or "saved" reloads the server config; any other feedback keeps the
        // user's edits and the dirty flag.
        if (packet.feedback().isEmpty() || packet.feedback().equals("saved")) screen.load(packet.config());
        // Skipped while a subscreen is shown; this screen calls build again when it becomes
        // current.
        if (minecraft.f_91080_ == screen) screen.m_232761_();
    }

    @Override protected int panelWidth() { return 700; }
    @Override protected int panelHeight() { return 400; }
    @Override protected int layoutWindowMargin() { return 32; }
    @Override protected boolean sizesBackgroundToWindow() { return true; }
    @Override protected boolean centeredButtonText() { return true; }
    @Override protected float bodyTextScale() { return 1.2f; }
    @Override protected float buttonTextScale(int height) { return 1.25f; }
    @Override protected int controlHeight() { return 26; }

    /**
     * Clearing feedback makes the status line fall back to "unsaved"; the save button is updated
     * directly because build is not rerun for text edits.
     */
    private void changed() {
        dirty = true;
        feedback = "";
        if (saveButton != null) saveButton.f_93623_ = !waiting;
    }

    @Override
    protected void build() {
        int x = left + 12;
        int r = right - 12;
        backButton().f_93623_ = !waiting;
        // The confirmation screen calls removeNpc on this screen when the user confirms.
        headerButton(label("npc_remove"), 112, true, () -> f_96541_.m_91152_(new NpcRemoveScreen(this))).f_93623_ = !waiting;

        var nameBox = input(x + 86, top + 74, 224, 26, name, "npc_name_hint", next -> {
            name = next;
            changed();
        });
        nameBox.m_94199_(128);
        nameBox.m_94186_(!waiting);
        // Capped at 420; the 178 px reserve covers the 86 px label column, the 8 px gap and the 84
        // px choose button.
        int skinWidth = Math.min(420, r - x - 178);
        var skinBox = input(x + 86, top + 110, skinWidth, 26, skin, "npc_skin_hint", next -> {
            skin = next;
            changed();
        });
        skinBox.m_94199_(512);
        skinBox.m_94186_(!waiting);
        // The skin screen is seeded with the current texture and slim flag; its callback stores
        // the texture in skin and slim in the draft.
        button("choose", x + 86 + skinWidth + 8, top + 110, 84, () -> f_96541_.m_91152_(
                new NpcSkinScreen(this, skin, draft.get("slim").getAsBoolean(), (texture, slim) -> {
                    skin = texture;
                    draft.addProperty("slim", slim);
                    changed();
                })
        )).f_93623_ = !waiting;
        var healthBox = input(x + 452, top + 74, 112, 26, health, "npc_health", next -> {
            health = next;
            changed();
        });
        healthBox.m_94199_(12);
        healthBox.m_94186_(!waiting);

        // DIALOGUES is the only action here that does not set waiting (see send).
        button("npc_dialogues", x, top + 148, 148, () -> send(NpcEditor.Action.DIALOGUES)).f_93623_ = !waiting;
        button("npc_return_home", x + 160, top + 148, 148, () -> send(NpcEditor.Action.RETURN_HOME)).f_93623_ = !waiting;

        for (int i = 0; i < PROPERTIES.size(); i++) {
            String key = PROPERTIES.get(i).key();
            int cx = propertyX(i);
            int cy = propertyY(i);
            button(label(draft.get(key).getAsBoolean() ? "expect_yes" : "expect_no"),
                    cx + propertyWidth() - 64, cy, 56, () -> {
                        if (waiting) return;
                        draft.addProperty(key, !draft.get(key).getAsBoolean());
                        changed();
                        // Rerun so this toggle's yes/no label reflects the flipped value.
                        m_232761_();
                    }).f_93623_ = !waiting;
        }

        button("reload", r - 236, bottom - 34, 112, () -> send(NpcEditor.Action.REFRESH)).f_93623_ = !waiting;
        saveButton = primaryButton("save", r - 112, bottom - 34, 112, () -> send(NpcEditor.Action.SAVE));
        // Saving needs both no pending request and unsaved changes.
        saveButton.f_93623_ = !waiting && dirty;
    }

    /**
     * Three columns: 48 covers the 12 px margins on both sides plus two 12 px gaps; for a 700 px
     * wide panel that gives (700 - 48) / 3 = 217.
     */
    private int propertyWidth() { return (right - left - 48) / 3; }
    /**
     * Index 4 lands in column 1, row 1: with width 217, x = left + 12 + 229 and y = top + 214 +
     * 36.
     */
    private int propertyX(int index) { return left + 12 + index % 3 * (propertyWidth() + 12); }
    private int propertyY(int index) { return top + 214 + index / 3 * 36; }

    /**
     * Makes this screen current again before sending REMOVE, so its reply is handled here and the
     * status shows "saving".
     */
    void removeNpc() {
        f_96541_.m_91152_(this);
        send(NpcEditor.Action.REMOVE);
    }

    /**
     * Returns at once while a request is pending, so only one waiting request exists at a time.
     */
    private void send(NpcEditor.Action action) {
        if (waiting) return;
        String config = "";
        if (action == NpcEditor.Action.SAVE) {
            try {
                // Works on a deep copy so a failed save leaves the draft intact. A health such as
                // "abc" throws NumberFormatException, sets feedback to invalid_npc and sends
                // nothing; valid input is reparsed and re-serialised by NpcSettings.
                var json = draft.deepCopy();
                json.addProperty("name", name);
                json.addProperty("skin", skin);
                json.addProperty("max_health", Double.parseDouble(health));
                config = NpcSettings.parse(json.toString()).json().toString();
            } catch (RuntimeException exception) {
                feedback = "invalid_npc";
                return;
            }
        }
        if (action != NpcEditor.Action.DIALOGUES) {
            waiting = true;
            sentAt = System.nanoTime();
            feedback = "";
        }
        // Pre-increment, so the packet carries the same number that receive later compares.
        QuestNetworkHandler.sendToServer(new C2SNpcEditorPacket(view, ++request, action, config));
        m_232761_();
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // 10_000_000_000 ns is 10 s. request is left unchanged, so a reply that still arrives
        // afterwards is accepted.
        if (waiting && System.nanoTime() - sentAt > 10_000_000_000L) {
            waiting = false;
            feedback = "timeout";
            m_232761_();
        }
    }

    @Override
    protected void content(GuiGraphics graphics) {
        int x = left + 12;
        int width = right - left - 24;
        headingBar(graphics, label("npc_identity"), x, top + 42, width);
        drawText(graphics, label("npc_name"), x + 8, top + 82, 0xA5ADB7, 70);
        drawText(graphics, label("npc_skin"), x + 8, top + 118, 0xA5ADB7, 70);
        drawText(graphics, label("npc_health"), x + 352, top + 82, 0xA5ADB7, 92);

        graphics.m_280509_(x, top + 176, right - 12, top + 177, 0xFF465563);
        headingBar(graphics, label("npc_properties"), x, top + 182, width);
        for (int i = 0; i < PROPERTIES.size(); i++) {
            int cx = propertyX(i);
            int cy = propertyY(i);
            graphics.m_280509_(cx, cy - 2, cx + propertyWidth(), cy + 30, 0xFF24303C);
            graphics.m_280509_(cx, cy + 30, cx + propertyWidth(), cy + 31, 0xFF465563);
            drawText(graphics, label("npc_" + PROPERTIES.get(i).key()), cx + 8, cy + 8, 0xECE9DF, propertyWidth() - 84);
        }
        // Priority: pending request, then feedback, then unsaved changes, then the saved state.
        Component status = waiting ? label("saving") : !feedback.isEmpty() ? label(feedback)
                : dirty ? label("unsaved") : label("saved_state");
        drawText(graphics, status, x, bottom - 54, 0xE7C98B, width);
    }

    @Override
    public void m_7379_() {
        // Uses a fresh request number, so any reply still pending for this screen fails the
        // request check.
        QuestNetworkHandler.sendToServer(new C2SNpcEditorPacket(view, ++request, NpcEditor.Action.CLOSE, ""));
        f_96541_.m_91152_(null);
    }
}
