// Stand-in for Brigadier's CommandDispatcher, not the real thing: it walks the typed words through literal nodes.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) {
        LiteralArgumentBuilder<S> node = root;
        for (String word : input.trim().split("\\s+")) {
            node = node.getChild(word);
            if (node == null || !node.getRequirement().test(source)) {
                // Brigadier throws CommandSyntaxException here; this stub throws
                // IllegalArgumentException instead.
                throw new IllegalArgumentException("Unknown or incomplete command");
            }
        }
        if (node.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command");
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
