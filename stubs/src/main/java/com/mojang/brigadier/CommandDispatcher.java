// Stand-in for Mojang's brigadier: the command tree, which parses, runs and completes a line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final Map<String, ArgumentBuilder<S, ?>> roots = new LinkedHashMap<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.put(command.getName(), command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        ArgumentBuilder<S, ?> node = walk(new StringReader(input), context, source, true);
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.getCommand().run(context);
    }

    /** The words that may follow what was typed: literals by their start, arguments by their suggestions. */
    public List<String> getCompletionSuggestions(String input, S source) {
        StringReader reader = new StringReader(input);
        CommandContext<S> context = new CommandContext<>(source);
        List<String> out = new ArrayList<>();
        try {
            ArgumentBuilder<S, ?> node = walk(reader, context, source, false);
            for (ArgumentBuilder<S, ?> child : node == null ? roots.values() : node.getChildren()) {
                if (!child.canUse(source)) continue;
                SuggestionsBuilder builder = new SuggestionsBuilder(input, reader.getCursor());
                if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                    @SuppressWarnings("unchecked") SuggestionProvider<S> provider = (SuggestionProvider<S>) argument.getSuggestionsProvider();
                    if (provider != null) out.addAll(provider.getSuggestions(context, builder).join().getList());
                } else if (child.getName().startsWith(builder.getRemainingLowerCase())) out.add(child.getName());
            }
        } catch (CommandSyntaxException ignored) {
            // Nothing follows a line that does not parse.
        }
        return out;
    }

    /** Reads node after node; with whole false it stops before the last, unfinished word. */
    private ArgumentBuilder<S, ?> walk(StringReader reader, CommandContext<S> context, S source, boolean whole) throws CommandSyntaxException {
        Collection<ArgumentBuilder<S, ?>> options = roots.values();
        ArgumentBuilder<S, ?> node = null;
        while (reader.canRead() && (whole || reader.getRemaining().indexOf(' ') >= 0)) {
            int start = reader.getCursor();
            ArgumentBuilder<S, ?> next = null;
            CommandSyntaxException error = null;
            for (ArgumentBuilder<S, ?> child : options) {
                if (!child.canUse(source)) continue;
                try {
                    if (child.parse(reader, context) && (!reader.canRead() || reader.peek() == ' ')) { next = child; break; }
                } catch (CommandSyntaxException e) {
                    error = e;
                }
                reader.setCursor(start);
            }
            if (next == null) throw error != null ? error : new CommandSyntaxException(node == null ? "Unknown or incomplete command" : "Incorrect argument for command");
            node = next;
            options = node.getChildren();
            if (reader.canRead()) reader.skip();
        }
        return node;
    }
}
