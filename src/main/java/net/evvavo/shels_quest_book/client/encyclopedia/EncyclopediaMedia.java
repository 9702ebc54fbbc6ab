/*
 * Loads PNG or GIF images from resources on a background executor, decodes every frame into
 * full-canvas pixel arrays, and shows the frame matching the current time through one dynamic
 * texture per image. Instances are created only by get, which caches them in access order; once a
 * decode lands on the client thread the result is stored, its pixel count is added to the shared
 * decodedPixels total and its size is recorded in SIZES, and trim then evicts old entries. clear
 * bumps the generation counter so that loads still in flight discard their results instead of
 * repopulating the emptied caches.
 */
package net.evvavo.shels_quest_book.client.encyclopedia;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.client.render.GuiMaterial;

import org.w3c.dom.Node;

public class EncyclopediaMedia {
    public static final int BLOCK_GAP = 8;
    private static final int MAX_FRAME_HEIGHT = 160;
    private static final int FRAME_INSET = 4;
    /**
     * Limits checked in decode: at most 8 MiB of input, at most 4,194,304 pixels summed over all
     * frames (for example 512×512×16 fits exactly), and at most 256 frames.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024, MAX_PIXELS = 4_194_304, MAX_FRAMES = 256;
    private static final long CACHE_PIXELS = 16_777_216L;
    /**
     * The third constructor argument turns on access order, so iteration starts at the least
     * recently used entry and trim evicts the oldest media first.
     */
    private static final Map<ResourceLocation, EncyclopediaMedia> CACHE = new LinkedHashMap<>(16, 0.75F, true);
    private static final Map<ResourceLocation, Size> SIZES = new LinkedHashMap<>();
    /**
     * generation is compared against the value captured by each load; decodedPixels is the sum of
     * FrameSet.pixels() over stored frames and drives eviction.
     */
    private static long generation, decodedPixels;

    private FrameSet frames;
    private DynamicTexture texture;
    private ResourceLocation textureId;
    private GuiMaterial material;
    private int currentFrame = -1;
    private boolean failed, disposed;

    private EncyclopediaMedia(ResourceLocation resource) {
        long epoch = generation;
        Minecraft minecraft = Minecraft.m_91087_();
        ResourceManager manager = minecraft.m_91098_();
        CompletableFuture.supplyAsync(() -> {
            try (InputStream input = manager.m_215595_(resource)) {
                // Reading one byte past the limit is how an oversized resource is told apart from
                // one exactly MAX_BYTES long.
                var bytes = input.readNBytes(MAX_BYTES + 1);
                if (bytes.length > MAX_BYTES) throw new IOException("媒体资源超过 8 MiB");
                return decode(bytes);
            } catch (IOException | RuntimeException error) {
                ShelsQuestBook.LOGGER.warn("百科媒体 {} 无法读取：{}", resource, error.toString());
                return null;
            }
        }, Util.m_183991_()).thenAccept(result -> minecraft.execute(() -> {
            // Skips results for media evicted or cleared while loading, so the texture is not
            // created and decodedPixels is not raised for an entry the cache no longer holds.
            if (disposed || epoch != generation) return;
            if (result == null) failed = true;
            else {
                frames = result;
                decodedPixels += result.pixels();
                SIZES.put(resource, new Size(result.width(), result.height()));
                texture = new DynamicTexture(new NativeImage(result.width(), result.height(), false));
                textureId = minecraft.m_91097_().m_118490_("sqb_encyclopedia", texture);
                material = new GuiMaterial(textureId, result.width(), result.height());
                // Trims with this instance kept, so a large new image cannot evict itself.
                trim(this);
            }
        }));
    }

    public static EncyclopediaMedia get(String resource) {
        var id = ResourceLocation.parse(resource);
        // computeIfAbsent refreshes an existing entry's access order; the constructor only starts
        // the load and does not touch CACHE synchronously.
        var media = CACHE.computeIfAbsent(id, EncyclopediaMedia::new);
        trim(media);
        return media;
    }

    /**
     * Removes entries from the least recently used end while there are more than 32 entries or the
     * decoded pixel total exceeds CACHE_PIXELS, stopping as soon as both limits hold; the retained
     * instance is skipped even if it alone is over budget.
     */
    private static void trim(EncyclopediaMedia retained) {
        for (Iterator<Map.Entry<ResourceLocation, EncyclopediaMedia>> it = CACHE.entrySet().iterator();
                (CACHE.size() > 32 || decodedPixels > CACHE_PIXELS) && it.hasNext(); ) {
            var media = it.next().getValue();
            if (media == retained) continue;
            it.remove();
            media.dispose();
        }
    }

    /**
     * Before decoding finishes, width and height report 240×120, the same placeholder size that
     * size() returns.
     */
    public int width() {
        return frames == null ? 240 : frames.width();
    }
    public int height() {
        return frames == null ? 120 : frames.height();
    }
    public boolean failed() {
        return failed;
    }
    public boolean ready() {
        return texture != null;
    }

