// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.chat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Function;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/** What hovering styled text shows: a text, an item or an entity. */
public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public Action<?> m_130820_() {
        return action;
    }

    /** The value when this event has the given action, else null. */
    @SuppressWarnings("unchecked")
    public <T> T m_130823_(Action<T> wanted) {
        return action == wanted ? (T) value : null;
    }

    JsonObject serialize() {
        JsonObject json = new JsonObject();
        json.addProperty("action", action.name);
        json.add("contents", serializeValue(action));
        return json;
    }

    @SuppressWarnings("unchecked")
    private <T> JsonElement serializeValue(Action<T> typed) {
        return typed.writer.apply((T) value);
    }

    /** Reads {"action": ..., "contents": ...}; null for an unknown action. */
    static HoverEvent deserialize(JsonObject json) {
        // Unlike the real HoverEvent, which falls back to the legacy "value" key when "contents"
        // is missing, this stub reads only "contents" and gives null without it.
        Action<?> action = Action.byName(json.has("action") ? json.get("action").getAsString() : "");
        if (action == null || !json.has("contents")) return null;
        return create(action, json.get("contents"));
    }

    private static <T> HoverEvent create(Action<T> action, JsonElement contents) {
        T value = action.reader.apply(contents);
        return value == null ? null : new HoverEvent(action, value);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof HoverEvent event && action == event.action && Objects.equals(value, event.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(action.name, value);
    }

    @Override
    public String toString() {
        return "HoverEvent{action=" + action + ", value='" + value + "'}";
    }

    public static final class Action<T> {
        public static final Action<Component> f_130831_ = new Action<>("show_text",
                Component.Serializer::m_130716_, Component.Serializer::m_130691_);
        public static final Action<ItemStackInfo> f_130832_ = new Action<>("show_item",
                ItemStackInfo::serialize, ItemStackInfo::deserialize);
        public static final Action<EntityTooltipInfo> f_130833_ = new Action<>("show_entity",
                EntityTooltipInfo::serialize, EntityTooltipInfo::deserialize);

        private final String name;
        private final Function<T, JsonElement> writer;
        private final Function<JsonElement, T> reader;

        private Action(String name, Function<T, JsonElement> writer, Function<JsonElement, T> reader) {
            this.name = name;
            this.writer = writer;
            this.reader = reader;
        }

        static Action<?> byName(String name) {
            return name.equals(f_130831_.name) ? f_130831_ : name.equals(f_130832_.name) ? f_130832_
                    : name.equals(f_130833_.name) ? f_130833_ : null;
        }

        @Override
        public String toString() {
            return "<action " + name + ">";
        }
    }

    /** An item shown on hover: its id, count and tag; the stack is made when asked for. */
    public static class ItemStackInfo {
        private final ResourceLocation item;
        private final int count;
        private final CompoundTag tag;

        public ItemStackInfo(ResourceLocation item, int count, CompoundTag tag) {
            this.item = item;
            this.count = count;
            this.tag = tag;
        }

        /**
         * The real ItemStackInfo builds its stack once and keeps it for later calls; this stub
         * makes a new ItemStack on every call.
         */
        public ItemStack m_130898_() {
            ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(item), count);
            if (tag != null) stack.m_41751_(tag.m_6426_());
            return stack;
        }

        JsonElement serialize() {
            JsonObject json = new JsonObject();
            json.addProperty("id", item.toString());
            if (count != 1) json.addProperty("count", count);
            if (tag != null) json.addProperty("tag", tag.toString());
            return json;
        }

        static ItemStackInfo deserialize(JsonElement json) {
            if (json.isJsonPrimitive()) return new ItemStackInfo(ResourceLocation.parse(json.getAsString()), 1, null);
            JsonObject object = json.getAsJsonObject();
            ResourceLocation id = ResourceLocation.parse(object.get("id").getAsString());
            int count = object.has("count") ? object.get("count").getAsInt() : 1;
            CompoundTag tag = null;
            if (object.has("tag")) {
                try {
                    tag = TagParser.m_129359_(object.get("tag").getAsString());
                } catch (CommandSyntaxException invalid) {
                    throw new JsonParseException(invalid.getMessage(), invalid);
                }
            }
            return new ItemStackInfo(id, count, tag);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ItemStackInfo info && item.equals(info.item) && count == info.count
                    && Objects.equals(tag, info.tag);
        }

        @Override
        public int hashCode() {
            return Objects.hash(item, count, tag);
        }
    }

    /** An entity shown on hover: its type id, UUID and optional name. */
    public static class EntityTooltipInfo {
        private final ResourceLocation type;
        private final UUID id;
        private final Component name;

        public EntityTooltipInfo(ResourceLocation type, UUID id, Component name) {
            this.type = type;
            this.id = id;
            this.name = name;
        }

        /** The lines shown: the name (when there is one), the type id and the UUID. */
        public List<Component> m_130884_() {
            List<Component> lines = new ArrayList<>();
            if (name != null) lines.add(name);
            // The real EntityTooltipInfo shows the type as a translated line naming the entity
            // type, not its raw id, and keeps the list once built; this stub gives the id as
            // literal text and a new list on each call.
            lines.add(Component.m_237113_(type.toString()));
            lines.add(Component.m_237113_(id.toString()));
            return lines;
        }

        JsonElement serialize() {
            JsonObject json = new JsonObject();
            json.addProperty("type", type.toString());
            json.addProperty("id", id.toString());
            if (name != null) json.add("name", Component.Serializer.m_130716_(name));
            return json;
        }

        static EntityTooltipInfo deserialize(JsonElement json) {
            JsonObject object = json.getAsJsonObject();
            Component name = object.has("name") ? Component.Serializer.m_130691_(object.get("name")) : null;
            return new EntityTooltipInfo(ResourceLocation.parse(object.get("type").getAsString()),
                    UUID.fromString(object.get("id").getAsString()), name);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof EntityTooltipInfo info && type.equals(info.type) && id.equals(info.id)
                    && Objects.equals(name, info.name);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, id, name);
        }
    }
}
