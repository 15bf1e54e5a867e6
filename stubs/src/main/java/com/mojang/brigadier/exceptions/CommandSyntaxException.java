// Stand-in for Brigadier's CommandSyntaxException (not served by the registries this project reaches).
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) { this(message, null, -1); }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() { return super.getMessage(); }

    public String getInput() { return input; }

    @Override public String getMessage() {
        return input == null ? getRawMessage() : getRawMessage() + " at position " + cursor + ": " + getContext();
    }

    /** The input up to ten characters before the error, then the rest, marked as the game shows it. */
    public String getContext() {
        int start = Math.max(0, cursor - CONTEXT_AMOUNT);
        return (start > 0 ? "..." : "") + input.substring(start) + "<--[HERE]";
    }

    public CommandSyntaxException at(String input, int cursor) { return new CommandSyntaxException(getRawMessage(), input, cursor); }
}
