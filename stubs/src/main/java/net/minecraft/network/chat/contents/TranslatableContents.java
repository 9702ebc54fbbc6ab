// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.chat.contents;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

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

    /** The translated text split into literal runs and arguments; a bad format gives the text as it is. */
    private List<FormattedText> decompose() {
        String format = Language.m_128107_().getOrDefault(key, fallback != null ? fallback : key);
        List<FormattedText> parts = new ArrayList<>();
        try {
            Matcher matcher = FORMAT.matcher(format);
            int next = 0;
            int position = 0;
            while (matcher.find(position)) {
                if (matcher.start() > position) parts.add(FormattedText.m_130775_(format.substring(position, matcher.start())));
                String type = matcher.group(2);
                String whole = format.substring(matcher.start(), matcher.end());
                if (type.equals("%") && whole.equals("%%")) {
                    parts.add(FormattedText.m_130775_("%"));
                } else if (type.equals("s")) {
                    String index = matcher.group(1);
                    parts.add(argument(index != null ? Integer.parseInt(index) - 1 : next++));
                } else {
                    throw new IllegalArgumentException("Unsupported format: '" + whole + "'");
                }
                position = matcher.end();
            }
            if (position < format.length()) parts.add(FormattedText.m_130775_(format.substring(position)));
        } catch (IllegalArgumentException invalid) {
            return List.of(FormattedText.m_130775_(format));
        }
        return parts;
    }

    private FormattedText argument(int index) {
        if (index < 0 || index >= args.length) throw new IllegalArgumentException("Missing argument " + index);
        Object value = args[index];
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
