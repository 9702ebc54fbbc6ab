// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.eventbus.api;

/**
 * Base of every event. An event is cancelable when its class or a superclass carries
 * {@link Cancelable}.
 */
public class Event {
    private boolean canceled;

    /**
     * Found by reflection here, while Forge's bus adds an isCancelable override to annotated
     * classes as they load.
     */
    public boolean isCancelable() {
        for (Class<?> type = getClass(); type != null; type = type.getSuperclass()) {
            if (type.isAnnotationPresent(Cancelable.class)) return true;
        }
        return false;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean cancel) {
        if (!isCancelable()) {
            throw new UnsupportedOperationException(
                    getClass().getName() + " cannot be cancelled");
        }
        canceled = cancel;
    }
}
