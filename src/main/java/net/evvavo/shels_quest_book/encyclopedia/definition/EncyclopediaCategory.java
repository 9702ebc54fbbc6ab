/*
 * Defines an encyclopedia category as an immutable record with an id, a plain title string, an
 * order and an optional rich title. Every constructor ends in the four-argument one, which
 * validates the id and title and passes any rich title through snapshot. fromJson and
 * fromNetworkJson read a category, and json writes the same title and order keys back. Only the
 * network path accepts a title given as a JSON object.
 */
package net.evvavo.shels_quest_book.encyclopedia.definition;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** 百科分类定义 */
public record EncyclopediaCategory(ResourceLocation id, String title,
                                   int order, Component richTitle) {
        /** JSON 大小上限。 */
        public static final int MAX_JSON = 4096;
        /** 通用百科分类。 */
        public static final ResourceLocation GENERAL = ResourceLocation.parse("shels_quest_book:general");
        /** 生存百科分类。 */
        public static final ResourceLocation SURVIVAL = ResourceLocation.parse("shels_quest_book:survival");
        /** 建筑百科分类。 */
        public static final ResourceLocation BUILDING = ResourceLocation.parse("shels_quest_book:building");
        /** 探索百科分类。 */
        public static final ResourceLocation EXPLORATION = ResourceLocation.parse("shels_quest_book:exploration");
        /** 自然百科分类。 */
        public static final ResourceLocation NATURE = ResourceLocation.parse("shels_quest_book:nature");
        /** 合成百科分类。 */
        public static final ResourceLocation CRAFTING = ResourceLocation.parse("shels_quest_book:crafting");
        /** 红石百科分类。 */
        public static final ResourceLocation REDSTONE = ResourceLocation.parse("shels_quest_book:redstone");
        /** 战斗百科分类。 */
        public static final ResourceLocation COMBAT = ResourceLocation.parse("shels_quest_book:combat");
        /** 世界观百科分类。 */
        public static final ResourceLocation LORE = ResourceLocation.parse("shels_quest_book:lore");
        /** 内置默认的“通用”百科分类。 */
        public static final EncyclopediaCategory DEFAULT =
            new EncyclopediaCategory(GENERAL, "encyclopedia.shels_quest_book.general", Integer.MAX_VALUE);

        public EncyclopediaCategory(ResourceLocation id, String title, int order) {
            this(id, title, order, null);
        }

        /**
         * The id's string form fills the plain title so the title checks pass. A null id throws
         * NullPointerException from toString before validation runs.
         */
        public EncyclopediaCategory(ResourceLocation id, Component title, int order) {
            this(id, id.toString(), order, Objects.requireNonNull(title));
        }

        /** 校验并创建百科分类，富文本标题会被复制一份。 */
        public EncyclopediaCategory(ResourceLocation id, String title, int order, Component richTitle) {
            // Any order is accepted, but a title must be non-blank and at most 512 characters, so
            // a 513-character key throws.
            if (id == null || title == null || title.isBlank() || title.length() > 512) {
                throw new IllegalArgumentException("百科分类 ID 或名称无效");
            }
            if (richTitle != null) richTitle = snapshot(richTitle);
            this.id = id;
            this.title = title;
            this.order = order;
            this.richTitle = richTitle;
        }

        public Component titleComponent() {
            return richTitle == null ? Component.m_237115_(title) : richTitle;
        }

        /**
         * Plain titles become a JSON string and rich ones the m_130716_ result, matching the two
         * title shapes the reader accepts.
         */
        public JsonElement titleJson() {
            return richTitle == null ? new JsonPrimitive(title)
                : Component.Serializer.m_130716_(richTitle);
        }

        public static EncyclopediaCategory fromJson(ResourceLocation id, JsonObject data) {
        return fromJson(id, data, false);
    }

    public static EncyclopediaCategory fromNetworkJson(ResourceLocation id, JsonObject data) {
        return fromJson(id, data, true);
    }

    /**
     * A missing order defaults to 0. A missing title leaves title null and throws
     * NullPointerException. An object title on the non-network path reaches getAsString, and Gson
     * throws.
     */
    private static EncyclopediaCategory fromJson(ResourceLocation id, JsonObject data, boolean rich) {
            JsonElement title = data.get("title");
            int order = data.has("order") ? data.get("order").getAsInt() : 0;
            return rich && title.isJsonObject()
                ? new EncyclopediaCategory(id, Component.Serializer.m_130691_(title), order)
                : new EncyclopediaCategory(id, title.getAsString(), order);
        }

        /**
         * The id is not written, so the caller must supply it again when reading;
         * fromNetworkJson(id, category.json()) restores plain and rich titles alike.
         */
        public JsonObject json() {
            JsonObject data = new JsonObject();
            data.add("title", titleJson());
            data.addProperty("order", order);
            return data;
        }

        /**
         * Feeds the m_130716_ result straight into m_130691_ and rejects a null outcome with
         * NullPointerException.
         */
        private static Component snapshot(Component component) {
            return Objects.requireNonNull(Component.Serializer.m_130691_(Component.Serializer.m_130716_(component)));
        }
    }