    /**
     * Draws nothing until both the texture and frames exist; once they do, the texture is
     * rewritten only when the time selects a different frame.
     */
    public void render(GuiGraphics g, int x, int y, int width, int height, long time) {
        if (texture == null || frames == null) return;
        int frame = frames.frame(time);
        if (frame != currentFrame) {
            var pixels = texture.m_117991_();
            var source = frames.frames().get(frame);
            // Copies the frame into the texture's image pixel by pixel, row-major, reading
            // source[y * width + x].
            for (int yy = 0; yy < frames.height(); yy++) for (int xx = 0; xx < frames.width(); xx++)
                pixels.m_84988_(xx, yy, source[yy * frames.width() + xx]);
            texture.m_117985_();
            currentFrame = frame;
        }
        EncyclopediaPaper.imageFrame(g, x, y, width, height, FRAME_INSET);
        material.draw(g, x, y, width, height);
    }

    private void dispose() {
        disposed = true;
        // Subtracts this media's pixels so the shared total stays equal to what is still held in
        // the cache.
        if (frames != null) { decodedPixels -= frames.pixels(); frames = null; }
        if (textureId != null)
            Minecraft.m_91087_().m_91097_().m_118513_(textureId);
        texture = null; textureId = null; material = null;
    }

    public static void clear() {
        // Incrementing generation makes every pending load see a stale epoch and drop its result.
        generation++;
        CACHE.values().forEach(EncyclopediaMedia::dispose);
        CACHE.clear();
        SIZES.clear();
        decodedPixels = 0;
    }

    public record Size(int width, int height) {
        /**
         * Fits the image inside an area of the given width and the fixed maximum frame height,
         * minus the inset on both sides.
         */
        public Size fitInFrame(int areaWidth) {
            return fitWithin(areaWidth - FRAME_INSET * 2, MAX_FRAME_HEIGHT - FRAME_INSET * 2);
        }

        public int frameHeight() {
            return height + FRAME_INSET * 2;
        }

        /**
         * Scales down uniformly and never up, keeping each side at least 1. Example: 480×240
         * fitted into 232×152 gives scale min(1, 0.483, 0.633) = 0.483, so the result is 232×116.
         */
        public Size fitWithin(int maxWidth, int maxHeight) {
            double scale = Math.min(1.0, Math.min(maxWidth / (double) width, maxHeight / (double) height));
            return new Size(Math.max(1, (int) Math.round(width * scale)),
                    Math.max(1, (int) Math.round(height * scale)));
        }
    }

    public static Size size(String resource) {
        return SIZES.getOrDefault(ResourceLocation.parse(resource), new Size(240, 120));
    }

    public record FrameSet(int width, int height, List<int[]> frames, List<Integer> delays) {
        /**
         * Copies both lists so later changes to the decoder's lists cannot alter the frame set.
         */
        public FrameSet {
            frames = List.copyOf(frames);
            delays = List.copyOf(delays);
        }
        public long pixels() {
            return (long) width * height * frames.size();
        }
        /**
         * Wraps the time into one loop of the animation with floorMod, so negative times also map
         * into range, then subtracts delays until the remainder goes negative. Example: delays
         * [100, 200] and time 250 gives 150 after frame 0 and −50 after frame 1, so frame 1 is
         * shown.
         */
        public int frame(long milliseconds) {
            long duration = delays.stream().mapToLong(Integer::longValue).sum();
            long time = Math.floorMod(milliseconds, duration);
            for (int i = 0; i < delays.size(); i++) {
                time -= delays.get(i);
                if (time < 0) return i;
            }
            return 0;
        }
    }

