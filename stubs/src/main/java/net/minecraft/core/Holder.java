// Stand-in for Minecraft's Holder: a reference to a registry value.
package net.minecraft.core;

@FunctionalInterface
public interface Holder<T> {
    T m_203334_();

    /** A holder of a value that is not looked up in any registry. */
    static <T> Holder<T> m_205709_(T value) {
        return () -> value;
    }
}
