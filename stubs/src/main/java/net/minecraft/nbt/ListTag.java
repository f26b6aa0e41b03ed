// Stand-in for Minecraft's ListTag: a list of tags, all of one type.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends AbstractList<Tag> implements Tag {
    static final byte ID = 9;

    private final List<Tag> tags = new ArrayList<>();

    @Override
    public Tag get(int index) {
        return tags.get(index);
    }

    @Override
    public int size() {
        return tags.size();
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (tag == null) throw new NullPointerException("null tag in a list");
        // With one element this stub lets a tag of any type replace it; Minecraft's ListTag checks
        // the type on every set and throws on a mismatch.
        if (tags.size() > 1) checkType(tag);
        return tags.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        checkType(tag);
        tags.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return tags.remove(index);
    }

    /** The type id of the elements, 0 while the list is empty. */
    public int elementType() {
        return tags.isEmpty() ? 0 : tags.get(0).m_7060_();
    }

    private void checkType(Tag tag) {
        if (tag == null) throw new NullPointerException("null tag in a list");
        int type = elementType();
        if (type != 0 && type != tag.m_7060_()) {
            throw new UnsupportedOperationException(
                    "Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
    }

    @Override
    public byte m_7060_() {
        return ID;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        tags.forEach(tag -> copy.tags.add(tag.m_6426_()));
        return copy;
    }
}
