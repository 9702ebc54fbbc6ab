/*
 * Draws a node-and-edge flow graph on a canvas that can be panned and zoomed, with a toolbar, a
 * search box, a legend and a sliding details drawer, as an abstract screen that subclasses feed
 * with data. Subclasses load data in requestGraph and pass the result to updateGraph. updateGraph
 * rebuilds the card layout, an id-to-node index and a per-node edge list, which drawing, hit
 * testing and the drawer all read. Every mouse handler first converts screen coordinates through
 * the viewport, and a world point maps to canvas pixels as canvasLeft + panX + worldX * zoom.
 * Selection, query, pan and zoom survive re-initialisation, which rebuilds only geometry and
 * buttons.
 */
package net.evvavo.shels_quest_book.client.graph;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.evvavo.shels_quest_book.client.render.EditorSounds;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;
import net.evvavo.shels_quest_book.client.ui.widget.StyledButton;
import org.lwjgl.glfw.GLFW;

/** Shared pan/zoom graph canvas. */
public abstract class FlowGraphScreen extends Screen {
    /**
     * RGB text colours with no alpha byte, passed to text drawing; the fills elsewhere use full
     * ARGB literals instead.
     */
    protected static final int TEXT = 0xDFE4EC;
    protected static final int MUTED = 0x9AA7BA;
    protected static final int GOLD = 0xE7C98B;

    /**
     * Screen that closing returns to.
     */
    protected final Screen parent;
    /**
     * Null until the first updateGraph; rendering skips all canvas content while it is null.
     */
    protected FlowGraph graph;
    /**
     * Id of the selected node, or the empty string when there is none; it is kept across graph
     * updates while that id still exists.
     */
    protected String selected = "";
    /**
     * Drawn in gold over the canvas whenever it is not blank.
     */
    protected String error = "";

    /**
     * Rebuilt whenever the graph or the names-only mode changes, and null before the first graph.
     */
    private FlowGraphLayout layout;
    /**
     * Insertion-ordered index in graph node order; that order decides the fallback selection and
     * the Enter-key cycling through search matches.
     */
    private Map<String, FlowGraph.Node> nodes = Map.of();
    /**
     * Maps each node id to every edge that touches it, in either direction.
     */
    private Map<String, List<FlowGraph.Edge>> relations = Map.of();
    private String query = "";
    /**
     * Ids whose search text contains the query; empty while the query is blank.
     */
    private Set<String> matches = Set.of();

    /**
     * Panel bounds in viewport-local units, recomputed on each initialisation.
     */
    private int left;
    private int top;
    private int right;
    private int bottom;
    private int canvasLeft;
    private int canvasRight;
    private int canvasTop;
    private int canvasBottom;
    /**
     * Pixel scroll of the drawer and its limit; drawDrawer recomputes the limit every frame and
     * clamps the scroll to it.
     */
    private int detailScroll;
    private int detailMax;
    private static final int DRAWER_WIDTH = 292;
    private FlowGraphViewport viewport;
    private boolean fullscreen;
    private boolean detailsOpen;
    private boolean namesOnly;
    private boolean dragging;
    private boolean detailDragging;
    private boolean initialized;
    /**
     * Animated drawer openness, from 0 (closed) to 1 (open), stepped toward detailsOpen during
     * rendering.
     */
    private double drawerProgress;
    /**
     * Canvas-pixel offset of the world origin from the canvas top-left corner.
     */
    private double panX;
    private double panY;
    private double zoom = 1.0;
    /**
     * nanoTime of the previous frame; 0 means there is none, so the next frame advances no
     * animation.
     */
    private long lastFrame;

    private EditBox search;
    private Button refresh;
    private Button edit;
    private Button detailsToggle;
    private Button modeToggle;
    private Button relationToggle;
    /**
     * Press position and the node under it, kept so the release can tell a click from a drag.
     */
    private double pressX;
    private double pressY;
    private String pressedNode = "";
    private int dragButton;

    protected FlowGraphScreen(Screen parent, Component title) {
        super(title);
        this.parent = parent;
    }

    public static Component text(String key, Object... args) {
        return Component.m_237110_("authoring.shels_quest_book.graph." + key, args);
    }

    protected abstract void requestGraph();
    protected abstract Component graphName();
    protected void editNode(String id) {}
    protected boolean canEdit() { return false; }
    protected boolean waiting() { return false; }
    protected void sourceTick() {}
    protected List<FlowGraph.Detail> legend() { return List.of(); }

    protected boolean supportsRelationScope() { return false; }
    protected boolean relationScopeEnabled() { return false; }
    protected void toggleRelationScope() {}

    protected void selectedNodeChanged() {}

