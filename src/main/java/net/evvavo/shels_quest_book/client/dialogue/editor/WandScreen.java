/*
 * Provides an abstract base for editor screens that draw a fixed-size panel, scaled and centred in
 * the window, and that can stack as popups over a parent screen. The layout override computes the
 * scale and origin, resets per-layout state, optionally adds a quick-exit button and then calls
 * the subclass's build, whose helpers create styled buttons, inputs and lists at panel-local
 * coordinates. Rendering draws the parent chain first with its pointer pushed far off-screen, then
 * this layer's frame, content, widgets and a tooltip picked from several hover sources. Pointer
 * events are mapped from window to panel coordinates before widgets see them, and input is
 * swallowed while an author screen reports it is busy.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.client.quest.layout.QuestAdminLayout;
import net.evvavo.shels_quest_book.client.quest.widget.FlatEditBox;
import net.evvavo.shels_quest_book.client.render.GuiIcons;
import net.evvavo.shels_quest_book.client.ui.layout.UiViewport;
import net.evvavo.shels_quest_book.client.ui.render.ClipRegion;
import net.evvavo.shels_quest_book.client.ui.widget.IconButton;
import net.evvavo.shels_quest_book.client.ui.widget.PointerCapture;
import net.evvavo.shels_quest_book.client.ui.widget.StyledButton;

abstract class WandScreen extends Screen {

	/**
	 * Text colours carry no alpha byte, while the area and row colours below include a 0xff alpha
	 * because they are used as rectangle fill colours.
	 */
	protected static final int TEXT = 0xece9df, MUTED = 0xa5adb7, GOLD = 0xe7c98b;
	protected static final int AREA_BODY = 0xff111923, AREA_HEADER = 0xff354757,
			AREA_BORDER = 0xff63798a, ROW_BODY = 0xff24303c, ROW_ALTERNATE = 0xff2a3745,
			ROW_HOVER = 0xff3c5163, ROW_SELECTED = 0xff415a70,
			ROW_BORDER = 0xff465563;

	/**
	 * Null for a root screen; a non-null parent makes this screen a popup and is the screen handed
	 * over on close.
	 */
	protected final WandScreen parent;
	private final WandTooltip tooltipRenderer = new WandTooltip();
	/**
	 * Keyed by identity so each widget instance keeps its own help text; filled by describe and
	 * cleared on every layout, because build creates fresh widgets.
	 */
	private final Map<AbstractWidget, Component> explanations = new IdentityHashMap<>();
	/**
	 * Clip rectangles recorded by clipWidget, used to block clicks that land outside them.
	 */
	private final Map<AbstractWidget, Clip> widgetClips = new IdentityHashMap<>();
	protected QuestAdminLayout viewport;
	protected int left, top, right, bottom;
	/**
	 * Window-space offset of the scaled panel; together with the viewport scale it translates
	 * rendering and maps pointer positions back to panel coordinates.
	 */
	private double originX, originY;
	/**
	 * Right end of the free header space: headerButton places each button to its left and moves it
	 * further left, and the title is truncated to end before it.
	 */
	private int headerContentEnd;
	/**
	 * Always drawn with centred text by the button skin check; reset on each layout.
	 */
	private Button navigationButton;
	/**
	 * Reset at the start of each render pass; later sources in that pass overwrite earlier ones.
	 */
	private Component hoverText;

	protected WandScreen(WandScreen parent, Component title) {
		super(title);
		this.parent = parent;
	}

	protected static Component label(String key, Object... arguments) {
		// Prefixes every key, so label("close") looks up "dialogue.shels_quest_book.wand.close".
		return Component.m_237110_("dialogue.shels_quest_book.wand." + key, arguments);
	}

	/**
	 * Fills the whole rectangle with the border colour, then the body inset by one unit, leaving a
	 * one-unit border; with width 10 the body spans x+1 to x+9.
	 */
	protected static void box(GuiGraphics graphics, int x, int y, int width, int height) {
		graphics.m_280509_(x, y, x + width, y + height, AREA_BORDER);
		graphics.m_280509_(x + 1, y + 1, x + width - 1, y + height - 1, AREA_BODY);
	}

	/**
	 * These accessors walk up the parent chain, so a root subclass that overrides them answers for
	 * every popup above it; at the root context falls back to editor.
	 */
	protected EntityDialogueScreen editor() { return parent == null ? null : parent.editor(); }
	protected WandEditorContext context() { return parent == null ? editor() : parent.context(); }
	protected DialogueAuthorScreen author() { return parent == null ? null : parent.author(); }
	protected QuestAuthorScreen questAuthor() { return parent == null ? null : parent.questAuthor(); }
	protected CategoryAuthorScreen categoryAuthor() { return parent == null ? null : parent.categoryAuthor(); }
	protected ShopAuthorScreen shopAuthor() { return parent == null ? null : parent.shopAuthor(); }
	protected EncyclopediaAuthorScreen encyclopediaAuthor() { return parent == null ? null : parent.encyclopediaAuthor(); }
	protected int panelWidth() { return 844; }
	protected int panelHeight() { return 429; }
	protected boolean isPopup() { return parent != null; }
	protected boolean showsTitle() { return true; }
	/**
	 * Popups inherit the root's margin, which is 12 unless overridden.
	 */
	protected int windowMargin() { return parent == null ? 12 : parent.windowMargin(); }
	protected int layoutWindowMargin() { return windowMargin(); }
	protected boolean sizesBackgroundToWindow() { return false; }
	protected boolean centeredButtonText() { return false; }
	protected float buttonTextScale(int height) { return 1f; }
	protected float bodyTextScale() { return 1f; }
	protected int controlHeight() { return 20; }
	protected int framePadding() { return 12; }
	protected int footerTop() { return bottom - 40; }
	protected boolean showsQuickExit() { return false; }
	/**
	 * Centres a control in the 33-unit header band; with the default height 20 this gives top + 6.
	 */
	protected int quickExitY() { return top + (33 - controlHeight()) / 2; }
	protected int quickExitWidth() { return 28; }

	/**
	 * Prefers the quest author's book over author(), and does nothing when neither exists.
	 */
	private void quickExit() {
		QuestAuthorScreen quest = questAuthor();
		DialogueAuthorScreen dialogue = quest == null ? author() : quest.book;
		if (dialogue != null) dialogue.requestQuickExit(this);
	}

	/**
	 * Rebuilds for the current window size: scale and origin, panel bounds, cleared maps and
	 * header state, the optional quick exit, then the subclass widgets.
	 */
	@Override protected void m_7856_() {
		// A popup keeps its parent laid out for the same window size, since the parent is drawn beneath it
		if (isPopup() && (parent.viewport == null || parent.f_96543_ != f_96543_ || parent.f_96544_ != f_96544_))
			parent.m_6574_(f_96541_, f_96543_, f_96544_);
		// Background-sized screens take their panel size, scale and origin from EditorFrameLayout
		// rather than from the fixed panel size.
		if (sizesBackgroundToWindow()) {
			EditorFrameLayout frame = EditorFrameLayout.of(f_96543_, f_96544_, panelWidth(), panelHeight(),
					layoutWindowMargin(), isPopup());
			viewport = new QuestAdminLayout(frame.scale(), frame.width(), frame.height(), 0, 0);
			originX = frame.originX();
			originY = frame.originY();
		} else {
			// The gutter adds the margin plus the frame ring (5 for a popup's extra border, 4
			// otherwise) on both sides; with margin 12 at the root it is 32, so the width fit is
			// window width / 876.
			double gutter = 2.0 * (layoutWindowMargin() + (isPopup() ? 5 : 4));
			double scale = Math.min(QuestAdminLayout.of(f_96543_, f_96544_).scale(),
					Math.min(f_96543_ / (panelWidth() + gutter), f_96544_ / (panelHeight() + gutter)));
			viewport = new QuestAdminLayout(scale, panelWidth(), panelHeight(), 0, 0);
			// Centres a box 16 units larger than the panel; with a window 1000 wide at scale 1
			// this gives originX = (1000 - 860) / 2 = 70.
			originX = (f_96543_ - (panelWidth() + 16) * scale) / 2.0;
			originY = (f_96544_ - (panelHeight() + 16) * scale) / 2.0;
		}
		// The bounds are panel-local, since the scale and origin are applied only while drawing.
		left = viewport.left(); top = viewport.top();
		right = viewport.right(); bottom = viewport.bottom();
		headerContentEnd = right - framePadding();
		// Cleared before build because the old widgets are discarded and stale entries would keep
		// pointing at them.
		navigationButton = null;
		explanations.clear();
		widgetClips.clear();
		Button quickExit = null;
		if (showsQuickExit()) {
			quickExit = describe(styledButton(DialogueAuthorScreen.authorText("quick_exit"),
					right - framePadding() - quickExitWidth(), quickExitY(), quickExitWidth(), controlHeight(),
					this::quickExit, GuiIcons.EXIT, false, true), DialogueAuthorScreen.authorText("help.quick_exit"));
			// Leaves an 8-unit gap so header buttons and the title stay left of the quick exit.
			headerContentEnd = quickExit.m_252754_() - 8;
		}
		build();
		// Set after build so the quick exit shows as inactive, and uses the grey skin colours,
		// while editing is busy.
		if (quickExit != null) quickExit.f_93623_ = !editingBusy();
	}

	/**
	 * Builds a fresh UiViewport per call, so the mapping always uses the current scale and origin.
	 */
	protected double localX(double screenX) { return new UiViewport(viewport.scale(), originX, originY).localX(screenX); }
	protected double localY(double screenY) { return new UiViewport(viewport.scale(), originX, originY).localY(screenY); }
	void refreshLayout() { m_232761_(); }
	protected abstract void build();

	protected Button button(String key, int x, int y, int width, Runnable action, Object... arguments) {
		return button(label(key, arguments), x, y, width, action);
	}

	protected Button button(Component message, int x, int y, int width, Runnable action) {
		return styledButton(message, x, y, width, action, null, false);
	}

	/**
	 * Right-aligns against the free header end, then moves that end left by width + 8; with the
	 * end at 820 and width 76 the button sits at 744 and the next end is 736.
	 */
	protected Button headerButton(Component message, int width, boolean danger, Runnable action) {
		int x = headerContentEnd - width;
		Button button = styledButton(message, x, top + (33 - controlHeight()) / 2, width, action,
				null, false, danger);
		headerContentEnd = x - 8;
		return button;
	}

	protected Button backButton() {
		// The root shows a close label and a popup shows back; both run the close override, which
		// passes parent to the client.
		navigationButton = headerButton(parent == null
				? label("close") : Component.m_237115_("gui.back"), 76, false, this::m_7379_);
		return navigationButton;
	}

	/**
	 * Leaves room for the 76-wide footer back button plus an 8-unit gap.
	 */
	protected int footerActionEnd() { return right - framePadding() - 84; }
	/**
	 * With the default height 20 this is bottom - 29, inside the footer that starts at bottom -
	 * 40.
	 */
	protected int footerButtonY() { return bottom - controlHeight() - 9; }
	protected Button footerBackButton() { return footerBackButton(footerButtonY()); }

	protected Button footerBackButton(int y) {
		navigationButton = button(Component.m_237115_("gui.back"),
				right - framePadding() - 76, y, 76, this::m_7379_);
		return navigationButton;
	}

	protected Button actionButton(Component message, int x, int y, int width, int height,
			boolean emphasised, Runnable action) {
		return styledButton(message, x, y, width, height, action, null, emphasised, false);
	}

	protected Button tabButton(Component message, int x, int y, int width,
			boolean active, Runnable action) {
		return styledButton(message, x, y, width, action, null, active);
	}

	protected Button tabButton(Component message, int x, int y, int width, int height,
			boolean active, Runnable action) {
		return styledButton(message, x, y, width, height, action, null, active, false);
	}

	protected void area(GuiGraphics graphics, String title, int x, int y, int width, int height) {
		box(graphics, x, y, width, height);
		// The header band is 23 units high, followed by a one-unit divider line.
		graphics.m_280509_(x + 1, y + 1, x + width - 1, y + 23, AREA_HEADER);
		graphics.m_280509_(x + 1, y + 23, x + width - 1, y + 24, AREA_BORDER);
		// At scale 1 the literal title is drawn at y + 8; otherwise it is centred in the 24-unit
		// header, e.g. font height 9 at scale 0.8 rounds up to 8 and gives an offset of 8.
		if (bodyTextScale() == 1f)
			graphics.m_280056_(f_96547_, title, x + 8, y + 8, TEXT, false);
		else drawText(graphics, Component.m_237113_(title), x + 8,
				y + (24 - (int) Math.ceil(f_96547_.f_92710_ * bodyTextScale())) / 2, TEXT, width - 16);
	}

	protected void borderedArea(GuiGraphics graphics, String title, int x, int y, int width, int height) {
		// Draws the same as area.
		area(graphics, title, x, y, width, height);
	}

	protected WandList list(int x, int y, int width, int height, Component empty, boolean startSelected) {
		return m_142416_(new WandList(x, y, width, height, empty, startSelected, bodyTextScale()));
	}

	protected void refresh() { m_232761_(); }

	protected <T extends AbstractWidget> T widget(T widget) { return m_142416_(widget); }

	protected void clipWidget(AbstractWidget widget, int x, int y, int width, int height) {
		Clip clip = new Clip(x, y, width, height);
		widgetClips.put(widget, clip);
		// A widget not yet in the list keeps its normal drawing and only its clicks are clipped.
		int i = f_169369_.indexOf(widget);
		if (i < 0) return;
		// Draw the widget inside a scissor region; outside the region it is drawn as not hovered
		f_169369_.set(i, (graphics, mouseX, mouseY, partialTick) -> {
			ClipRegion.enable(graphics, x, y, x + width, y + height);
			try {
				// Outside the clip the widget gets a far-off pointer, so nothing hidden under the
				// scissor shows hover.
				if (clip.contains(mouseX, mouseY))
					widget.m_88315_(graphics, mouseX, mouseY, partialTick);
				else widget.m_88315_(graphics, -1_000_000, -1_000_000, partialTick);
			} finally {
				// Sits in finally so the scissor region is released even when the widget's render
				// throws.
				graphics.m_280618_();
			}
		});
	}

	protected Button primaryButton(String key, int x, int y, int width, Runnable action) {
		return styledButton(label(key), x, y, width, action, null, true);
	}

	protected Button dangerButton(String key, int x, int y, int width, Runnable action) {
		return styledButton(label(key), x, y, width, action, null, false, true);
	}

	protected Button icon(String key, GuiIcons icon, int x, int y, Runnable action) {
		return icon(label(key), icon, x, y, action);
	}

	protected Button icon(Component message, GuiIcons icon, int x, int y, Runnable action) {
		return styledButton(message, x, y, 20, action, icon, false);
	}

	protected void tooltip(Component message) { hoverText = message; }

	protected <T extends AbstractWidget> T describe(T widget, Component message) {
		// The explanation is the widget's message, a newline, then the help text, e.g. "Save" and
		// "Writes the file" become two lines.
		explanations.put(widget, widget.m_6035_().m_6881_().m_130946_("\n").m_7220_(message));
		return widget;
	}

	private Button styledButton(Component message, int x, int y, int width,
			Runnable action, GuiIcons icon, boolean primary) {
		// Delete icons get danger styling without the caller asking for it.
		return styledButton(message, x, y, width, action, icon, primary, icon == GuiIcons.DELETE);
	}

	private Button styledButton(Component message, int x, int y, int width,
			Runnable action, GuiIcons icon, boolean primary, boolean danger) {
		// Icon buttons are always 20 high, whatever controlHeight returns.
		return styledButton(message, x, y, width, icon == null ? controlHeight() : 20,
				action, icon, primary, danger);
	}

	private Button styledButton(Component message, int x, int y, int width, int height, Runnable action,
			GuiIcons icon, boolean primary, boolean danger) {
		// The skin paints the frame and returns the text colour
		StyledButton.Skin skin = (graphics, button) -> {
			boolean exit = icon == GuiIcons.EXIT;
			boolean hovered = button.m_198029_();
			// Edge precedence: inactive, then exit, then hover.
			int edge = !button.f_93623_ ? 0xff414b59 : exit ? (hovered ? 0xffffb7af : 0xffd87d75)
					: hovered ? 0xffd8e4f2 : 0xff899db7;
			// Fill precedence: inactive, primary, exit, danger, hover; so a primary exit button
			// gets the primary fill with the exit edge.
			int fill = !button.f_93623_ ? 0xff252c36
					: primary ? (hovered ? 0xffe5c991 : 0xffd4b578)
					: exit ? (hovered ? 0xffac4852 : 0xff7c343e)
					: danger ? (hovered ? 0xff795057 : 0xff44333c)
					: hovered ? 0xff566d89 : 0xff40516a;
			graphics.m_280509_(button.m_252754_(), button.m_252907_(), button.m_252754_() + button.m_5711_(),
					button.m_252907_() + button.m_93694_(), edge);
			graphics.m_280509_(button.m_252754_() + 1, button.m_252907_() + 1, button.m_252754_() + button.m_5711_() - 1,
					button.m_252907_() + button.m_93694_() - 1, fill);
			return icon == null ? (!button.f_93623_ ? 0x77818f : primary ? 0x211d15 : TEXT)
					: (!button.f_93623_ ? 0x77818f : exit ? 0xffd2c9 : icon == GuiIcons.DELETE ? 0xf0b3aa : 0xdfe4ec);
		};
		// Icon buttons also receive this screen's tooltip method, so hovering an icon can set
		// hoverText.
		StyledButton button = icon == null
				? new StyledButton(x, y, width, height, message, ignored -> action.run(), skin)
				: new IconButton(x, y, width, height, message, icon, ignored -> action.run(), skin, this::tooltip);
		// Both predicates run per candidate at draw time, which lets navigationButton, assigned
		// only after this returns, still be centred.
		button.centeredWhen(candidate -> centeredButtonText() || candidate == navigationButton)
				.textScale(candidate -> buttonTextScale(candidate.m_93694_()))
				.truncatedHint(this::tooltip);
		return m_142416_(button);
	}

	protected EditBox input(int x, int y, int width, String value, String hint, Consumer<String> response) {
		return input(x, y, width, 20, value, hint, response);
	}

	protected EditBox input(int x, int y, int width, int height, String value, String hint, Consumer<String> response) {
		// A blank hint yields an empty component instead of a key lookup.
		Component hintMessage = hint.isBlank() ? Component.m_237119_() : label(hint);
		FlatEditBox field = bodyTextScale() == 1f
				? new FlatEditBox(f_96547_, x, y, width, height, hintMessage)
				: new WandEditBox(f_96547_, x, y, width, height, hintMessage, bodyTextScale());
		field.m_94199_(24000);
		field.m_94144_(value);
		field.m_257771_(hintMessage);
		field.m_94151_(response);
		return m_142416_(field);
	}

	protected Component shorten(Component value, int width) {
		if (f_96547_.m_92852_(value) <= width) return value;
		// The result is a plain literal built from getString, so any styling is lost; Math.max
		// keeps the available width from going negative for very narrow targets.
		return Component.m_237113_(f_96547_.m_92834_(value.getString(),
				Math.max(0, width - f_96547_.m_92895_("…"))) + "…");
	}

	protected void drawText(GuiGraphics graphics, Component message, int x, int y,
			int color, int width) {
		float scale = bodyTextScale();
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_252880_(x, y, 0.0F);
		graphics.m_280168_().m_85841_(scale, scale, 1.0F);
		// Width is divided by scale because truncation is measured in unscaled font units; width
		// 200 at scale 0.8 allows 250 units of text.
		graphics.m_280614_(f_96547_, shorten(message, (int) (width / scale)), 0, 0, color, false);
		graphics.m_280168_().m_85849_();
	}

	protected void headingBar(GuiGraphics graphics, Component title, int x, int y, int width) {
		graphics.m_280509_(x, y, x + width, y + 24, AREA_HEADER);
		// A two-unit gold accent stripe on the left edge of the bar.
		graphics.m_280509_(x, y, x + 2, y + 24, 0xffe7c98b);
		drawText(graphics, title, x + 10, y + 6, TEXT, width - 20);
	}

	protected void section(GuiGraphics graphics, String title, int x, int y, int right) {
		graphics.m_280509_(x, y, right, y + 20, AREA_BORDER);
		graphics.m_280509_(x + 1, y + 1, right - 1, y + 19, AREA_HEADER);
		// Unlike area, the title here is a key suffix passed through label.
		graphics.m_280614_(f_96547_, label(title), x + 8, y + 6, TEXT, false);
	}

	protected void content(GuiGraphics graphics) {}
	/**
	 * Subclasses override either overload; the pointer-aware one falls back to the plain one.
	 */
	protected void content(GuiGraphics graphics, int mouseX, int mouseY) { content(graphics); }
	protected void hoverContent(int mouseX, int mouseY) {}
	/**
	 * Zero at the root and one more per popup level; each level is lifted 400 units in depth.
	 */
	private int layerDepth() { return isPopup() ? parent.layerDepth() + 1 : 0; }

	@Override public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
		renderLayer(graphics, mouseX, mouseY, partialTick, true);
	}

	// Popups draw their parents first, without interaction, then stack above them in depth
	private void renderLayer(GuiGraphics graphics, int mouseX, int mouseY, float partialTick,
			boolean topLayer) {
		// The parent gets a far-off pointer and topLayer false, so it shows no hover and collects
		// no tooltip.
		if (isPopup()) parent.renderLayer(graphics, -1_000_000, -1_000_000, partialTick, false);
		graphics.m_280262_();
		graphics.m_280168_().m_85836_();
		graphics.m_280168_().m_85837_(0.0, 0.0, layerDepth() * 400D);
		// Dims the whole window, less strongly for popups since the parent already lies beneath.
		graphics.m_280509_(0, 0, f_96543_, f_96544_, isPopup() ? 0x88000000 : 0xad000000);
		graphics.m_280168_().m_85836_();
		// From here until the matching pop, drawing uses panel coordinates.
		graphics.m_280168_().m_85837_(originX, originY, 0.0);
		graphics.m_280168_().m_85841_((float) viewport.scale(), (float) viewport.scale(), 1f);
		if (isPopup()) graphics.m_280509_(left - 5, top - 5, right + 5, bottom + 5, AREA_BORDER);
		graphics.m_280509_(left - 4, top - 4, right + 4, bottom + 4,
				isPopup() ? 0xff19202c : 0xf019202c);
		graphics.m_280509_(left - 4, top - 4, right + 4, top - 3, AREA_BORDER);
		if (showsTitle()) {
			drawText(graphics, m_96636_(), left + framePadding(), top + 14, TEXT,
					Math.max(0, headerContentEnd - left - framePadding()));
			graphics.m_280509_(left + framePadding(), top + 33, right - framePadding(), top + 34, ROW_BORDER);
		}
		graphics.m_280509_(left + framePadding(), footerTop(), right - framePadding(), footerTop() + 1, ROW_BORDER);
		// Content and widgets receive the pointer in panel coordinates.
		int localMouseX = (int) localX(mouseX), localMouseY = (int) localY(mouseY);
		hoverText = null;
		content(graphics, localMouseX, localMouseY);
		super.m_88315_(graphics, localMouseX, localMouseY, partialTick);
		// Only the top layer gathers hints: list hints overwrite content and widget tooltips,
		// explanations overwrite those, and hoverContent runs only if nothing is set.
		if (topLayer) for (GuiEventListener child : m_6702_()) if (child instanceof WandList scrollList) {
			Component scrollHint = scrollList.hoverText((int) localX(mouseX), (int) localY(mouseY));
			if (scrollHint != null) hoverText = scrollHint;
		}
		if (topLayer) explanations.forEach((target, text) -> {
			if (target.f_93624_ && (target.m_274382_()
					|| (target.m_93696_() && f_96541_.m_264529_().m_264505_())))
				hoverText = text;
		});
		if (topLayer && hoverText == null)
			hoverContent(localMouseX, localMouseY);
		graphics.m_280168_().m_85849_();
		// Drawn after the panel transform is popped, so the tooltip uses the raw window pointer,
		// slightly larger than the panel scale; lower layers reset their tooltip state instead.
		if (topLayer) tooltipRenderer.render(graphics, f_96547_, hoverText, mouseX, mouseY,
				f_96543_, f_96544_, (float) viewport.scale() * 1.15F);
		else tooltipRenderer.reset();
		graphics.m_280262_();
		graphics.m_280168_().m_85849_();
	}

	@Override public void m_86600_() {
		m_6702_().forEach(child -> {
			// Each edit box child is ticked, then the shared context expires old inspections.
			if (child instanceof EditBox field) field.m_94120_();
		});
		if (context() != null) context().expireInspections();
	}
	private boolean editingBusy() {
		return (author() != null && author().busy())
				|| (questAuthor() != null && questAuthor().busy());
	}

	@Override public boolean m_6375_(double mouseX, double mouseY, int button) {
		// While busy, every click counts as handled and reaches no widget.
		if (editingBusy()) return true;
		// Widgets clicked outside their clip region are disabled for the duration of this click
		ArrayList<AbstractWidget> disabled = new ArrayList<>();
		widgetClips.forEach((widget, clip) -> {
			if (widget.f_93623_ && !clip.contains(localX(mouseX), localY(mouseY))) {
				widget.f_93623_ = false; disabled.add(widget);
			}
		});
		try {
			// Popups report every click as handled, so clicks never fall through to the screen
			// beneath; the finally restores only widgets this click disabled, leaving already
			// inactive ones inactive.
			return super.m_6375_(localX(mouseX), localY(mouseY), button) || isPopup();
		} finally { disabled.forEach(widget -> widget.f_93623_ = true); }
	}

	@Override public boolean m_5534_(char codePoint, int modifiers) {
		if (editingBusy()) return true;
		return super.m_5534_(codePoint, modifiers);
	}

	@Override public boolean m_7933_(int key, int scan, int modifiers) {
		if (editingBusy()) return true;
		return super.m_7933_(key, scan, modifiers);
	}

	@Override public void m_94757_(double x, double y) {
		super.m_94757_(localX(x), localY(y));
	}

	@Override public boolean m_6348_(double mouseX, double mouseY, int button) {
		// A captured pointer is released first and then the event is consumed.
		if (PointerCapture.release(this, localX(mouseX), localY(mouseY), button)) return true;
		return super.m_6348_(localX(mouseX), localY(mouseY), button);
	}

	@Override public boolean m_7979_(double mouseX, double mouseY, int button,
			double dragX, double dragY) {
		// Drag deltas go through toLocal rather than localX, because a delta carries no origin
		// offset.
		return super.m_7979_(localX(mouseX), localY(mouseY), button,
				viewport.toLocal(dragX), viewport.toLocal(dragY));
	}

	@Override public boolean m_6050_(double mouseX, double mouseY, double amount) {
		// Popups consume every scroll, like clicks.
		return super.m_6050_(localX(mouseX), localY(mouseY), amount) || isPopup();
	}

	@Override public void m_7379_() { f_96541_.m_91152_(parent); }
	@Override public boolean m_7043_() { return false; }

	/**
	 * Half-open bounds: with x 10 and width 5, 10 and 14.9 are inside but 15 is not.
	 */
	private record Clip(int x, int y, int width, int height) {
		boolean contains(double pointerX, double pointerY) {
			return pointerX >= x && pointerY >= y
					&& pointerX < x + width && pointerY < y + height;
		}
	}
}
