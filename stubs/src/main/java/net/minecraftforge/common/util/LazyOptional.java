// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.common.util;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A value made on first use by its supplier. Once invalidated it is empty for good; a null from the
 * supplier also counts as empty.
 */
public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final Supplier<? extends T> supplier;
    private T value;
    private boolean valid;

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
        this.valid = supplier != null;
    }

    public static <T> LazyOptional<T> of(Supplier<? extends T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    /** The same optional seen under another type; the caller vouches for the type. */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private T value() {
        if (!valid) return null;
        // A null result is not cached, so the supplier is asked again on the next read, while
        // Forge throws on a null from the supplier.
        if (value == null) value = supplier.get();
        return value;
    }

    public boolean isPresent() {
        return value() != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T current = value();
        if (current != null) consumer.accept(current);
    }

    /**
     * Returns a LazyOptional here, while Forge's map returns a java.util.Optional (its lazyMap
     * gives a LazyOptional).
     */
    public <U> LazyOptional<U> map(Function<? super T, ? extends U> mapper) {
        T current = value();
        if (current == null) return empty();
        U mapped = mapper.apply(current);
        return mapped == null ? empty() : of(() -> mapped);
    }

    public T orElse(T other) {
        T current = value();
        return current != null ? current : other;
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> exception) throws X {
        T current = value();
        if (current == null) throw exception.get();
        return current;
    }

    /** Empties this optional for good. */
    public void invalidate() {
        // Runs no invalidation listeners, as this stub has no addListener, unlike Forge's.
        valid = false;
        value = null;
    }
}
