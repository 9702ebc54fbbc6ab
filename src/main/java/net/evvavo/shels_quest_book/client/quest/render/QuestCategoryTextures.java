/*
 * Caches image dimensions per texture id. size reads a texture once through ImageIO, asking only
 * for the first image's width and height, and stores the outcome. Failed reads are stored as empty
 * results too, so a bad texture is not retried until clear is called. Size then scales the pixel
 * size into the 9x9 icon cell.
 */
package net.evvavo.shels_quest_book.client.quest.render;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Pixel sizes of icon and skin textures, read once through the resource manager and cached until
 * the next resource reload. A missing or unreadable texture has no size, and callers fall back.
 */
public final class QuestCategoryTextures {
    /**
     * A plain HashMap with no locking; empty results are kept as entries alongside real sizes.
     */
    private static final Map<ResourceLocation, Optional<Size>> SIZES = new HashMap<>();

    private QuestCategoryTextures() {
    }

    public static Optional<Size> size(ResourceManager manager, ResourceLocation texture) {
        // computeIfAbsent stores the Optional itself, so an empty result also counts as cached.
        return SIZES.computeIfAbsent(texture, id -> read(manager, id));
    }

    public static void clear() {
        SIZES.clear();
    }

    private static Optional<Size> read(ResourceManager manager, ResourceLocation texture) {
        // Both streams close on every path, and any IOException or RuntimeException from opening
        // or reading gives empty.
        try (InputStream input = manager.m_215595_(texture);
             ImageInputStream image = ImageIO.createImageInputStream(input)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(image);
            // With no ImageIO reader for the format, there is no size.
            if (!readers.hasNext()) return Optional.empty();
            ImageReader reader = readers.next();
            try {
                // Forward-only, with metadata ignored, since only image 0's size is asked for.
                reader.setInput(image, true, true);
                int width = reader.getWidth(0), height = reader.getHeight(0);
                // A zero or negative dimension is treated like an unreadable file.
                return width > 0 && height > 0 ? Optional.of(new Size(width, height)) : Optional.empty();
            } finally {
                // Released whether reading succeeded or threw.
                reader.dispose();
            }
        } catch (IOException | RuntimeException error) {
            return Optional.empty();
        }
    }

    /**
     * A texture's pixel size, and the size it is drawn at inside the 9x9 category icon cell: the
     * longer side becomes 9 and the other keeps the aspect ratio, at least 1. For example, 32x16
     * draws at 9x5.
     */
    public record Size(int width, int height) {
        public int displayWidth() {
            // Example for 16x32: the width is 16 * 9 / 32 = 4.5, which rounds to 5, and the height
            // is 9. For 100x1 the height is 0.09, which rounds to 0 and is lifted to 1 by max.
            return Math.max(1, Math.round(width * 9F / Math.max(width, height)));
        }

        public int displayHeight() {
            return Math.max(1, Math.round(height * 9F / Math.max(width, height)));
        }
    }
}
