// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** How text looks and reacts: colour, formats, click and hover events, insertion and font. Unset values are null and come from the parent. */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;
    private final String insertion;
    private final ResourceLocation font;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent, String insertion,
                  ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
        this.insertion = insertion;
        this.font = font;
    }

    public Style m_178520_(int rgb) {
        return withColor(TextColor.fromRgb(rgb));
    }

    public Style withColor(TextColor value) {
        return new Style(value, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    public ClickEvent m_131182_() {
        return clickEvent;
    }

    public HoverEvent m_131186_() {
        return hoverEvent;
    }

    public boolean isEmpty() {
        return this.equals(f_131099_);
    }

    /** Sets a colour, sets a format, or clears everything for RESET. */
    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return f_131099_;
        if (format.isColor()) return withColor(TextColor.fromLegacyFormat(format));
        return new Style(color,
                format == ChatFormatting.BOLD ? Boolean.TRUE : bold,
                format == ChatFormatting.ITALIC ? Boolean.TRUE : italic,
                format == ChatFormatting.UNDERLINE ? Boolean.TRUE : underlined,
                format == ChatFormatting.STRIKETHROUGH ? Boolean.TRUE : strikethrough,
                format == ChatFormatting.OBFUSCATED ? Boolean.TRUE : obfuscated,
                clickEvent, hoverEvent, insertion, font);
    }

    /** This style with each unset value taken from parent. */
    public Style applyTo(Style parent) {
        if (this == f_131099_) return parent;
        if (parent == f_131099_) return this;
        return new Style(color != null ? color : parent.color,
                bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated,
                clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent,
                insertion != null ? insertion : parent.insertion,
                font != null ? font : parent.font);
    }

    /** Adds the set values to a component's JSON object. */
    void serialize(JsonObject json) {
        if (color != null) json.addProperty("color", color.serialize());
        if (bold != null) json.addProperty("bold", bold);
        if (italic != null) json.addProperty("italic", italic);
        if (underlined != null) json.addProperty("underlined", underlined);
        if (strikethrough != null) json.addProperty("strikethrough", strikethrough);
        if (obfuscated != null) json.addProperty("obfuscated", obfuscated);
        if (clickEvent != null) {
            JsonObject click = new JsonObject();
            click.addProperty("action", clickEvent.m_130622_().getName());
            click.addProperty("value", clickEvent.m_130623_());
            json.add("clickEvent", click);
        }
        if (hoverEvent != null) json.add("hoverEvent", hoverEvent.serialize());
        if (insertion != null) json.addProperty("insertion", insertion);
        if (font != null) json.addProperty("font", font.toString());
    }

    /** Reads the style values of a component's JSON object. */
    static Style deserialize(JsonObject json) {
        TextColor color = null;
        if (json.has("color")) {
            color = TextColor.parseColor(json.get("color").getAsString());
            // The real style reader leaves the colour unset when it cannot be read; this stub
            // throws a JsonParseException instead, which fails the whole component.
            if (color == null) throw new JsonParseException("Not a color: " + json.get("color").getAsString());
        }
        ClickEvent click = null;
        if (json.has("clickEvent") && json.get("clickEvent").isJsonObject()) {
            JsonObject event = json.getAsJsonObject("clickEvent");
            ClickEvent.Action action = event.has("action") ? ClickEvent.Action.getByName(event.get("action").getAsString()) : null;
            // The real Style also drops a click event whose action is not allowed from a server,
            // such as opening a file; this stub keeps any action it knows.
            if (action != null && event.has("value")) click = new ClickEvent(action, event.get("value").getAsString());
        }
        HoverEvent hover = json.has("hoverEvent") && json.get("hoverEvent").isJsonObject()
                ? HoverEvent.deserialize(json.getAsJsonObject("hoverEvent")) : null;
        return new Style(color, flag(json, "bold"), flag(json, "italic"), flag(json, "underlined"),
                flag(json, "strikethrough"), flag(json, "obfuscated"), click, hover,
                json.has("insertion") ? json.get("insertion").getAsString() : null,
                json.has("font") ? ResourceLocation.parse(json.get("font").getAsString()) : null);
    }

    private static Boolean flag(JsonObject json, String name) {
        return json.has(name) ? json.get(name).getAsBoolean() : null;
    }

    /**
     * The real Style compares the five format flags through their getters, so an unset flag equals
     * false there; in this stub a style with bold set to false and one with bold unset are not
     * equal.
     */
    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof Style style && Objects.equals(color, style.color)
                && Objects.equals(bold, style.bold) && Objects.equals(italic, style.italic)
                && Objects.equals(underlined, style.underlined) && Objects.equals(strikethrough, style.strikethrough)
                && Objects.equals(obfuscated, style.obfuscated) && Objects.equals(clickEvent, style.clickEvent)
                && Objects.equals(hoverEvent, style.hoverEvent) && Objects.equals(insertion, style.insertion)
                && Objects.equals(font, style.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent, insertion, font);
    }

    @Override
    public String toString() {
        JsonObject json = new JsonObject();
        serialize(json);
        return "Style" + json;
    }
}
