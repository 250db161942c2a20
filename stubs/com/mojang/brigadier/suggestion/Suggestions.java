// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions.
package com.mojang.brigadier.suggestion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public class Suggestions {
    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) { this.suggestions = List.copyOf(suggestions); }

    public List<Suggestion> getList() { return suggestions; }

    public boolean isEmpty() { return suggestions.isEmpty(); }

    /**
     * Keeps first-seen order without a text range, unlike Brigadier, whose merge sorts suggestions
     * ignoring case.
     */
    public static Suggestions merge(Collection<Suggestions> all) {
        LinkedHashSet<Suggestion> merged = new LinkedHashSet<>();
        for (Suggestions s : all) merged.addAll(s.suggestions);
        return new Suggestions(new ArrayList<>(merged));
    }
}
