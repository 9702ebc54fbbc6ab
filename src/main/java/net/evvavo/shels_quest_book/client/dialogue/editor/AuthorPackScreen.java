/*
 * Collects a scope (global or current world) and a name for a new content pack, then sends a
 * "create_pack" request through author().send. The two tab buttons switch the scope, and the name
 * is checked when apply is pressed. A rejected name is stored in error and shown in place of the
 * scope hint.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import com.google.gson.JsonObject;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Form for creating a new content pack, either global or for the current world. */
class AuthorPackScreen extends WandScreen {
    private boolean global = true;
    private String name = "my_story", error = "";

    AuthorPackScreen(WandScreen parent) {
        super(parent, Component.m_237113_("新建内容目录"));
    }

    @Override protected int panelWidth() { return 360; }
    @Override protected int panelHeight() { return 214; }

    @Override
    protected void build() {
        tabButton(Component.m_237113_("全局 · 所有世界"), left + 12, top + 44, 164, global,
                () -> { global = true; m_232761_(); });
        tabButton(Component.m_237113_("仅当前世界"), left + 184, top + 44, 164, !global,
                () -> { global = false; m_232761_(); });
        input(left + 12, top + 96, right - left - 24, name, "", v -> name = v);
        footerBackButton();
        primaryButton("apply", footerActionEnd() - 92, bottom - 29, 92, () -> {
            String normalized = name.strip();
            // After surrounding whitespace is stripped, accepted names are 1 to 64 characters
            // long. They start with a lowercase letter, digit or '_', continue with those
            // characters plus '.' and '-', and contain no "..". "my_story" passes, while
            // "My.Pack", "-x" and "a..b" fail.
            if (!normalized.matches("[a-z0-9_][a-z0-9_.-]{0,63}") || normalized.contains("..")) {
                error = "仅使用小写字母、数字、下划线、点和短横线";
                return;
            }
            JsonObject payload = new JsonObject();
            payload.addProperty("scope", global ? "global" : "world");
            payload.addProperty("name", normalized);
            m_7379_();
            author().send("create_pack", payload);
        });
    }

    @Override
    protected void content(GuiGraphics g) {
        g.m_280056_(f_96547_, "名称 / 命名空间", left + 12, top + 79, 0xA5ADB7, false);
        // An error message replaces the scope hint and is drawn in the highlight colour; only the
        // first two wrapped lines are shown.
        String tip = error.isBlank() ? (global ? "新建世界也会自动加载此目录。" : "内容只保存在当前世界的数据包中。") : error;
        int y = top + 132;
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(tip), right - left - 24).stream().limit(2).toList()) {
            g.m_280649_(f_96547_, line, left + 12, y, error.isBlank() ? 0xA5ADB7 : 0xE7C98B, false);
            y += 12;
        }
    }
}