    /**
     * Uses the first reader that recognises the bytes and accepts only PNG or GIF; PNG is read as
     * a single frame. For GIF, the logical screen size replaces the first image size, and the
     * global color table's background index is turned into an opaque ARGB color.
     */
    public static FrameSet decode(byte[] bytes) throws IOException {
        if (bytes.length > MAX_BYTES) throw new IOException("媒体资源过大");
        try (var input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new IOException("不支持的媒体格式");
            var reader = readers.next();
            try {
                reader.setInput(input, false, false);
                boolean gif = reader.getFormatName().equalsIgnoreCase("gif");
                if (!gif && !reader.getFormatName().equalsIgnoreCase("png"))
                    throw new IOException("仅支持 PNG/GIF");
                int width = reader.getWidth(0), height = reader.getHeight(0), background = 0;
                if (gif) {
                    var stream = tree(reader.getStreamMetadata(), "javax_imageio_gif_stream_1.0");
                    var screen = find(stream, "LogicalScreenDescriptor");
                    width = attribute(screen, "logicalScreenWidth", width);
                    height = attribute(screen, "logicalScreenHeight", height);
                    var table = find(stream, "GlobalColorTable");
                    int index = attribute(table, "backgroundColorIndex", 0);
                    if (table != null) for (var child = table.getFirstChild(); child != null; child = child.getNextSibling())
                        if (attribute(child, "index", -1) == index) background = 0xFF000000
                                | attribute(child, "red", 0) << 16 | attribute(child, "green", 0) << 8
                                | attribute(child, "blue", 0);
                }
                int count = gif ? reader.getNumImages(true) : 1;
                // The limits are checked before any canvas is allocated; the product is computed
                // in long so large dimensions cannot overflow.
                if (width <= 0 || height <= 0 || width > 2048 || height > 2048 || count < 1 || count > MAX_FRAMES
                        || (long) width * height * count > MAX_PIXELS) throw new IOException("媒体尺寸或帧数超过限制");
                var canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                var result = new ArrayList<int[]>();
                var delays = new ArrayList<Integer>();
                BufferedImage backup = null;
                String disposal = "none";
                int bx = 0, by = 0, bw = 0, bh = 0, backupBackground = 0;
                // Each frame is composited onto one shared canvas, and a full copy of the canvas
                // is taken as that frame's pixels.
                for (int i = 0; i < count; i++) {
                    if (reader.getWidth(i) > 2048 || reader.getHeight(i) > 2048)
                        throw new IOException("媒体局部帧尺寸超过限制");
                    // The previous frame's disposal method is applied first: restoreToPrevious
                    // brings back the snapshot taken before that frame was drawn, and
                    // restoreToBackgroundColor refills only that frame's rectangle with its fill
                    // color.
                    if (disposal.equals("restoreToPrevious") && backup != null) canvas = copy(backup);
                    else if (disposal.equals("restoreToBackgroundColor")) {
                        var graphics = canvas.createGraphics();
                        graphics.setComposite(AlphaComposite.Src);
                        graphics.setColor(new Color(backupBackground, true));
                        graphics.fillRect(bx, by, bw, bh);
                        graphics.dispose();
                    }
                    // PNG has no metadata here, so find returns null and every attribute falls
                    // back to its default: position 0,0, disposal "none" and the default delay.
                    var metadata = gif ? tree(reader.getImageMetadata(i), "javax_imageio_gif_image_1.0") : null;
                    var descriptor = find(metadata, "ImageDescriptor");
                    var extension = find(metadata, "GraphicControlExtension");
                    int x = attribute(descriptor, "imageLeftPosition", 0), y = attribute(descriptor, "imageTopPosition", 0);
                    disposal = attribute(extension, "disposalMethod", "none");
                    // A frame with a transparent color flag fills with fully transparent 0 rather
                    // than the background color.
                    int fillColor = attribute(extension, "transparentColorFlag", "FALSE")
                            .equalsIgnoreCase("TRUE") ? 0 : background;
                    if (i == 0 && fillColor != 0) {
                        var fill = canvas.createGraphics();
                        fill.setComposite(AlphaComposite.Src);
                        fill.setColor(new Color(fillColor, true));
                        fill.fillRect(0, 0, width, height);
                        fill.dispose();
                    }
                    // The snapshot is taken before drawing, as required for restoreToPrevious on
                    // the next frame.
                    backup = disposal.equals("restoreToPrevious") ? copy(canvas) : null;
                    var overlay = reader.read(i);
                    var graphics = canvas.createGraphics();
                    graphics.drawImage(overlay, x, y, null);
                    graphics.dispose();
                    int[] pixels = canvas.getRGB(0, 0, width, height, null, 0, width);
                    // Swap red and blue channels (ARGB to ABGR) for the native image
                    for (int p = 0; p < pixels.length; p++) {
                        int c = pixels[p];
                        pixels[p] = c & 0xFF00FF00 | (c >>> 16 & 0xFF) | (c & 0xFF) << 16;
                    }
                    result.add(pixels);
                    // GIF delays are in hundredths of a second, so they are multiplied by 10 for
                    // milliseconds; zero becomes 100 ms, and every delay is at least 20 ms, so the
                    // total loop duration used by frame() is positive.
                    int delay = attribute(extension, "delayTime", 10) * 10;
                    delays.add(Math.max(20, delay == 0 ? 100 : delay));
                    bx = x; by = y; bw = overlay.getWidth(); bh = overlay.getHeight(); backupBackground = fillColor;
                }
                return new FrameSet(width, height, result, delays);
            } finally {
                reader.dispose();
            }
        }
    }

    private static BufferedImage copy(BufferedImage source) {
        var result = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_ARGB);
        var graphics = result.createGraphics();
        graphics.drawImage(source, 0, 0, null);
        graphics.dispose();
        return result;
    }
    private static Node tree(IIOMetadata metadata, String name) {
        return metadata == null ? null : metadata.getAsTree(name);
    }
    /**
     * Depth-first search that returns the first node with the given name, including the node
     * itself.
     */
    private static Node find(Node node, String name) {
        if (node == null) return null;
        if (node.getNodeName().equals(name)) return node;
        for (var child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            var found = find(child, name);
            if (found != null) return found;
        }
        return null;
    }
    private static String attribute(Node node, String name, String fallback) {
        return node == null || node.getAttributes() == null || node.getAttributes().getNamedItem(name) == null
                ? fallback : node.getAttributes().getNamedItem(name).getNodeValue();
    }
    /**
     * Parses the attribute text; a non-numeric value throws NumberFormatException, which the
     * loader's RuntimeException handler catches.
     */
    private static int attribute(Node node, String name, int fallback) {
        return Integer.parseInt(attribute(node, name, Integer.toString(fallback)));
    }
}
