// Stand-in for Brigadier's CommandDispatcher (not served by the registries this project reaches). Words
// are matched one at a time: a literal child first, else an argument child; children the source may
// not use are invisible. Error texts are those the game prints.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    /**
     * Returns nothing here, whereas Brigadier returns the built node.
     */
    public void register(LiteralArgumentBuilder<S> command) { root.then(command); }

    public int execute(String input, S source) throws CommandSyntaxException {
        ArgumentBuilder<S, ?> node = root;
        Map<String, Object> arguments = new HashMap<>();
        int cursor = 0;
        // Input is split at each space and every argument takes exactly one word. Brigadier reads
        // arguments from a StringReader instead, so there a type may span spaces.
        while (cursor < input.length()) {
            int end = input.indexOf(' ', cursor);
            if (end < 0) end = input.length();
            String word = input.substring(cursor, end);
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (child instanceof LiteralArgumentBuilder<?> lit && lit.getLiteral().equals(word) && child.canUse(source)) {
                    next = child;
                    break;
                }
            }
            for (ArgumentBuilder<S, ?> child : node.getChildren()) {
                if (next != null) break;
                if (child instanceof RequiredArgumentBuilder<?, ?> arg && child.canUse(source)) {
                    try {
                        arguments.put(arg.getName(), arg.getType().parse(word));
                    } catch (CommandSyntaxException e) {
                        throw e.at(input, cursor);
                    }
                    next = child;
                }
            }
            if (next == null) throw new CommandSyntaxException(node == root ? UNKNOWN : "Incorrect argument for command", input, cursor);
            node = next;
            cursor = end + 1;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException(UNKNOWN, input, input.length());
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
