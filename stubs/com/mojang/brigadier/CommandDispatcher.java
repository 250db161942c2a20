// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: parses a command line along the node tree,
// runs the matched node's command, and collects completions.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {}

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public ParseResults<S> parse(String command, S source) { return new ParseResults<>(command, source); }

    public int execute(String input, S source) throws CommandSyntaxException { return execute(parse(input, source)); }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        CommandSyntaxException[] error = new CommandSyntaxException[1];
        Match<S> match = match(root, parse.input(), 0, parse.source(), new HashMap<>(), error);
        if (match == null) throw error[0] != null ? error[0] : new CommandSyntaxException("Unknown or incomplete command: " + parse.input());
        return match.node().getCommand().run(new CommandContext<>(parse.source(), parse.input(), match.arguments()));
    }

    // Literal children are tried before arguments; the first full match that has a command wins.
    private Match<S> match(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments,
            CommandSyntaxException[] error) {
        // Once a literal matches and nothing below it completes, this loop goes on to argument
        // siblings; Brigadier does not, as a literal matching the next word is then the only child
        // it parses.
        for (CommandNode<S> child : ordered(node)) {
            if (!child.canUse(source)) continue;
            Map<String, Object> next = new HashMap<>(arguments);
            int end = end(child, input, cursor, next, error);
            if (end < 0) continue;
            if (end == input.length()) {
                if (child.getCommand() != null) return new Match<>(child, next);
                continue;
            }
            Match<S> deeper = match(child, input, end + 1, source, next, error);
            if (deeper != null) return deeper;
        }
        return null;
    }

    // Where the child's text ends (at a space or the end of input), or -1 when it does not match there.
    private int end(CommandNode<S> child, String input, int cursor, Map<String, Object> arguments, CommandSyntaxException[] error) {
        int end;
        if (child.isLiteral()) {
            end = cursor + child.getName().length();
            if (!input.startsWith(child.getName(), cursor)) return -1;
        } else {
            StringReader reader = new StringReader(input);
            reader.setCursor(cursor);
            try {
                arguments.put(child.getName(), child.getType().parse(reader));
            } catch (CommandSyntaxException e) {
                error[0] = e;
                return -1;
            }
            end = reader.getCursor();
            if (end == cursor) return -1;
        }
        return end == input.length() || input.charAt(end) == ' ' ? end : -1;
    }

    private List<CommandNode<S>> ordered(CommandNode<S> node) {
        List<CommandNode<S>> children = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) if (child.isLiteral()) children.add(child);
        for (CommandNode<S> child : node.getChildren()) if (!child.isLiteral()) children.add(child);
        return children;
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        List<Suggestions> all = new ArrayList<>();
        collect(root, parse.input(), 0, parse.source(), new HashMap<>(), all);
        return CompletableFuture.completedFuture(Suggestions.merge(all));
    }

    private void collect(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments, List<Suggestions> all) {
        for (CommandNode<S> child : ordered(node)) {
            if (!child.canUse(source)) continue;
            SuggestionsBuilder builder = new SuggestionsBuilder(input, cursor);
            if (child.isLiteral()) {
                if (child.getName().startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) all.add(builder.suggest(child.getName()).build());
            } else if (child.getCustomSuggestions() != null) {
                try {
                    all.add(child.getCustomSuggestions().getSuggestions(new CommandContext<>(source, input, arguments), builder).join());
                } catch (CommandSyntaxException ignored) {
                    // no suggestions from this argument
                }
            }
            Map<String, Object> next = new HashMap<>(arguments);
            int end = end(child, input, cursor, next, new CommandSyntaxException[1]);
            if (end >= 0 && end < input.length()) collect(child, input, end + 1, source, next, all);
        }
    }
}
