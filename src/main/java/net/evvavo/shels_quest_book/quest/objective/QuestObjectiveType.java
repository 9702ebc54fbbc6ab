/*
 * Base for objective kinds. Each kind pairs a required validator for an objective definition with
 * an optional sampler that reads a live value from a player, and may widen how an observed target
 * id is matched. The static helpers are shared building blocks for those validators and samplers:
 * tag rejection, data key checks, inventory counts and statistic sums.
 */
package net.evvavo.shels_quest_book.quest.objective;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.StatType;
import net.minecraft.world.item.ItemStack;
import net.evvavo.shels_quest_book.api.authoring.AuthoringContent;
import net.evvavo.shels_quest_book.api.authoring.AuthoringParameter;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.definition.RegistryTargets;
import net.evvavo.shels_quest_book.quest.item.QuestItemMatcher;

public abstract class QuestObjectiveType implements AuthoringContent {
    private final Consumer<QuestDefinition.Objective> validator;
    /**
     * May be null, and sample then returns null for every call on that type.
     */
    private final BiFunction<ServerPlayer, QuestDefinition.Objective, Integer> sampler;

    protected QuestObjectiveType(
            Consumer<QuestDefinition.Objective> validator,
            BiFunction<ServerPlayer, QuestDefinition.Objective, Integer> sampler) {
        this.validator = Objects.requireNonNull(validator);
        this.sampler = sampler;
    }

    @Override
    public abstract List<AuthoringParameter> editorParameters();

    public void validate(QuestDefinition.Objective objective) {
        this.validator.accept(objective);
    }

    public Integer sample(ServerPlayer player, QuestDefinition.Objective objective) {
        return this.sampler == null ? null : this.sampler.apply(player, objective);
    }

    /**
     * Plain string equality. Kinds that match against a registry override this.
     */
    public boolean matchesTarget(QuestDefinition.Objective objective, String actualTarget) {
        return objective.target().equals(actualTarget);
    }

    protected static void exact(QuestDefinition.Objective objective) {
        if (objective.target().startsWith("#")) {
            throw new IllegalArgumentException("此目标不支持注册表标签：" + objective.type());
        }
    }

    /**
     * Sums the sizes of matching stacks over every slot into a long, then caps the total at the
     * goal. With count 10 and two matching stacks of 64, the result is 10.
     */
    protected static int countItems(ServerPlayer player, QuestDefinition.Objective objective) {
        long count = 0;
        QuestItemMatcher matcher = new QuestItemMatcher(objective);
        for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (matcher.matches(stack)) {
                count += stack.m_41613_();
            }
        }
        return (int) Math.min(count, objective.count());
    }

    protected static <T> int statistic(ServerPlayer player, StatType<T> type, String target) {
        long total = RegistryTargets.holders(type.m_12893_(), target)
                .mapToLong(holder -> player.m_8951_().m_13015_(type.m_12902_(holder.m_203334_())))
                .sum();
        // Capped so that a large summed statistic does not wrap when narrowed to int.
        return (int) Math.min(Integer.MAX_VALUE, total);
    }

    protected static ResourceLocation id(QuestDefinition.Objective objective) {
        return RegistryTargets.targetId(objective.target());
    }

    /**
     * A missing key gives the fallback. A key holding anything other than a JSON string is
     * rejected.
     */
    protected static String string(QuestDefinition.Objective objective, String key, String fallback) {
        JsonObject data = objective.data();
        if (!data.has(key)) {
            return fallback;
        }
        if (!data.get(key).isJsonPrimitive() || !data.getAsJsonPrimitive(key).isString()) {
            throw new IllegalArgumentException(key + " 必须为字符串");
        }
        return data.get(key).getAsString();
    }

    protected static void single(QuestDefinition.Objective objective, String... allowedFields) {
        fields(objective, allowedFields);
        // Any goal other than exactly 1 is rejected, so these objectives are either done or not.
        if (objective.count() != 1) {
            throw new IllegalArgumentException("地点和进度目标的数量必须为 1");
        }
    }

    protected static void fields(QuestDefinition.Objective objective, String... allowedFields) {
        List<String> allowed = List.of(allowedFields);
        for (String key : objective.data().keySet()) {
            // location is accepted on every objective. Any other key must appear in allowedFields.
            if (!key.equals("location") && !allowed.contains(key)) {
                throw new IllegalArgumentException("生存目标包含未知参数：" + key);
            }
        }
    }
}