    /**
     * Expects a non-null graph. Only the first graph resets the view, so later refreshes keep the
     * current pan and zoom.
     */
    protected void updateGraph(FlowGraph graph) {
        boolean first = this.graph == null;
        this.graph = graph;
        layout = FlowGraphLayout.of(graph, namesOnly);
        LinkedHashMap<String, FlowGraph.Node> index = new LinkedHashMap<>();
        // A duplicate id replaces the earlier node but keeps the earlier position in the ordered
        // map.
        graph.nodes().forEach(node -> index.put(node.id(), node));
        nodes = index;
        HashMap<String, List<FlowGraph.Edge>> connected = new HashMap<>();
        graph.edges().forEach(edge -> {
            connected.computeIfAbsent(edge.from(), ignored -> new ArrayList<>()).add(edge);
            // A self-loop is added only once, so the drawer does not list it twice.
            if (!edge.to().equals(edge.from())) {
                connected.computeIfAbsent(edge.to(), ignored -> new ArrayList<>()).add(edge);
            }
        });
        relations = connected;
        // The selection falls back in order: the previous id if it still exists, then the entry
        // node, then the first node, then the empty string. With nodes a and b, entry c and a
        // stale selection, this picks a.
        if (!nodes.containsKey(selected)) {
            selected = nodes.containsKey(graph.entry()) ? graph.entry()
                    : nodes.keySet().stream().findFirst().orElse("");
        }
        // The drawer shows a different node's rows now, so its old scroll offset no longer
        // applies.
        detailScroll = 0;
        updateMatches();
        if (first) {
            resetView();
        }
    }

    @Override
    protected void m_7856_() {
        // Runs on every initialisation, including the one after a fullscreen toggle, so all
        // geometry is re-derived from the viewport here.
        viewport = FlowGraphViewport.of(f_96543_, f_96544_, fullscreen);
        left = viewport.left();
        top = viewport.top();
        right = viewport.right();
        bottom = viewport.bottom();
        // The canvas is inset 8 px at the sides. 62 px are left above it for the title and the
        // toolbar row at top+30, and 32 px below it for the hint line and the back button.
        canvasLeft = left + 8;
        canvasRight = right - 8;
        canvasTop = top + 62;
        canvasBottom = bottom - 32;

        int y = top + 30;
        control("fit", left + 8, y, 76, this::resetView);
        control("locate", left + 90, y, 64, () -> focus(selected));
        // Kept in a field so each tick can disable it while a request is pending.
        refresh = control("refresh", left + 160, y, 52, this::requestGraph);
        int searchX = left + 218;
        // Each optional button pushes the search box right by its width plus a 6 px gap. With both
        // buttons present, searchX becomes left + 218 + 106 + 118 = left + 442.
        if (canEdit()) {
            edit = control("edit", searchX, y, 100, () -> {
                if (editableSelection()) editNode(selected);
            });
            searchX += 106;
        }
        if (supportsRelationScope()) {
            // The label follows the current scope, and the action relabels the button after
            // toggling because the state lives in the subclass.
            relationToggle = control(relationScopeEnabled() ? "show_all" : "show_relations", searchX, y, 112, () -> {
                toggleRelationScope();
                relationToggle.m_93666_(text(relationScopeEnabled() ? "show_all" : "show_relations"));
            });
            searchX += 118;
        }
        // The box stretches to 218 px short of the right edge, just before the mode toggle at
        // right-210, and is never narrower than 60.
        search = new EditBox(f_96547_, searchX, y, Math.max(60, right - 218 - searchX), 24, text("search"));
        search.m_94199_(512);
        search.m_257771_(text("search"));
        // Restores the stored query so that re-initialisation keeps the search text and its
        // highlights.
        search.m_94144_(query);
        // Recomputes the matches on every change of the text.
        search.m_94151_(value -> {
            query = value;
            updateMatches();
        });
        m_142416_(search);
        // Labels are taken from the current state because these buttons are recreated on every
        // initialisation.
        modeToggle = control(namesOnly ? "show_summary" : "names_only", right - 210, y, 100, this::toggleNodeMode);
        detailsToggle = control(detailsOpen ? "hide_details" : "show_details", right - 104, y, 96, this::toggleDetails);
        control(fullscreen ? "windowed" : "fullscreen", right - 180, top + 4, 172, this::toggleFullscreen);
        control("back", right - 84, bottom - 27, 76, this::m_7379_);
        // Any drag in progress belongs to widgets that no longer exist. Resetting lastFrame keeps
        // the drawer animation from jumping by a stale interval.
        detailDragging = false;
        dragging = false;
        lastFrame = 0;
        // The graph is requested only once per screen instance; later initialisations reuse the
        // data already loaded.
        if (!initialized) {
            initialized = true;
            requestGraph();
        }
    }

    private boolean editableSelection() {
        return nodes.containsKey(selected) && nodes.get(selected).editable();
    }

