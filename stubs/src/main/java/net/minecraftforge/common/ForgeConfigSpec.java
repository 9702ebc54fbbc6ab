// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * A config spec: values defined by a Builder under dotted paths (push/pop make sections). The host
 * binds the spec to a file with {@link #load(Path)}; the file is a simple TOML-like text with
 * "[section]" headers and "key = value" lines. save() writes every value back to that file.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;
    private boolean loaded;

    private ForgeConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /** True once the host has loaded the spec from its file. */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Host side: binds the spec to file, reads the values it holds (a missing file, line or
     * invalid value leaves the default), then writes the whole file back.
     */
    public void load(Path file) {
        this.file = file;
        values.forEach(value -> value.reset());
        if (Files.isRegularFile(file)) {
            Map<String, ConfigValue<?>> byPath = new HashMap<>();
            values.forEach(value -> byPath.put(value.path, value));
            try {
                String section = "";
                for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                    String line = raw.strip();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    if (line.startsWith("[") && line.endsWith("]")) {
                        section = line.substring(1, line.length() - 1).strip();
                        continue;
                    }
                    // Only plain key = value lines under single headers are read; dotted keys,
                    // inline tables, arrays and multi-line strings, which TOML and Forge's reader
                    // handle, are not.
                    int equals = line.indexOf('=');
                    if (equals < 0) continue;
                    String key = line.substring(0, equals).strip();
                    ConfigValue<?> value = byPath.get(section.isEmpty() ? key : section + "." + key);
                    if (value != null) value.read(line.substring(equals + 1).strip());
                }
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        }
        loaded = true;
        save();
    }

    /** Writes every value to the file given to load; before that there is no file to write. */
    public void save() {
        if (file == null) return;
        Map<String, List<ConfigValue<?>>> sections = new LinkedHashMap<>();
        sections.put("", new ArrayList<>());
        for (ConfigValue<?> value : values) {
            int dot = value.path.lastIndexOf('.');
            sections.computeIfAbsent(dot < 0 ? "" : value.path.substring(0, dot), ignored -> new ArrayList<>()).add(value);
        }
        StringBuilder out = new StringBuilder();
        sections.forEach((section, entries) -> {
            if (entries.isEmpty()) return;
            String indent = "";
            if (!section.isEmpty()) {
                if (out.length() > 0) out.append('\n');
                out.append('[').append(section).append("]\n");
                indent = "\t";
            }
            for (ConfigValue<?> value : entries) {
                for (String comment : value.comment) out.append(indent).append('#').append(comment).append('\n');
                String hint = value.hint();
                if (hint != null) out.append(indent).append('#').append(hint).append('\n');
                out.append(indent).append(value.path.substring(value.path.lastIndexOf('.') + 1))
                        .append(" = ").append(value.write()).append('\n');
            }
        });
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, out.toString(), StandardCharsets.UTF_8);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private static String unquote(String text) {
        if (text.length() < 2 || !text.startsWith("\"") || !text.endsWith("\"")) return null;
        StringBuilder out = new StringBuilder();
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < text.length() - 1) c = text.charAt(++i);
            out.append(c);
        }
        return out.toString();
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String[] comment = new String[0];

        public Builder comment(String... lines) {
            comment = lines.clone();
            return this;
        }

        public Builder push(String name) {
            path.addAll(Arrays.asList(name.split("\\.")));
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) throw new IllegalStateException("pop() without a matching push()");
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(defaultValue), name);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(defaultValue), name);
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(defaultValue, min, max), name);
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(defaultValue, min, max), name);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(defaultValue), name);
        }

        private <C extends ConfigValue<?>> C add(C added, String name) {
            ConfigValue<?> value = added;
            List<String> full = new ArrayList<>(path);
            full.add(name);
            value.path = String.join(".", full);
            for (ConfigValue<?> other : values) {
                if (other.path.equals(value.path)) throw new IllegalArgumentException("Config value defined twice: " + value.path);
            }
            value.comment = comment;
            comment = new String[0];
            values.add(value);
            return added;
        }

        public ForgeConfigSpec build() {
            if (!path.isEmpty()) throw new IllegalStateException("push() without pop(): " + String.join(".", path));
            return new ForgeConfigSpec(values);
        }
    }

    /** One value; a plain one holds a string (or another value written with toString). */
    public static class ConfigValue<T> {
        private final T defaultValue;
        private T value;
        private String path;
        private String[] comment;

        ConfigValue(T defaultValue) {
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T get() {
            return value;
        }

        public void set(T value) {
            this.value = value;
        }

        public T getDefault() {
            return defaultValue;
        }

        void reset() {
            value = defaultValue;
        }

        /** Reads text from the file; text that does not parse or fit leaves the value as it is. */
        void read(String text) {
            T parsed = parse(text);
            if (parsed != null) value = parsed;
        }

        @SuppressWarnings("unchecked")
        T parse(String text) {
            if (defaultValue instanceof String) return (T) unquote(text);
            // Any other type is written with toString but never read back, where Forge's reader
            // also loads lists and other TOML values.
            return null;
        }

        String write() {
            return value instanceof String text ? quote(text) : String.valueOf(value);
        }

        String hint() {
            return null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(boolean defaultValue) {
            super(defaultValue);
        }

        @Override
        Boolean parse(String text) {
            return text.equals("true") ? Boolean.TRUE : text.equals("false") ? Boolean.FALSE : null;
        }
    }

    /** A number that must lie within min and max, both included. */
    static class RangedValue<N extends Comparable<N>> extends ConfigValue<N> {
        private final N min;
        private final N max;
        private final Function<String, N> reader;

        RangedValue(N defaultValue, N min, N max, Function<String, N> reader) {
            super(defaultValue);
            this.min = min;
            this.max = max;
            this.reader = reader;
        }

        @Override
        N parse(String text) {
            try {
                N number = reader.apply(text);
                return number.compareTo(min) >= 0 && number.compareTo(max) <= 0 ? number : null;
            } catch (NumberFormatException error) {
                return null;
            }
        }

        @Override
        String hint() {
            // Always both bounds; Forge writes "Range: > min" for an int whose max is
            // Integer.MAX_VALUE and "Range: < max" when min is Integer.MIN_VALUE.
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class IntValue extends RangedValue<Integer> {
        IntValue(int defaultValue, int min, int max) {
            super(defaultValue, min, max, Integer::valueOf);
        }
    }

    public static class DoubleValue extends RangedValue<Double> {
        DoubleValue(double defaultValue, double min, double max) {
            super(defaultValue, min, max, Double::valueOf);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(T defaultValue) {
            super(defaultValue);
        }

        @Override
        T parse(String text) {
            String name = unquote(text);
            if (name == null) name = text;
            for (T constant : getDefault().getDeclaringClass().getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name)) return constant;
            }
            return null;
        }

        @Override
        String write() {
            return quote(get().name());
        }

        @Override
        String hint() {
            // Forge's hint begins "Allowed Values: " instead.
            return "One of: " + Arrays.stream(getDefault().getDeclaringClass().getEnumConstants())
                    .map(Enum::name).reduce((a, b) -> a + ", " + b).orElse("");
        }
    }
}
