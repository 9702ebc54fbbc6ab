// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A command error: its message and, when known, the typed line and the place in it where it arose. */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    private CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The same error, placed at a character of the typed line. */
    public CommandSyntaxException at(String input, int cursor) {
        return new CommandSyntaxException(message, input, cursor);
    }

    /** The message and, when the line is known, the column where the error arose and the line up to it. */
    @Override
    public String getMessage() {
        String text = message.getString();
        if (input == null) return text;
        // Brigadier shows a 0-based position and only the ten prior characters; here, a 1-based
        // column and the whole prefix.
        return text + " at column " + (cursor + 1) + ", after: " + input.substring(0, cursor);
    }
}
