/*
 * Keeps a registry of named text placeholders, each a function from a DialogueTextContext to a
 * Component. The static block registers fixed ids for player, speaker and world values. known and
 * resolve also accept three open-ended families: "player.attribute.<id>", "speaker.attribute.<id>"
 * and "player.score.<objective>". These are parsed on each call, not stored. Numeric values go
 * through number, which rounds to at most two decimal places.
 */
package net.evvavo.shels_quest_book.dialogue.text;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.scores.Objective;
import net.minecraftforge.registries.ForgeRegistries;

public class DialogueParameters {
    /**
     * LinkedHashMap keeps registration order; register and ids lock on the class, while known and
     * resolve read without locking.
     */
    private static final Map<String, Function<DialogueTextContext, Component>> RESOLVERS = new LinkedHashMap<>();

    static {
        register("player.name", context -> context.player().m_5446_());
        register("player.health", context -> number(context.player().m_21223_()));
        register("player.max_health", context -> number(context.player().m_21233_()));
        register("player.food", context -> number(context.player().m_36324_().m_38702_()));
        register("player.level", context -> number(context.player().f_36078_));
        register("player.experience", context -> number(context.player().f_36079_));
        register("player.score", context -> number(context.player().m_36344_()));
        register("player.x", context -> number(context.player().m_20183_().m_123341_()));
        register("player.y", context -> number(context.player().m_20183_().m_123342_()));
        register("player.z", context -> number(context.player().m_20183_().m_123343_()));
        register("speaker.name", context -> context.speaker() == null
                ? context.speakerName() : context.speaker().m_5446_());
        // A speaker that is absent or not a LivingEntity reads as 0.
        register("speaker.health", context -> number(context.speaker() instanceof LivingEntity living
                ? living.m_21223_() : 0.0));
        register("speaker.max_health", context -> number(context.speaker() instanceof LivingEntity living
                ? living.m_21233_() : 0.0));
        // world.time is the m_46468_ value modulo 24000 and world.day its floor quotient; floorMod
        // and floorDiv keep negatives in range, so -1 gives time 23999 and day -1.
        register("world.time", context -> number(Math.floorMod(context.world().m_46468_(), 24_000L)));
        register("world.day", context -> number(Math.floorDiv(context.world().m_46468_(), 24_000L)));
        register("world.dimension", context -> Component.m_237113_(context.world().m_46472_().m_135782_().toString()));
        // Uses the thunder key when m_46470_ is true, otherwise rain when m_46471_ is true,
        // otherwise clear.
        register("world.weather", context -> Component.m_237115_(
                "dialogue.shels_quest_book.weather." + (context.world().m_46470_() ? "thunder"
                        : context.world().m_46471_() ? "rain" : "clear")));
    }

    private DialogueParameters() {
    }

    /**
     * Lists only the fixed registered ids, sorted; the prefix families are not included.
     */
    public static synchronized List<String> ids() {
        return RESOLVERS.keySet().stream().sorted().toList();
    }

    public static synchronized void register(
            String id,
            Function<DialogueTextContext, Component> resolver
    ) {
        // A null or blank id throws, and a null resolver throws from requireNonNull. A duplicate
        // id throws and keeps the first resolver.
        if (id == null || id.isBlank()) {
            throw new IllegalArgumentException("参数标识不能为空");
        }
        if (RESOLVERS.putIfAbsent(id, Objects.requireNonNull(resolver)) != null) {
            throw new IllegalArgumentException("对话参数重复注册：" + id);
        }
    }

    public static boolean known(String id) {
        // For attributes only the prefix is checked, via attributeId, so an id naming no
        // registered attribute still counts as known and later resolves to 0. "player.score." with
        // nothing after it is unknown.
        return RESOLVERS.containsKey(id)
                || attributeId(id, "player.attribute.") != null
                || attributeId(id, "speaker.attribute.") != null
                || id.startsWith("player.score.") && id.length() > "player.score.".length();
    }

    /**
     * Fixed ids win over the prefix families; a resolver that returns null throws, and an id
     * matching nothing throws.
     */
    public static Component resolve(String id, DialogueTextContext context) {
        var resolver = RESOLVERS.get(id);
        if (resolver != null) {
            return Objects.requireNonNull(resolver.apply(context),
                    "对话参数不能返回空值：" + id);
        }

        var attribute = attributeId(id, "player.attribute.");
        if (attribute != null) {
            return attribute(context.player(), attribute);
        }

        attribute = attributeId(id, "speaker.attribute.");
        if (attribute != null) {
            return attribute(context.speaker(), attribute);
        }

        // "player.score.kills" looks up objective "kills"; a missing objective or no score for the
        // player gives 0.
        if (id.startsWith("player.score.") && id.length() > "player.score.".length()) {
            var scoreboard = context.world().m_6188_();
            var objective = scoreboard.m_83477_(
                    id.substring("player.score.".length()));
            var player = context.player().m_6302_();
            return number(objective != null && scoreboard.m_83461_(player, objective)
                    ? scoreboard.m_83471_(player, objective).m_83400_() : 0);
        }
        throw new IllegalArgumentException("未注册的对话参数：" + id);
    }

    private static ResourceLocation attributeId(String id, String prefix) {
        return id.startsWith(prefix) ? ResourceLocation.m_135820_(id.substring(prefix.length())) : null;
    }

    private static Component attribute(Entity entity, ResourceLocation id) {
        var attribute = ForgeRegistries.ATTRIBUTES.getValue(id);
        // A non-living entity, an unregistered attribute or an entity without that attribute
        // instance all give 0.
        return number(entity instanceof LivingEntity living && attribute != null
                && living.m_21051_(attribute) != null ? living.m_21133_(attribute) : 0);
    }

    /**
     * Rounds half-up to two places and strips trailing zeros: 20.0 becomes "20" and 7.125 becomes
     * "7.13". NaN and infinities are printed with Double.toString.
     */
    private static Component number(double value) {
        return Component.m_237113_(Double.isFinite(value)
                ? BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString() : Double.toString(value));
    }
}
