// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.main;

import java.util.Locale;
import java.util.Map;

import org.lwjgl.glfw.GLFW;

/** The launcher's key names: GLFW key codes by name (the constants are read without loading GLFW). */
final class Keys {
    static final int MOD_SHIFT = GLFW.GLFW_MOD_SHIFT;
    static final int MOD_CONTROL = GLFW.GLFW_MOD_CONTROL;
    static final int MOD_ALT = GLFW.GLFW_MOD_ALT;

    private static final Map<String, Integer> NAMED = Map.ofEntries(
            Map.entry("SPACE", GLFW.GLFW_KEY_SPACE), Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE),
            Map.entry("ESC", GLFW.GLFW_KEY_ESCAPE), Map.entry("ENTER", GLFW.GLFW_KEY_ENTER),
            Map.entry("TAB", GLFW.GLFW_KEY_TAB), Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE),
            Map.entry("INSERT", GLFW.GLFW_KEY_INSERT), Map.entry("DELETE", GLFW.GLFW_KEY_DELETE),
            Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT), Map.entry("LEFT", GLFW.GLFW_KEY_LEFT),
            Map.entry("DOWN", GLFW.GLFW_KEY_DOWN), Map.entry("UP", GLFW.GLFW_KEY_UP),
            Map.entry("PAGE_UP", GLFW.GLFW_KEY_PAGE_UP), Map.entry("PAGE_DOWN", GLFW.GLFW_KEY_PAGE_DOWN),
            Map.entry("HOME", GLFW.GLFW_KEY_HOME), Map.entry("END", GLFW.GLFW_KEY_END),
            Map.entry("F1", GLFW.GLFW_KEY_F1), Map.entry("F3", GLFW.GLFW_KEY_F3),
            Map.entry("KP_ENTER", GLFW.GLFW_KEY_KP_ENTER), Map.entry("LEFT_SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT),
            Map.entry("LEFT_CONTROL", GLFW.GLFW_KEY_LEFT_CONTROL));

    private Keys() {
    }

    /** The code of a key name ("J", "7", "ESCAPE") or a number; -1 when unknown. */
    static int code(String key) {
        if (key.matches("\\d{2,}")) return Integer.parseInt(key);
        String name = key.toUpperCase(Locale.ROOT);
        if (name.length() == 1 && (Character.isLetterOrDigit(name.charAt(0)) || "-=[]\\;',./`".indexOf(name.charAt(0)) >= 0)) {
            return name.charAt(0);
        }
        return NAMED.getOrDefault(name.startsWith("KEY_") ? name.substring(4) : name, -1);
    }
}
