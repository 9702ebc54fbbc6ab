// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags that all have one type, set by the first element added. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> values = new ArrayList<>();
    private byte elementType = TAG_END;

    /** The type id of the elements, or TAG_END while empty. */
    public byte getElementType() {
        return elementType;
    }

    @Override
    public Tag get(int index) {
        return values.get(index);
    }

    /** The string at index, or "" when it is out of range or not a string. */
    public String m_128778_(int index) {
        if (index < 0 || index >= values.size()) return "";
        Tag tag = values.get(index);
        return tag.getId() == TAG_STRING ? tag.getAsString() : tag.toString();
    }

    @Override
    public int size() {
        return values.size();
    }

    /**
     * Only add is overridden, so set and remove fall back to AbstractList and throw
     * UnsupportedOperationException, while the game's list supports both and resets its type once
     * removal empties it.
     */
    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) throw new UnsupportedOperationException("A list of type " + elementType + " takes no tag of type " + tag.getId());
        values.add(index, tag);
    }

    private boolean accepts(Tag tag) {
        if (tag == null || tag.getId() == TAG_END) return false;
        if (values.isEmpty()) {
            elementType = tag.getId();
            return true;
        }
        return elementType == tag.getId();
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : values) copy.add(tag.m_6426_());
        return copy;
    }

    @Override
    public void write(DataOutput output) throws IOException {
        output.writeByte(values.isEmpty() ? TAG_END : elementType);
        output.writeInt(values.size());
        for (Tag tag : values) tag.write(output);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) text.append(',');
            text.append(values.get(i));
        }
        return text.append(']').toString();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ListTag list && values.equals(list.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
