// Stand-in for Forge's LazyOptional: a value made on first use that its owner can invalidate.
package net.minecraftforge.common.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;


public final class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private Supplier<? extends T> supplier;
    private T value;

    private LazyOptional(Supplier<? extends T> supplier) {
        this.supplier = supplier;
    }

    /** An optional whose value the supplier makes the first time it is asked for. */
    public static <T> LazyOptional<T> of(Supplier<? extends T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    /** The optional that never holds anything. */
    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    private T value() {
        if (supplier == null) return null;
        // Resolved without the lock that Forge's LazyOptional takes on its first resolution.
        if (value == null) value = Objects.requireNonNull(supplier.get(), "LazyOptional supplier gave null");
        return value;
    }

    /** Present until invalidated; the empty optional never is. */
    public boolean isPresent() {
        return supplier != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        T held = value();
        if (held != null) consumer.accept(held);
    }

    /** A lazy optional of the mapped value, or empty when this one is. */
    public <U> LazyOptional<U> map(Function<? super T, ? extends U> mapper) {
        return isPresent() ? of(() -> mapper.apply(value())) : empty();
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(value());
    }

    public T orElse(T other) {
        T held = value();
        return held != null ? held : other;
    }

    public <X extends Throwable> T orElseThrow(Supplier<? extends X> error) throws X {
        T held = value();
        if (held == null) throw error.get();
        return held;
    }

    /** The same optional seen as another type; invalidating either invalidates both. */
    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    /** Drops the value for good; every holder now sees an empty optional. */
    public void invalidate() {
        if (this == EMPTY) return;
        // Forge would also run the listeners registered with addListener, but this optional has
        // none to run.
        supplier = null;
        value = null;
    }
}