    /**
     * Creates, registers and returns a 24 px high button. Its painter draws a 1 px border and an
     * inner fill whose colours depend on active and hover state, and returns a dim text colour
     * when the button is inactive.
     */
    private Button control(String key, int x, int y, int width, Runnable action) {
        return m_142416_(new StyledButton(x, y, width, 24, text(key), button -> action.run(),
                (graphics, button) -> {
                    int bx = button.m_252754_();
                    int by = button.m_252907_();
                    int w = button.m_5711_();
                    int h = button.m_93694_();
                    boolean hover = button.m_198029_();
                    graphics.m_280509_(bx, by, bx + w, by + h,
                            !button.f_93623_ ? 0xFF414B59 : hover ? 0xFFD8E4F2 : 0xFF899DB7);
                    graphics.m_280509_(bx + 1, by + 1, bx + w - 1, by + h - 1,
                            !button.f_93623_ ? 0xFF252C36 : hover ? 0xFF566D89 : 0xFF40516A);
                    return button.f_93623_ ? TEXT : 0x77818F;
                }).textScale(button -> 1.1));
    }

    /**
     * Flips only the target state; rendering animates drawerProgress toward it. Ongoing drags are
     * cancelled so the next release does not act on a stale press.
     */
    private void toggleDetails() {
        detailsOpen = !detailsOpen;
        detailsToggle.m_93666_(text(detailsOpen ? "hide_details" : "show_details"));
        detailDragging = false;
        dragging = false;
    }

    /**
     * The layout depends on the mode, so it is rebuilt and the view refitted to the new card
     * geometry.
     */
    private void toggleNodeMode() {
        namesOnly = !namesOnly;
        layout = graph == null ? null : FlowGraphLayout.of(graph, namesOnly);
        modeToggle.m_93666_(text(namesOnly ? "show_summary" : "names_only"));
        resetView();
    }

    private void toggleFullscreen() {
        // Keep the graph point at the canvas centre in place across the layout change.
        double centreX = (usableRight() - canvasLeft) / 2.0 - panX;
        double centreY = (canvasBottom - canvasTop) / 2.0 - panY;
        fullscreen = !fullscreen;
        m_232761_();
        // Uses the canvas bounds that exist after the layout change above, so the offset saved
        // from the old centre is re-applied to the new centre. Zoom does not change, so no scaling
        // is needed.
        panX = (usableRight() - canvasLeft) / 2.0 - centreX;
        panY = (canvasBottom - canvasTop) / 2.0 - centreY;
    }

    /**
     * Matching is a case-insensitive substring test against the trimmed query. For example, " gate
     * " matches a node whose search text is "North GATE".
     */
    private void updateMatches() {
        if (query.isBlank()) {
            matches = Set.of();
            return;
        }
        String needle = query.strip().toLowerCase(Locale.ROOT);
        LinkedHashSet<String> result = new LinkedHashSet<>();
        nodes.values().stream()
                .filter(node -> node.searchText().toLowerCase(Locale.ROOT).contains(needle))
                .forEach(node -> result.add(node.id()));
        matches = result;
    }

    /**
     * At progress 0.5 the drawer's left edge sits 146 px left of canvasRight, and at 0 it sits on
     * canvasRight.
     */
    private int drawerLeft() {
        return canvasRight - (int) Math.round(DRAWER_WIDTH * drawerProgress);
    }

    /**
     * Uses the target state rather than the animated progress, so fitting and focusing centre in
     * the final free area straight away.
     */
    private int usableRight() {
        return detailsOpen ? canvasRight - DRAWER_WIDTH - 6 : canvasRight;
    }

    /**
     * Includes the 18 px toggle strip to the left of the drawer; a negligible progress counts as
     * closed.
     */
    private boolean overDetails(double x, double y) {
        return drawerProgress > 0.001
                && x >= drawerLeft() - 18 && x < canvasRight && y >= canvasTop && y < canvasBottom;
    }

    private boolean inCanvas(double x, double y) {
        return x >= canvasLeft && x < canvasRight && y >= canvasTop && y < canvasBottom
                && !overDetails(x, y);
    }

    /**
     * Fits the whole layout into the free canvas with a 12 px margin on each side. When it does
     * not fit at zoom 1 (fitted < 1), the fitted zoom is replaced because focus raises zoom to at
     * least 1 and centres the selection. For example, width 600 against a layout 1152 wide gives
     * (600-24)/1152 = 0.5.
     */
    private void resetView() {
        if (layout == null || nodes.isEmpty()) {
            zoom = 1.0;
            panX = panY = 0.0;
            return;
        }
        double fitted = Math.min(
                (usableRight() - canvasLeft - 24) / layout.width(),
                (canvasBottom - canvasTop - 24) / layout.height());
        // Cap the fitted zoom so a small graph isn't blown up to oversized cards.
        zoom = FlowGraphViewport.zoom(Math.min(1.25, fitted));
        panX = (usableRight() - canvasLeft - layout.width() * zoom) / 2.0;
        panY = (canvasBottom - canvasTop - layout.height() * zoom) / 2.0;
        if (fitted < 1.0) {
            focus(selected);
        }
    }

