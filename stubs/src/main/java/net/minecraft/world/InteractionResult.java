// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world;

/** The outcome of using a hand: SUCCESS and CONSUME took the action, PASS let others try. */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    /**
     * Minecraft's enum also has CONSUME_PARTIAL and FAIL.
     */
    PASS;

    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME;
    }

    /** SUCCESS on the client side (it swings the arm), CONSUME on the server. */
    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
