// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * Draws nothing. Every string it is asked to draw is recorded (text, position on the screen after
 * the current pose) in a list shared by all graphics that draw into the same buffer
 * source, so a copy made with {@code new GuiGraphics(mc, graphics.m_280091_())} records into the
 * same list as the original. Text lying wholly outside the current scissor rectangle is not
 * recorded, as it would not be seen. The host reads the list with {@link #drawnText()}.
 */
public class GuiGraphics {

    /** One string drawn at screen position x, y (its top-left corner). */
    public record DrawnText(String text, int x, int y) {
    }

    private static final Map<MultiBufferSource, List<DrawnText>> RECORDS = new WeakHashMap<>();

    private final MultiBufferSource bufferSource;
    private final PoseStack pose = new PoseStack();
    private final List<DrawnText> drawn;
    private final Deque<int[]> scissors = new ArrayDeque<>();

    public GuiGraphics(Minecraft minecraft, MultiBufferSource bufferSource) {
        this.bufferSource = bufferSource;
        this.drawn = RECORDS.computeIfAbsent(bufferSource, key -> new ArrayList<>());
    }

    /** The strings drawn so far into this graphics' buffer source, in drawing order. */
    public List<DrawnText> drawnText() {
        return List.copyOf(drawn);
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource m_280091_() {
        return bufferSource;
    }

    /** Flushes pending drawing: nothing is pending here. */
    public void m_280262_() {
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        record(text, x, y, font.m_92895_(text), font.f_92710_);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_280430_(Font font, Component text, int x, int y, int color) {
        return m_280614_(font, text, x, y, color, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        String plain = text.getString();
        int width = font.m_92852_(text);
        record(plain, x, y, width, font.f_92710_);
        return x + width + (shadow ? 1 : 0);
    }

    public int m_280648_(Font font, FormattedCharSequence text, int x, int y, int color) {
        return m_280649_(font, text, x, y, color, true);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        if (text == null) return 0;
        String plain = Font.plain(text);
        int width = font.m_92724_(text);
        record(plain, x, y, width, font.f_92710_);
        return x + width + (shadow ? 1 : 0);
    }

    /** Draws the text split to lines of the given width, one line height apart. */
    public void m_280554_(Font font, FormattedText text, int x, int y, int width, int color) {
        for (FormattedCharSequence line : font.m_92923_(text, width)) {
            m_280649_(font, line, x, y, color, false);
            y += font.f_92710_;
        }
    }

    public void m_280509_(int left, int top, int right, int bottom, int color) {
    }

    public void m_280024_(int left, int top, int right, int bottom, int fromColor, int toColor) {
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                          int textureWidth, int textureHeight) {
    }

    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** Starts clipping to the rectangle, given in screen coordinates, inside any enclosing clip. */
    public void m_280588_(int left, int top, int right, int bottom) {
        int[] next = {left, top, right, bottom};
        int[] outer = scissors.peek();
        if (outer != null) {
            next = new int[] {Math.max(left, outer[0]), Math.max(top, outer[1]),
                    Math.min(right, outer[2]), Math.min(bottom, outer[3])};
        }
        scissors.push(next);
    }

    /** Ends the innermost clip. */
    public void m_280618_() {
        // Does nothing on an empty stack, where Minecraft throws an IllegalStateException for the
        // underflow.
        scissors.poll();
    }

    private void record(String text, int x, int y, int width, int height) {
        Vector3f from = new Vector3f(x, y, 0).mulPosition(pose.m_85850_().m_252922_());
        Vector3f to = new Vector3f(x + width, y + height, 0).mulPosition(pose.m_85850_().m_252922_());
        int left = (int) Math.floor(Math.min(from.x(), to.x()));
        int top = (int) Math.floor(Math.min(from.y(), to.y()));
        int right = (int) Math.ceil(Math.max(from.x(), to.x()));
        int bottom = (int) Math.ceil(Math.max(from.y(), to.y()));
        int[] clip = scissors.peek();
        if (clip != null && (right <= clip[0] || left >= clip[2] || bottom <= clip[1] || top >= clip[3])) return;
        drawn.add(new DrawnText(text, left, top));
    }
}
