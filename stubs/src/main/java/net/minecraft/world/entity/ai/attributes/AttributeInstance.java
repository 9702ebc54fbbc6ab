// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraft.world.entity.ai.attributes;

/** One entity's value of an attribute. There are no modifiers here, so the value is the base value. */
public class AttributeInstance {
    private final Attribute attribute;
    private double baseValue;

    public AttributeInstance(Attribute attribute) {
        this(attribute, attribute.defaultValue());
    }

    public AttributeInstance(Attribute attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = attribute.sanitize(baseValue);
    }

    public Attribute attribute() {
        return attribute;
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void m_22100_(double value) {
        // Clamped when set here; Minecraft keeps the raw base and clamps only the computed value.
        this.baseValue = attribute.sanitize(value);
    }

    public double getValue() {
        return baseValue;
    }
}
