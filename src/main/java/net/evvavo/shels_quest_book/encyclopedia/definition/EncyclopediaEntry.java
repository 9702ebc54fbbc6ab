/*
 * Defines an encyclopedia entry with an id, category, title, order, a starts-unlocked flag and
 * pages, where each page holds text, PNG image or GIF blocks. The entry, page and block
 * constructors check sizes and text before storing, so any built entry has 1 to 64 pages of 1 to
 * 64 blocks. read builds these records from JSON, and json writes the same key layout back. Rich
 * text components are accepted from JSON only on the network path.
 */
package net.evvavo.shels_quest_book.encyclopedia.definition;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** 单个百科条目定义 */
public record EncyclopediaEntry(ResourceLocation id,
                              ResourceLocation category,
                              String title,
                              int order,
                              boolean initiallyUnlocked,
                                List<Page> pages,
                                Component richTitle) {
        /** 条目 JSON 大小上限。 */
        public static final int MAX_JSON = 65536;

        public EncyclopediaEntry(ResourceLocation id, ResourceLocation category, String title, int order,
                                                                            boolean initiallyUnlocked,
                                                                            List<Page> pages) {
                this(id, category, title, order, initiallyUnlocked, pages, null);
        }

        /**
         * The id's string form fills the plain title to satisfy requireText; a null id throws
         * NullPointerException from toString first.
         */
        public EncyclopediaEntry(
                        ResourceLocation id, ResourceLocation category, Component title,
                        int order, boolean initiallyUnlocked, List<Page> pages) {
                this(id, category, id.toString(), order, initiallyUnlocked, pages,
                        Objects.requireNonNull(title));
        }

        /** 校验并创建百科条目，页面列表与富文本标题会被复制一份。 */
        public EncyclopediaEntry(ResourceLocation id, ResourceLocation category, String title, int order,
                                                                            boolean initiallyUnlocked,
                                                                            List<Page> pages, Component richTitle) {
                // A null id or category throws NullPointerException, and a bad title throws
                // IllegalArgumentException. List.copyOf then throws on a null list or null page
                // and yields an unmodifiable list that later changes to the caller's list do not
                // affect. The size check runs on that list, so zero or 65 pages throw.
                Objects.requireNonNull(id);
                Objects.requireNonNull(category);
                requireText(title);
                pages = List.copyOf(pages);
                if (richTitle != null) richTitle = snapshot(richTitle);
                if (pages.isEmpty() || pages.size() > 64) {
                        throw new IllegalArgumentException("百科需要 1～64 页");
                }
                this.id = id;
                this.category = category;
                this.title = title;
                this.order = order;
                this.initiallyUnlocked = initiallyUnlocked;
                this.pages = pages;
                this.richTitle = richTitle;
        }

        public Component titleComponent() {
                return richTitle == null ? Component.m_237115_(title) : richTitle;
        }

        public JsonElement titleJson() {
                return richTitle == null ? new JsonPrimitive(title)
                        : Component.Serializer.m_130716_(richTitle);
        }

        /** 百科页的不可变定义。 */
        public record Page(List<Block> blocks) {
                /**
                 * List.copyOf rejects null blocks, and the resulting list must then hold between 1
                 * and 64 blocks.
                 */
                public Page(List<Block> blocks) {
                        blocks = List.copyOf(blocks);
                        if (blocks.isEmpty() || blocks.size() > 64) {
                                throw new IllegalArgumentException("百科每页需要 1～64 个内容块");
                        }
                        this.blocks = blocks;
                }
        }

        /** 百科内容块类型。 */
        public enum Kind { TEXT, IMAGE, GIF }

        /** 单个百科内容块。 */
        public record Block(Kind type, String value, Component richText) {
                public Block(Kind type, String value) {
                        this(type, value, null);
                }

                /**
                 * A value is required only when there is no rich text. Media blocks may not carry
                 * rich text, and their value must parse as a resource location whose path starts
                 * with textures/, contains no .. and ends in .png for IMAGE or .gif for GIF. For
                 * example, shels_quest_book:textures/gui/map.png passes as IMAGE but throws as
                 * GIF. For a rich text block, the component goes through snapshot and value is
                 * forced to the empty string, so only richText carries its content.
                 */
                public Block {
                        Objects.requireNonNull(type);
                        if (richText == null) requireText(value);
                        if (type != Kind.TEXT) {
                                if (richText != null) throw new IllegalArgumentException("百科媒体需要资源路径");
                                ResourceLocation resource = ResourceLocation.parse(value);
                                String path = resource.m_135815_();
                                boolean validExtension = type == Kind.IMAGE ? path.endsWith(".png") : path.endsWith(".gif");
                                if (!path.startsWith("textures/") || path.contains("..") || !validExtension) {
                                        throw new IllegalArgumentException("百科图片需要 textures/ 下的 PNG，动画需要 GIF");
                                }
                        }
                        if (richText != null) {
                                richText = snapshot(richText);
                                value = "";
                        }
                }

                public static Block text(String key) { return new Block(Kind.TEXT, key); }
                /**
                 * The empty value is allowed because the constructor skips requireText when rich
                 * text is present; a null component throws.
                 */
                public static Block text(Component text) { return new Block(Kind.TEXT, "", Objects.requireNonNull(text)); }
                public static Block component(Component text) { return text(text); }

                /**
                 * Media blocks throw IllegalStateException. Rich text is returned as is; otherwise
                 * the value key goes through m_237115_.
                 */
                public Component textComponent() {
                        if (type != Kind.TEXT) throw new IllegalStateException("该百科内容块不是文本");
                        return richText == null ? Component.m_237115_(value) : richText;
                }

                public static Block image(String path) { return new Block(Kind.IMAGE, path); }
                public static Block gif(String path) { return new Block(Kind.GIF, path); }
        }

        private static Component snapshot(Component component) {
                return Objects.requireNonNull(Component.Serializer.m_130691_(Component.Serializer.m_130716_(component)));
        }

        /**
         * This rule is shared by titles and block values: non-null, not blank and at most 4096
         * characters.
         */
        private static void requireText(String text) {
                if (text == null || text.isBlank() || text.length() > 4096) {
                        throw new IllegalArgumentException("百科文本键或资源路径无效");
                }
        }

        public static EncyclopediaEntry fromJson(ResourceLocation id, JsonObject data) {
                return read(id, data, false);
        }

        public static EncyclopediaEntry fromNetworkJson(ResourceLocation id, JsonObject data) {
                return read(id, data, true);
        }

        private static EncyclopediaEntry read(ResourceLocation id, JsonObject data, boolean rich) {
                // The limit applies to the character length of the compact JSON text, so a
                // 65537-character object throws before any page is parsed.
                if (data.toString().length() > MAX_JSON) throw new IllegalArgumentException("百科条目过大");
                List<Page> pages = new ArrayList<>();
                // A missing pages or blocks array yields null, and the loop throws
                // NullPointerException. Each page is validated as soon as its blocks are
                // collected.
                for (JsonElement pageElement : data.getAsJsonArray("pages")) {
                        List<Block> blocks = new ArrayList<>();
                        for (JsonElement blockElement : pageElement.getAsJsonObject().getAsJsonArray("blocks")) {
                                JsonObject block = blockElement.getAsJsonObject();
                                // The type name is upper-cased with the root locale, so "image"
                                // maps to IMAGE, and an unknown name throws
                                // IllegalArgumentException from valueOf.
                                Kind kind = Kind.valueOf(block.get("type").getAsString().toUpperCase(Locale.ROOT));
                                // TEXT blocks read the text key and media blocks read resource.
                                // Only network reads turn an object-valued text into a rich block.
                                JsonElement content = block.get(kind == Kind.TEXT ? "text" : "resource");
                                blocks.add(rich && kind == Kind.TEXT && content.isJsonObject()
                                    ? Block.text(Component.Serializer.m_130691_(content))
                                    : new Block(kind, content.getAsString()));
                        }
                        pages.add(new Page(blocks));
                }
                // When a key is absent, category defaults to GENERAL, order to 0 and
                // initially_unlocked to false.
                ResourceLocation category = data.has("category")
                    ? ResourceLocation.parse(data.get("category").getAsString())
                    : EncyclopediaCategory.GENERAL;
                JsonElement title = data.get("title");
                int order = data.has("order") ? data.get("order").getAsInt() : 0;
                boolean initial = data.has("initially_unlocked") && data.get("initially_unlocked").getAsBoolean();
                return rich && title.isJsonObject()
                    ? new EncyclopediaEntry(id, category, Component.Serializer.m_130691_(title), order,
                        initial, pages)
                    : new EncyclopediaEntry(id, category, title.getAsString(), order,
                        initial, pages);
        }

        /**
         * Writes the keys read expects, without the id. Type names are lower-cased so that read's
         * upper-casing maps them back.
         */
        public JsonObject json() {
                JsonObject root = new JsonObject();
                root.addProperty("category", category.toString());
                root.add("title", titleJson());
                root.addProperty("order", order);
                root.addProperty("initially_unlocked", initiallyUnlocked);
                JsonArray pageArray = new JsonArray();
                for (Page page : pages) {
                        JsonObject pageObject = new JsonObject();
                        JsonArray blocks = new JsonArray();
                        for (Block block : page.blocks()) {
                                JsonObject blockObject = new JsonObject();
                                blockObject.addProperty("type", block.type().name().toLowerCase(Locale.ROOT));
                                // Rich blocks always write under text; this holds because the
                                // constructor allows rich text only on TEXT blocks.
                                if (block.richText() != null) {
                                        blockObject.add("text", Component.Serializer.m_130716_(block.richText()));
                                } else {
                                        blockObject.addProperty(block.type() == Kind.TEXT ? "text" : "resource", block.value());
                                }
                                blocks.add(blockObject);
                        }
                        pageObject.add("blocks", blocks);
                        pageArray.add(pageObject);
                }
                root.add("pages", pageArray);
                return root;
        }
}
