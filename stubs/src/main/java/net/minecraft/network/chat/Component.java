// Stand-in for Minecraft's Component: chat text, literal or translated.
package net.minecraft.network.chat;

public interface Component {

    /** The text as plain characters: literal text as it is, a translation as its key and arguments. */
    String getString();

    /** What this component itself says, without the parts appended to it. */
    ComponentContents m_214077_();

    static MutableComponent m_237113_(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent m_237115_(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    /**
     * This is empty literal text here; Minecraft gives a component whose contents are the shared
     * empty contents, not literal text.
     */
    static MutableComponent m_237119_() {
        return m_237113_("");
    }
}
