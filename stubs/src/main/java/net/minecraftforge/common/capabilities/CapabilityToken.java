// Stand-in for the host (Minecraft, Forge or brigadier), written from the mod's calls; not the real class.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Made as an anonymous subclass (new CapabilityToken&lt;X&gt;() {}) so that the type argument X can
 * be read back from the subclass.
 */
public abstract class CapabilityToken<T> {
    /** The name of the type argument, as Class.getName() gives it for a plain class. */
    String getType() {
        // Read by reflection here, while Forge fills this method in with a class transformer.
        Type superclass = getClass().getGenericSuperclass();
        if (!(superclass instanceof ParameterizedType parameterized)) {
            throw new IllegalStateException("CapabilityToken must be created as an anonymous subclass with a type argument");
        }
        Type argument = parameterized.getActualTypeArguments()[0];
        return argument instanceof Class<?> type ? type.getName() : argument.getTypeName();
    }
}