    /**
     * Does nothing for an id without a card. Otherwise it selects the id without calling
     * selectedNodeChanged, zooms in to at least 100% and centres the card in the free area.
     */
    protected void focus(String id) {
        if (layout == null || !layout.cards().containsKey(id)) {
            return;
        }
        selected = id;
        detailScroll = 0;
        zoom = Math.max(1.0, zoom);
        FlowGraphLayout.Card card = layout.cards().get(id);
        panX = (usableRight() - canvasLeft) / 2.0 - (card.x() + layout.cardWidth() / 2.0) * zoom;
        panY = (canvasBottom - canvasTop) / 2.0 - (card.y() + layout.cardHeight() / 2.0) * zoom;
    }

    /**
     * Inverts the canvas transform to get world coordinates, then scans the cards in map order;
     * where cards overlap, the first hit wins. Returns the empty string outside the canvas or over
     * no card.
     */
    private String nodeAt(double x, double y) {
        if (!inCanvas(x, y) || layout == null) {
            return "";
        }
        double wx = (x - canvasLeft - panX) / zoom;
        double wy = (y - canvasTop - panY) / zoom;
        for (var entry : layout.cards().entrySet()) {
            FlowGraphLayout.Card card = entry.getValue();
            if (wx >= card.x() && wx < card.x() + layout.cardWidth()
                    && wy >= card.y() && wy < card.y() + layout.cardHeight()) {
                return entry.getKey();
            }
        }
        return "";
    }

    @Override
    public void m_86600_() {
        // Closes the screen when there is no player or when the player fails the check with 2.
        if (f_96541_.f_91074_ == null || !f_96541_.f_91074_.m_20310_(2)) {
            m_7379_();
            return;
        }
        search.m_94120_();
        sourceTick();
        // Refresh and edit are re-enabled each tick from the subclass's waiting state and the
        // current selection.
        refresh.f_93623_ = !waiting();
        if (edit != null) {
            edit.f_93623_ = !waiting() && editableSelection();
        }
    }

    private void clip(GuiGraphics graphics, int cx1, int cy1, int cx2, int cy2) {
        ClipRegion.enable(graphics, cx1, cy1, cx2, cy2);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mx, int my, float delta) {
        long now = System.nanoTime();
        // Frame time is capped at 0.05 s, so a stall cannot snap the drawer. The drawer moves
        // elapsed/0.18 per frame, so a full open takes 0.18 s; at 60 fps that is about 0.093 per
        // frame, roughly 11 frames.
        double elapsed = lastFrame == 0 ? 0 : Math.min(0.05, (now - lastFrame) / 1_000_000_000.0);
        lastFrame = now;
        double goal = detailsOpen ? 1.0 : 0.0;
        // copySign gives the step the direction of the goal, and the min stops it at the goal
        // without overshooting.
        drawerProgress += Math.copySign(Math.min(Math.abs(goal - drawerProgress), elapsed / 0.18), goal - drawerProgress);
        // Convert the mouse position into viewport-local coordinates.
        mx = (int) Math.floor(viewport.toLocal(mx));
        my = (int) Math.floor(viewport.toLocal(my));
        // Dims the whole screen, then scales the pose by the viewport scale, so everything after
        // this is drawn in viewport-local units; that is why the mouse position was converted
        // above.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xAD000000);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_85841_((float) viewport.scale(), (float) viewport.scale(), 1);
        graphics.m_280509_(left, top, right, bottom, 0xFF19202C);
        graphics.m_280509_(left, top, right, top + 1, 0xFFB39460);
        scaledText(graphics, f_96539_, left + 10, top + 7, 1.35F, GOLD);
        int titleRight = left + 28 + (int) (f_96547_.m_92852_(f_96539_) * 1.35F);
        // The graph name gets the width left before 190 px reserved at the right, divided by its
        // 1.1 scale.
        scaledText(graphics, shorten(graphName(), (int) ((right - titleRight - 190) / 1.1F)),
                titleRight, top + 9, 1.1F, MUTED);
        graphics.m_280509_(canvasLeft, canvasTop, canvasRight, canvasBottom, 0xFF151D29);
        graphics.m_280509_(canvasLeft, canvasTop - 3, canvasRight, canvasTop - 2, 0xFF3E4858);
        graphics.m_280509_(canvasLeft, canvasBottom, canvasRight, canvasBottom + 1, 0xFF3E4858);

        if (graph != null) {
            // Inside the clip, world coordinates are translated by the pan and scaled by the zoom.
            // Links not touching the selection are drawn first, so highlighted links lie over
            // them, and cards are drawn last, over all links.
            clip(graphics, canvasLeft, canvasTop, canvasRight, canvasBottom);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_85837_(canvasLeft + panX, canvasTop + panY, 0);
            graphics.m_280168_().m_85841_((float) zoom, (float) zoom, 1);
            for (FlowGraphLayout.Link link : layout.links()) {
                if (!connected(link.edge())) drawLink(graphics, link, false);
            }
            for (FlowGraphLayout.Link link : layout.links()) {
                if (connected(link.edge())) drawLink(graphics, link, true);
            }
            graph.nodes().forEach(node -> drawNode(graphics, node));
            graphics.m_280168_().m_85849_();
            graphics.m_280618_();
            if (nodes.isEmpty()) {
                graphics.m_280614_(f_96547_, text("empty"), canvasLeft + 12, canvasTop + 12, MUTED, false);
            }
        }
        // Loading or error text uses the same spot as the empty-graph text and is drawn after it.
        if (waiting() || !error.isBlank()) {
            graphics.m_280614_(f_96547_,
                    waiting() ? text("loading") : Component.m_237113_(error),
                    canvasLeft + 12, canvasTop + 12, GOLD, false);
        }
        drawLegend(graphics);
        drawDrawer(graphics, mx, my);
        graphics.m_280614_(f_96547_, shorten(text("hint"), right - left - 164), left + 9, bottom - 18, MUTED, false);
        graphics.m_280056_(f_96547_, Math.round(zoom * 100) + "%", right - 136, bottom - 18, MUTED, false);
        // Widgets draw inside the scaled pose with the local mouse position; the pose pushed at
        // the start is popped after them.
        super.m_88315_(graphics, mx, my, delta);
        graphics.m_280168_().m_85849_();
    }

