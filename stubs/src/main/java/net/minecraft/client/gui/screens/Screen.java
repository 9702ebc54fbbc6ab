// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * A screen: a title, the widgets its init() adds, and input handed to them. A click goes to the
 * first child (in the order added) that takes it, which then gets the focus; a drag goes to the
 * focused child while the left button is held; a release, and the wheel, go to the child under
 * the pointer; keys and typed characters go to the focused child. Escape closes the screen.
 *
 * <p>The host opens a screen through {@code Minecraft.m_91152_}, which calls
 * {@link #m_6575_}; it draws it with {@link #renderWithTooltip} onto a {@link GuiGraphics} whose
 * recorded text it then reads; it sends input through {@link #m_6375_} and {@link #m_6348_}
 * (a click is a press and a release), {@link #m_7933_} (keys, GLFW codes), {@link #m_5534_}
 * (typed characters), {@link #m_6050_} (wheel) and {@link #m_7979_} (drag), and
 * ticks it with {@link #m_86600_}. {@link #setHeldModifiers} tells it which modifier keys are
 * down.
 */
public abstract class Screen implements ContainerEventHandler, Renderable {
    private static final int KEY_ESCAPE = 256;
    private static final int MOD_SHIFT = 1;
    private static int heldModifiers;

    public Minecraft f_96541_;
    public Font f_96547_;
    public int f_96543_;
    public int f_96544_;
    protected final Component f_96539_;
    protected final List<Renderable> f_169369_ = new ArrayList<>();
    private final List<GuiEventListener> children = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;
    private Tooltip deferredTooltip;
    private ClientTooltipPositioner deferredPositioner;

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** Tells the screens which modifier keys (GLFW modifier bits) are held down. */
    public static void setHeldModifiers(int modifiers) {
        heldModifiers = modifiers;
    }

    public static boolean m_96638_() {
        // Read from the bits setHeldModifiers sets; Minecraft asks GLFW whether either shift key
        // is down.
        return (heldModifiers & MOD_SHIFT) != 0;
    }

    /** The lines of an item's tooltip: its name. */
    public static List<Component> m_280152_(Minecraft minecraft, ItemStack stack) {
        // Only the name here; Minecraft returns the stack's full tooltip lines for that player,
        // with enchantments and the like.
        return new ArrayList<>(List.of(stack.m_41786_()));
    }

    public Component m_96636_() {
        return f_96539_;
    }

    /** Opens the screen at the given size: the widgets are built anew by init(). */
    public final void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        // The widgets are always rebuilt and no event is posted; Forge's Screen posts
        // ScreenEvent.Init.Pre and Post around init().
        m_232761_();
    }

    /** Gives the screen a new size: the widgets are built anew. */
    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    protected void m_7856_() {
    }

    /** Builds the widgets again. */
    protected void m_232761_() {
        f_169369_.clear();
        children.clear();
        m_7522_(null);
        m_7856_();
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T m_7787_(T widget) {
        children.add(widget);
        return widget;
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    public GuiEventListener m_7222_() {
        return focused;
    }

    @Override
    public void m_7522_(GuiEventListener listener) {
        if (focused != null && focused != listener) focused.setFocused(false);
        focused = listener;
        if (listener != null) listener.setFocused(true);
    }

    protected void m_264313_(GuiEventListener listener) {
        m_7522_(listener);
    }

    @Override
    public void m_7897_(boolean dragging) {
        this.dragging = dragging;
    }

    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(f_169369_)) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the screen, then the tooltip a widget asked for during the drawing (its text split to
     * 170 px, placed by its positioner).
     */
    public void renderWithTooltip(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        deferredTooltip = null;
        m_88315_(graphics, mouseX, mouseY, partialTick);
        if (deferredTooltip == null) return;
        List<FormattedCharSequence> lines = f_96547_.m_92923_(deferredTooltip.message(), 170);
        int width = 0;
        for (FormattedCharSequence line : lines) width = Math.max(width, f_96547_.m_92724_(line));
        int height = lines.size() * (f_96547_.f_92710_ + 1);
        int[] at = deferredPositioner.position(f_96543_, f_96544_, mouseX, mouseY, width, height);
        for (int i = 0; i < lines.size(); i++) {
            // Only the text is drawn; Minecraft also draws the tooltip's background and border
            // around it.
            graphics.m_280649_(f_96547_, lines.get(i), at[0], at[1] + i * (f_96547_.f_92710_ + 1), 0xFFFFFFFF, true);
        }
        deferredTooltip = null;
    }

    public void m_262791_(Tooltip tooltip, ClientTooltipPositioner positioner, boolean focused) {
        // The flag is ignored, so the last call in a pass wins; Minecraft keeps the first tooltip
        // of a pass unless the flag is set.
        deferredTooltip = tooltip;
        deferredPositioner = positioner;
    }

    /** Draws the dimmed background: nothing is drawn. */
    public void m_280273_(GuiGraphics graphics) {
    }

    public void m_86600_() {
    }

    public void m_7861_() {
    }

    public boolean m_7043_() {
        return true;
    }

    public void m_7379_() {
        f_96541_.m_91152_(null);
    }

    /** Acts on the click event of a clicked text's style; no event is acted on here. */
    public boolean m_5561_(Style style) {
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                if (button == 0) m_7897_(true);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        m_7897_(false);
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        GuiEventListener child = childAt(mouseX, mouseY);
        return child != null && child.m_6050_(mouseX, mouseY, delta);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Escape always closes here, and Tab and the arrow keys move no focus; Minecraft first
        // asks shouldCloseOnEsc and moves focus with those keys.
        if (keyCode == KEY_ESCAPE) {
            m_7379_();
            return true;
        }
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    private GuiEventListener childAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children) if (child.m_5953_(mouseX, mouseY)) return child;
        return null;
    }
}
