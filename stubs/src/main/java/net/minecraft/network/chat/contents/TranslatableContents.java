// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * A translation key with arguments. The text comes from Language when it is read: the key's
 * value (else the fallback, else the key) with %s and %n$s replaced by the arguments and %% by %.
 */
public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String m_237508_() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        for (FormattedText part : decompose()) {
            Optional<T> result = part.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /**
     * The translated text split into literal runs and arguments. It is read left to right: "%%" is a
     * percent sign, "%s" the next argument, "%<n>$s" argument n (from 1), and a '%' before anything
     * else but a letter is plain text. Another letter, or an argument that is not there, makes the
     * whole text show as it is.
     */
    private List<FormattedText> decompose() {
        // The real TranslatableContents splits the text once per language and reuses the parts
        // until the language changes; this stub splits it again on every visit.
        String format = Language.m_128107_().getOrDefault(key, fallback != null ? fallback : key);
        List<FormattedText> parts = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        int next = 0;
        int at = 0;
        while (at < format.length()) {
            char c = format.charAt(at++);
            if (c != '%') {
                run.append(c);
                continue;
            }
            int digitsEnd = at;
            while (digitsEnd < format.length() && Character.isDigit(format.charAt(digitsEnd))) digitsEnd++;
            boolean numbered = digitsEnd > at && digitsEnd < format.length() && format.charAt(digitsEnd) == '$';
            int kindAt = numbered ? digitsEnd + 1 : at;
            char kind = kindAt < format.length() ? format.charAt(kindAt) : ' ';
            if (kind == '%' && !numbered) {
                run.append('%');
            } else if (kind == 's') {
                int index = numbered ? position(format.substring(at, digitsEnd)) : next++;
                if (index < 0 || index >= args.length) return List.of(FormattedText.m_130775_(format));
                if (run.length() > 0) parts.add(FormattedText.m_130775_(run.toString()));
                run.setLength(0);
                parts.add(argument(args[index]));
            } else if (Character.isLetter(kind)) {
                return List.of(FormattedText.m_130775_(format));
            } else {
                // A '%' at the very end is handled differently in the real class, which treats it
                // as an unsupported format and shows the whole text as it is; here it stays plain
                // text, so "%s is 50%" fills in %s in this stub but not in the real one.
                run.append('%');
                continue;
            }
            at = kindAt + 1;
        }
        if (run.length() > 0) parts.add(FormattedText.m_130775_(run.toString()));
        return parts;
    }

    /** The zero-based index of a one-based argument number; -1 when it is too large to be one. */
    private static int position(String digits) {
        return digits.length() > 9 ? -1 : Integer.parseInt(digits) - 1;
    }

    private static FormattedText argument(Object value) {
        return value instanceof Component component ? component : FormattedText.m_130775_(String.valueOf(value));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TranslatableContents contents && key.equals(contents.key)
                && Objects.equals(fallback, contents.fallback) && Arrays.equals(args, contents.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
