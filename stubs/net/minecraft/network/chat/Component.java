// Stand-in for Minecraft's net.minecraft.network.chat.Component: only the members better_claim calls.
package net.minecraft.network.chat;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** A text tree: contents, style and siblings; translations come from the language. */
public interface Component {
    ComponentContents getContents();
    Style getStyle();
    List<Component> getSiblings();

    static MutableComponent literal(String text) { return MutableComponent.create(new LiteralContents(text)); }
    static MutableComponent empty() { return literal(""); }
    static MutableComponent translatable(String key, Object... args) { return translatableWithFallback(key, null, args); }
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }

    /** Plain text of this node followed by its siblings. */
    default String getString() {
        var text = new StringBuilder(switch (getContents()) {
            case LiteralContents literal -> literal.text();
            case TranslatableContents translation -> format(translation);
            default -> "";
        });
        for (Component sibling : getSiblings()) text.append(sibling.getString());
        return text.toString();
    }

    default MutableComponent copy() {
        var copy = MutableComponent.create(getContents()).setStyle(getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    /** The returned sequence's toString() is the plain text. */
    default FormattedCharSequence getVisualOrderText() {
        String text = getString();
        return new FormattedCharSequence() { @Override public String toString() { return text; } };
    }

    private static String format(TranslatableContents translation) {
        String pattern = Language.getInstance().getOrDefault(translation.getKey(),
                translation.getFallback() != null ? translation.getFallback() : translation.getKey());
        Object[] args = translation.getArgs();
        Matcher m = Pattern.compile("%(?:(\\d+)\\$)?([s%])").matcher(pattern);
        var out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            String value;
            if (m.group(2).equals("%")) value = "%";
            else {
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                // In this stub, a null argument or an index past the arguments leaves its
                // placeholder (such as %2$s) in the text. Minecraft instead prints "null" for a
                // null argument, and for an index past the arguments it shows the whole translated
                // pattern without substitution.
                Object arg = index >= 0 && index < args.length ? args[index] : null;
                value = arg instanceof Component c ? c.getString() : arg == null ? m.group() : String.valueOf(arg);
            }
            m.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        return m.appendTail(out).toString();
    }
}