    private boolean connected(FlowGraph.Edge edge) {
        return edge.from().equals(selected) || edge.to().equals(selected);
    }

    /**
     * Lays the legend out in one row along the bottom of the free canvas: a swatch, then the
     * label, each item advancing 36 px plus its text width. The clip cuts off any items past the
     * free width.
     */
    private void drawLegend(GuiGraphics graphics) {
        List<FlowGraph.Detail> legend = legend();
        if (legend.isEmpty()) {
            return;
        }
        int available = usableRight() - canvasLeft - 24;
        int x = canvasLeft + 12;
        int y = canvasBottom - 20;
        clip(graphics, canvasLeft, y - 4, Math.max(canvasLeft, usableRight()), canvasBottom);
        graphics.m_280509_(canvasLeft + 4, y - 4,
                Math.min(usableRight(), canvasLeft + available + 20), canvasBottom - 3, 0xDD151D29);
        for (FlowGraph.Detail item : legend) {
            // Detail colours carry no alpha, so full opacity is ORed in for the fill.
            graphics.m_280509_(x, y + 3, x + 14, y + 5, 0xFF000000 | item.color());
            graphics.m_280614_(f_96547_, item.text(), x + 20, y, item.color(), false);
            x += 36 + f_96547_.m_92852_(item.text());
        }
        graphics.m_280618_();
    }

    /**
     * Colours by edge kind; any unlisted kind gets the default purple.
     */
    private int edgeColor(String kind) {
        return switch (kind) {
            case "accept", "enter" -> 0xFF96BC8C;
            case "prerequisite", "next" -> 0xFF81ABB9;
            case "follow_track" -> 0xFFD7A879;
            default -> 0xFF9C94C6;
        };
    }

    /**
     * Fills each path segment as the bounding rectangle of its endpoints, so a segment draws as a
     * line only when it is horizontal or vertical. Links touching the selection are 2 px thick,
     * others 1 px, and an arrow marks the last point.
     */
    private void drawLink(GuiGraphics graphics, FlowGraphLayout.Link link, boolean selectedLink) {
        List<FlowGraphLayout.Point> path = link.path();
        int color = edgeColor(link.edge().kind());
        int stroke = selectedLink ? 2 : 1;
        boolean dashed = switch (link.edge().kind()) { case "accept", "scheduled_accept", "follow_track" -> true; default -> false; };
        for (int i = 1; i < path.size(); i++) {
            FlowGraphLayout.Point a = path.get(i - 1);
            FlowGraphLayout.Point b = path.get(i);
            int x1 = (int) a.x(); int y1 = (int) a.y();
            int x2 = (int) b.x(); int y2 = (int) b.y();
            // A dark band 1 px wider than the line separates it from links it crosses.
            graphics.m_280509_(Math.min(x1, x2) - 1, Math.min(y1, y2) - 1,
                    Math.max(x1, x2) + stroke + 1, Math.max(y1, y2) + stroke + 1, 0xFF151D29);
            if (!dashed) {
                graphics.m_280509_(Math.min(x1, x2), Math.min(y1, y2),
                        Math.max(x1, x2) + stroke, Math.max(y1, y2) + stroke, color);
                continue;
            }
            // Dashes are 6 px long on a 10 px period along the segment's length.
            int length = Math.abs(x2 - x1) + Math.abs(y2 - y1);
            // Only draw the dashes that fall inside the visible canvas.
            double low = x1 == x2 ? -panY / zoom : -panX / zoom;
            double high = low + (x1 == x2 ? canvasBottom - canvasTop : canvasRight - canvasLeft) / zoom;
            int origin = x1 == x2 ? y1 : x1;
            int direction = x1 == x2 ? Integer.signum(y2 - y1) : Integer.signum(x2 - x1);
            // For a horizontal segment from x 0 to 500, with panX -200, zoom 1 and a canvas 300
            // wide: low is 200 and high is 500, so dashes run from p = 200 to min(500, 500 + 10) =
            // 500. The extra 10 covers a partly visible last dash.
            int start = Math.max(0, (int) Math.floor((direction > 0 ? low - origin : origin - high) / 10.0) * 10);
            int stop = Math.min(length, (int) Math.ceil((direction > 0 ? high - origin : origin - low)) + 10);
            for (int p = start; p < stop; p += 10) {
                // The last dash is cut short at the segment's end.
                int end = Math.min(length, p + 6);
                int ax = x1 + Integer.signum(x2 - x1) * p;
                int ay = y1 + Integer.signum(y2 - y1) * p;
                int bx = x1 + Integer.signum(x2 - x1) * end;
                int by = y1 + Integer.signum(y2 - y1) * end;
                graphics.m_280509_(Math.min(ax, bx), Math.min(ay, by),
                        Math.max(ax, bx) + stroke, Math.max(ay, by) + stroke, color);
            }
        }
        FlowGraphLayout.Point end = path.get(path.size() - 1);
        GuiIcons.LINK_ARROW.draw(graphics, (int) end.x() - 7, (int) end.y() - 5, color);
    }

