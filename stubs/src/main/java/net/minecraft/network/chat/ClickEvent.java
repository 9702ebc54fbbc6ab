// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.chat;

import java.util.Locale;
import java.util.Objects;

/** What clicking styled text does: an action and its value (for CHANGE_PAGE, the page number). */
public class ClickEvent {
    private final Action action;
    private final String value;

    public ClickEvent(Action action, String value) {
        this.action = action;
        this.value = value;
    }

    public Action m_130622_() {
        return action;
    }

    public String m_130623_() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ClickEvent event && action == event.action && Objects.equals(value, event.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action, value);
    }

    @Override
    public String toString() {
        return "ClickEvent{action=" + action + ", value='" + value + "'}";
    }

    /**
     * The game's actions also carry whether a server may send them (OPEN_FILE may not); this
     * stub's actions have no such flag.
     */
    public enum Action {
        OPEN_URL,
        OPEN_FILE,
        RUN_COMMAND,
        SUGGEST_COMMAND,
        CHANGE_PAGE,
        COPY_TO_CLIPBOARD;

        /** The lower-case name used in JSON. */
        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Action getByName(String name) {
            for (Action action : values()) {
                if (action.getName().equals(name)) return action;
            }
            return null;
        }
    }
}
