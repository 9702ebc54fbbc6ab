// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

/** Client settings and the key mappings registered through RegisterKeyMappingsEvent. */
public class Options {
    /** Hides the HUD. */
    public boolean f_92062_;
    /**
     * A list here, where Minecraft keeps every mapping in an array.
     */
    public final List<KeyMapping> keyMappings = new ArrayList<>();

    /** The render distance in chunks: the game's default. */
    public int m_193772_() {
        return 12;
    }

    /**
     * Host side: presses every mapping whose name or key matches and whose context is active. The
     * key is a code ("74") or a single character ("J"). Returns how many mappings were pressed.
     */
    public int press(String nameOrKey) {
        int code = nameOrKey.length() == 1 ? Character.toUpperCase(nameOrKey.charAt(0)) : -2;
        if (code == -2 && nameOrKey.matches("-?\\d+")) code = Integer.parseInt(nameOrKey);
        int pressed = 0;
        for (KeyMapping mapping : keyMappings) {
            if ((mapping.getName().equals(nameOrKey) || mapping.getKey() == code)
                    && mapping.getKeyConflictContext().isActive()) {
                mapping.click();
                pressed++;
            }
        }
        return pressed;
    }
}