    /**
     * Skips a card whose scaled rectangle lies entirely outside the canvas. The border colour
     * follows a fixed priority: selected, then search match, then muted, then the default.
     */
    private void drawNode(GuiGraphics graphics, FlowGraph.Node node) {
        FlowGraphLayout.Card card = layout.cards().get(node.id());
        int x = (int) card.x();
        int y = (int) card.y();
        int w = layout.cardWidth();
        int h = layout.cardHeight();
        if (canvasLeft + panX + (x + w) * zoom < canvasLeft
                || canvasLeft + panX + x * zoom > canvasRight
                || canvasTop + panY + (y + h) * zoom < canvasTop
                || canvasTop + panY + y * zoom > canvasBottom) {
            return;
        }
        int edge = selected.equals(node.id()) ? 0xFFE7C98B : matches.contains(node.id()) ? 0xFF9DCCA5
                : node.muted() ? 0xFF84728E : 0xFF708AA8;
        graphics.m_280509_(x, y, x + w, y + h, edge);
        graphics.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, 0xFF263242);
        // The header band is drawn only in summary mode.
        if (!namesOnly) {
            graphics.m_280509_(x + 1, y + 1, x + w - 1, y + 30, 0xFF3B495A);
        }
        if (namesOnly) {
            // Names-only mode centres the title vertically in the card.
            Component compact = shorten(node.title(), (int) ((w - 12) / 1.1F));
            scaledText(graphics, compact, x + 6,
                    y + (h - 9.0F * 1.1F) / 2.0F, 1.1F, TEXT);
            return;
        }
        // Each maximum width is divided by that line's scale, because truncation is measured in
        // unscaled pixels. A card 240 wide allows (240 - 20) / 1.6 = 137 px of unscaled title.
        scaledText(graphics, shorten(node.title(), (int) ((w - 20) / 1.6F)), x + 10, y + 7, 1.6F, TEXT);
        // Line breaks become spaces so the summary stays on one card line.
        scaledText(graphics, shorten(Component.m_237113_(node.summary().getString()
                .replace('\n', ' ').replace('\r', ' ')), (int) ((w - 20) / 1.25F)),
                x + 10, y + 40, 1.25F, TEXT);
        scaledText(graphics, shorten(node.metadata(), (int) ((w - 20) / 1.1F)),
                x + 10, y + 65, 1.1F, MUTED);
    }

    /**
     * Lists the node's own details, then a gold heading if any edges touch it, then two rows per
     * edge: an arrow with the edge label and the other end's title in the edge colour, and the
     * other end's raw id in muted text. An id with no node shows its text in place of a title, and
     * a self-loop counts as outgoing to the node itself.
     */
    private List<FlowGraph.Detail> details() {
        FlowGraph.Node node = nodes.get(selected);
        if (node == null) return List.of();
        ArrayList<FlowGraph.Detail> result = new ArrayList<>(node.details());
        List<FlowGraph.Edge> links = relations.getOrDefault(selected, List.of());
        if (!links.isEmpty()) {
            result.add(new FlowGraph.Detail(text("relations"), GOLD));
        }
        for (FlowGraph.Edge edge : links) {
            boolean outgoing = edge.from().equals(selected);
            String other = outgoing ? edge.to() : edge.from();
            Component title = nodes.containsKey(other) ? nodes.get(other).title() : Component.m_237113_(other);
            result.add(new FlowGraph.Detail(Component.m_237113_(outgoing ? "→ " : "← ")
                    .m_7220_(edge.label()).m_130946_(" · ").m_7220_(title), edgeColor(edge.kind()) & 0xFFFFFF));
            result.add(new FlowGraph.Detail(Component.m_237113_(other), MUTED));
        }
        return result;
    }

    private void drawDrawer(GuiGraphics graphics, int mx, int my) {
        int x = drawerLeft();
        // The drawer body is drawn only once more than 2 px of it are visible; the toggle handle
        // below is drawn either way.
        if (x < canvasRight - 2) {
            clip(graphics, x, canvasTop, canvasRight, canvasBottom);
            graphics.m_280509_(x, canvasTop, x + DRAWER_WIDTH, canvasBottom, 0xFF202936);
            graphics.m_280509_(x, canvasTop, x + 1, canvasBottom, 0xFF899DB7);
            graphics.m_280509_(x + 1, canvasTop, x + DRAWER_WIDTH, canvasTop + 29, 0xFF354154);
            scaledText(graphics, text("details"), x + 12, canvasTop + 9, 1.2F, GOLD);
            graphics.m_280618_();
            int content = canvasTop + 36;
            int w = DRAWER_WIDTH - 65;
            List<FlowGraph.Detail> rows = details();
            // Total height starts at 8 px; each row adds 14 px per wrapped line plus a 7 px gap.
            // Three one-line rows give 8 + 3 * 21 = 71.
            int total = 8;
            for (FlowGraph.Detail row : rows) {
                total += f_96547_.m_92923_(row.text(), w).size() * 14 + 7;
            }
            detailMax = Math.max(0, total - (canvasBottom - content));
            detailScroll = Math.max(0, Math.min(detailScroll, detailMax));
            clip(graphics, x + 1, content, canvasRight, canvasBottom);
            int cursor = content - detailScroll;
            for (FlowGraph.Detail row : rows) {
                for (FormattedCharSequence part : f_96547_.m_92923_(row.text(), w)) {
                    // Only lines that overlap the visible content area are drawn, but the cursor
                    // advances for every line so positions stay consistent.
                    if (cursor + 14 > content && cursor < canvasBottom) {
                        graphics.m_280168_().m_85836_();
                        graphics.m_280168_().m_252880_(x + 12, cursor, 0);
                        graphics.m_280168_().m_85841_(1.15F, 1.15F, 1);
                        graphics.m_280649_(f_96547_, part, 0, 0, row.color(), false);
                        graphics.m_280168_().m_85849_();
                    }
                    cursor += 14;
                }
                cursor += 7;
            }
            if (detailMax > 0) {
                int track = canvasBottom - content;
                // The handle length is proportional to the visible share, with a minimum of 16. A
                // track of 200 and detailMax of 100 give 200 * 200 / 300 = 133, which moves
                // through the remaining 67 px as the scroll goes from 0 to 100.
                int handle = Math.max(16, track * track / (track + detailMax));
                int position = content + detailScroll * (track - handle) / detailMax;
                graphics.m_280509_(x + DRAWER_WIDTH - 8, content, x + DRAWER_WIDTH - 4, canvasBottom, 0xFF384557);
                graphics.m_280509_(x + DRAWER_WIDTH - 8, position, x + DRAWER_WIDTH - 4, position + handle, 0xFFB6C6DA);
            }
            graphics.m_280618_();
        }
        // Toggle handle beside the drawer, visible also while the drawer is closed.
        int handleY = canvasTop + 10;
        // Uses the local mouse position converted at the start of rendering.
        boolean hover = mx >= x - 18 && mx < x && my >= handleY && my < handleY + 38;
        graphics.m_280509_(x - 18, handleY, x, handleY + 38, hover ? 0xFF566D89 : 0xFF40516A);
        (detailsOpen ? GuiIcons.CHEVRON_RIGHT : GuiIcons.CHEVRON_LEFT)
                .draw(graphics, x - 12, handleY + 15, 0xFFDFE4EC);
    }

    /**
     * Returns the text unchanged when it fits. Otherwise it cuts the plain string to the maximum
     * minus the ellipsis width and appends the ellipsis, so styling from the original component is
     * not carried over.
     */
    private Component shorten(Component text, int max) {
        if (f_96547_.m_92852_(text) <= max) return text;
        return Component.m_237113_(f_96547_.m_92834_(text.getString(), Math.max(0, max - f_96547_.m_92895_("…"))) + "…");
    }

    /**
     * Translates, then scales, so x and y are unscaled positions and the text grows right and down
     * from them.
     */
    private void scaledText(GuiGraphics graphics, Component text, float x, float y, float scale, int color) {
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 0);
        graphics.m_280168_().m_85841_(scale, scale, 1);
        graphics.m_280614_(f_96547_, text, 0, 0, color, false);
        graphics.m_280168_().m_85849_();
    }

    @Override
    public boolean m_6375_(double screenX, double screenY, int button) {
        double x = viewport.toLocal(screenX);
        double y = viewport.toLocal(screenY);
        int drawerX = drawerLeft();
        // The toggle strip is tested first, so it works even when the drawer is closed and the
        // strip sits just left of canvasRight.
        if (button == 0 && x >= drawerX - 18 && x < drawerX
                && y >= canvasTop + 10 && y < canvasTop + 48) {
            EditorSounds.click();
            toggleDetails();
            return true;
        }
        // The open drawer swallows every press. A scrollbar drag starts only when the drawer is
        // fully open, there is something to scroll, and the press is in the rightmost 12 px below
        // the header.
        if (overDetails(x, y)) {
            if (button == 0 && drawerProgress > 0.99 && detailMax > 0
                    && x >= drawerX + DRAWER_WIDTH - 12 && y >= canvasTop + 36) {
                detailDragging = true;
                scrollDetails(y);
            }
            return true;
        }
        // A canvas press with button 0, 1 or 2 starts panning; only the left button records the
        // node under the cursor as a click candidate.
        if (inCanvas(x, y) && button >= 0 && button <= 2) {
            pressX = x;
            pressY = y;
            pressedNode = button == 0 ? nodeAt(x, y) : "";
            dragButton = button;
            dragging = true;
            m_7522_(null);
            return true;
        }
        // The inherited handling receives local coordinates, so widgets are hit-tested in the same
        // space they are drawn in.
        return super.m_6375_(x, y, button);
    }

    @Override
    public void m_94757_(double screenX, double screenY) {
        super.m_94757_(viewport.toLocal(screenX), viewport.toLocal(screenY));
    }

    @Override
    public boolean m_7979_(double screenX, double screenY, int button, double dragX, double dragY) {
        double x = viewport.toLocal(screenX);
        double y = viewport.toLocal(screenY);
        // Drag deltas are converted too, so panning follows the cursor at any viewport scale.
        dragX = viewport.toLocal(dragX);
        dragY = viewport.toLocal(dragY);
        if (detailDragging) {
            scrollDetails(y);
            return true;
        }
        if (dragging) {
            panX += dragX;
            panY += dragY;
            return true;
        }
        return super.m_7979_(x, y, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double screenX, double screenY, int button) {
        double x = viewport.toLocal(screenX);
        double y = viewport.toLocal(screenY);
        if (detailDragging) {
            detailDragging = false;
            return true;
        }
        if (dragging) {
            // A left-button release within 4 local px of the press counts as a click. It selects
            // the node under the press point, not the release point, and a click on empty canvas
            // keeps the current selection.
            boolean click = dragButton == 0 && Math.hypot(x - pressX, y - pressY) <= 4.0;
            if (click && !pressedNode.isEmpty()) {
                EditorSounds.click();
                selected = pressedNode;
                detailScroll = 0;
                selectedNodeChanged();
            }
            dragging = false;
            pressedNode = "";
            return true;
        }
        return super.m_6348_(x, y, button);
    }

    /**
     * Maps the cursor so the handle's centre follows it. With content 100, track 200, detailMax
     * 100 and handle 133, y = 166.5 gives scroll 0 and y = 233.5 gives 67 * 100 / 67 = 100.
     * Math.max(1, ...) prevents division by zero when the handle fills the track.
     */
    private void scrollDetails(double y) {
        int content = canvasTop + 36;
        int track = canvasBottom - content;
        int handle = Math.max(16, track * track / (track + detailMax));
        detailScroll = (int) Math.max(0, Math.min(detailMax, (y - content - handle / 2.0)
                * detailMax / Math.max(1, track - handle)));
    }

    @Override
    public boolean m_6050_(double screenX, double screenY, double amount) {
        double x = viewport.toLocal(screenX);
        double y = viewport.toLocal(screenY);
        if (overDetails(x, y)) {
            // Each scroll unit moves the drawer 28 px, clamped to its range.
            detailScroll = Math.max(0, Math.min(detailMax, detailScroll - (int) (amount * 28)));
            return true;
        }
        if (inCanvas(x, y)) {
            double before = zoom;
            // Each unit zooms by a factor of 1.12, and the pan is adjusted to keep the world point
            // under the cursor fixed. At cursor offset 100, panX 0 and zoom 1 → 1.12, panX becomes
            // 100 - 100 * 1.12 = -12.
            zoom = FlowGraphViewport.zoom(zoom * Math.pow(1.12, amount));
            panX = x - canvasLeft - (x - canvasLeft - panX) * zoom / before;
            panY = y - canvasTop - (y - canvasTop - panY) * zoom / before;
            return true;
        }
        return super.m_6050_(x, y, amount);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape closes an open drawer before any other handling.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && detailsOpen) {
            EditorSounds.click();
            toggleDetails();
            return true;
        }
        // Enter in a focused search box moves to the next match in node order, wrapping around. If
        // the selection is not a match, indexOf gives -1, so the first match is chosen. Enter is
        // consumed even when nothing matches.
        if (keyCode == GLFW.GLFW_KEY_ENTER && search.m_93696_()) {
            List<String> ordered = nodes.keySet().stream().filter(matches::contains).toList();
            if (!ordered.isEmpty()) {
                EditorSounds.click();
                focus(ordered.get((ordered.indexOf(selected) + 1) % ordered.size()));
            }
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public void m_7379_() {
        f_96541_.m_91152_(parent);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
