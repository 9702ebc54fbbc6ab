/*
 * Builds a DialogueTemplate through chained calls: DialogueBuilder collects the speaker, the nodes
 * keyed by id in declaration order, an entry node id or a runtime entry selector, a display name,
 * lifecycle callbacks and default argument names. Each node(...) call creates a NodeBuilder seeded
 * with the builder's current speaker and arguments, runs the caller's configuration, and stores
 * the finished node at once, so arguments(...) only reaches nodes declared after it. Choices are
 * assembled by ChoiceBuilder as an ordered action queue plus show and enable conditions. build()
 * then refuses to run unless an entry was declared.
 */
package net.evvavo.shels_quest_book.dialogue.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.evvavo.shels_quest_book.action.ActionContext;
import net.evvavo.shels_quest_book.action.DialogueAction;
import net.evvavo.shels_quest_book.action.content.CustomAction;
import net.evvavo.shels_quest_book.condition.Condition;
import net.evvavo.shels_quest_book.condition.logic.AllCondition;
import net.evvavo.shels_quest_book.condition.quest.CanAcceptCondition;
import net.evvavo.shels_quest_book.condition.quest.CanConfirmCondition;
import net.evvavo.shels_quest_book.content.callback.LifecycleCallbacks;
import net.evvavo.shels_quest_book.dialogue.model.Dialogue;
import net.evvavo.shels_quest_book.dialogue.model.DialogueTemplate;
import net.evvavo.shels_quest_book.dialogue.text.DialogueMessage;
import net.evvavo.shels_quest_book.dialogue.text.DialogueTextContext;

/**
 * 用链式代码创建交互与对话树。
 */
public class DialogueBuilder {

    private final String speaker;

    /**
     * Declaration order matters: in selector mode, build() takes the first declared node as the
     * anchor.
     */
    private final Map<String, DialogueTemplate.Node> nodes = new LinkedHashMap<>();
    /**
     * Three states: null means no entry was declared, the empty string marks selector mode, and
     * anything else is a fixed node id, which is not checked against the declared nodes.
     */
    private String entryNode;
    private Function<DialogueTextContext, String> entrySelector;
    private String displayName = "";
    private LifecycleCallbacks callbacks = LifecycleCallbacks.EMPTY;
    /**
     * Replaced rather than appended by arguments(...); each NodeBuilder captures whatever list is
     * current when node(...) is called.
     */
    private List<String> arguments = List.of("player.name");

    private DialogueBuilder(String speaker) {
        this.speaker = Objects.requireNonNull(speaker);
    }

    /**
     * 创建使用指定说话人翻译键的构建器。
     */
    public static DialogueBuilder create(String speaker) {
        return new DialogueBuilder(speaker);
    }

    /**
     * 创建使用默认说话人翻译键的构建器。
     */
    public static DialogueBuilder create() {
        return new DialogueBuilder("dialogue.shels_quest_book.default_speaker");
    }

    public DialogueBuilder displayName(String name) {
        Dialogue.requireDisplayName(name);
        this.displayName = name;
        return this;
    }

    public DialogueBuilder entryNode(String id) {
        Dialogue.requireNodeId(id);
        // Both entryNode overloads share this guard because both leave entryNode non-null, so
        // calling either one after the other throws.
        if (this.entryNode != null) {
            throw new IllegalArgumentException("入口节点只能声明一次");
        }
        this.entryNode = id;
        return this;
    }

    /**
     * 根据运行时条件动态选择入口节点。
     */
    public DialogueBuilder entryNode(Function<DialogueTextContext, String> selector) {
        Objects.requireNonNull(selector);
        if (this.entryNode != null) {
            throw new IllegalArgumentException("入口节点只能声明一次");
        }
        // The empty string lets build() pass its null check and pick the first declared node as
        // the anchor, while the selector itself is handed to the template.
        this.entryNode = "";
        this.entrySelector = selector;
        return this;
    }

    /**
     * 声明节点共享的本地化参数名称。默认提供当前玩家名称。
     */
    public DialogueBuilder arguments(String... parameters) {
        // List.of copies the array and throws on a null element. Nodes already declared keep the
        // list they captured.
        this.arguments = List.of(parameters);
        return this;
    }

    /**
     * 创建一个对话节点。
     */
    public DialogueBuilder node(String id, Consumer<NodeBuilder> configure) {
        Dialogue.requireNodeId(id);
        // The duplicate check runs before configure, so a repeated id fails without running the
        // caller's callback.
        if (nodes.containsKey(id)) {
            throw new IllegalArgumentException("节点标识重复：" + id);
        }
        NodeBuilder node = new NodeBuilder(id, speaker, arguments);
        configure.accept(node);
        // The node is built and stored as soon as configure returns.
        nodes.put(id, node.build());
        return this;
    }

    /**
     * 追加进入对话时执行的回调。
     */
    public DialogueBuilder onStart(DialogueAction... actions) {
        // The result of with is reassigned, so callbacks starts from EMPTY and collects actions
        // under the "on_start" key; onComplete and onEnd do the same with their own keys.
        this.callbacks = callbacks.with("on_start", actions);
        return this;
    }

    /**
     * 追加对话完成时执行的回调。
     */
    public DialogueBuilder onComplete(DialogueAction... actions) {
        this.callbacks = callbacks.with("on_complete", actions);
        return this;
    }

    /**
     * 追加对话结束时执行的回调。
     */
    public DialogueBuilder onEnd(DialogueAction... actions) {
        this.callbacks = callbacks.with("on_end", actions);
        return this;
    }

    public DialogueTemplate build() {
        if (entryNode == null) {
            throw new IllegalArgumentException("缺少入口节点，请使用 entryNode(节点ID) 显式声明");
        }
        // Example: entryNode(ctx -> ...) followed by nodes "intro" and "shop" gives anchor
        // "intro"; selector mode with no nodes throws. A fixed id is used as is.
        String anchor = entryNode.isEmpty()
                ? nodes.keySet().stream().findFirst().orElseThrow(() -> new IllegalArgumentException("对话至少需要一个节点"))
                : entryNode;
        return new DialogueTemplate(anchor, nodes, callbacks, displayName, entrySelector);
    }

    /**
     * 单个节点构建器。
     */
    public static class NodeBuilder {
        private final String id;
        private final List<String> messages = new ArrayList<>();
        /**
         * Maps an index in messages to the message resolved at runtime; the slot at that index
         * only holds a placeholder key.
         */
        private final Map<Integer, DialogueMessage<?>> dynamicMessages = new LinkedHashMap<>();
        private final List<DialogueTemplate.Choice> choices = new ArrayList<>();
        private final List<DialogueAction> onEnter = new ArrayList<>();
        private String speaker;
        /**
         * The empty string stands for no continuation node.
         */
        private String nextNode = "";
        /**
         * A separate flag is needed because nextNode starts as "" and cannot show whether
         * nextNode(...) was already called.
         */
        private boolean continuationDeclared;
        private List<String> arguments;

        private NodeBuilder(String id, String speaker, List<String> arguments) {
            this.id = id;
            this.speaker = speaker;
            this.arguments = arguments;
        }

        public NodeBuilder speaker(String value) {
            this.speaker = Objects.requireNonNull(value);
            return this;
        }

        public NodeBuilder arguments(String... parameters) {
            this.arguments = List.of(parameters);
            return this;
        }

        /**
         * 注册进入当前节点时执行的动作。
         */
        public NodeBuilder onEnter(DialogueAction... steps) {
            onEnter.addAll(List.of(steps));
            return this;
        }

        /**
         * 设置正文；多条文本会按顺序显示。不传文本时抛出异常，以避免创建空白节点。
         */
        public NodeBuilder messages(String... text) {
            // An empty call is rejected so no blank node is created. Every string is validated
            // before any is added, so one bad string leaves messages unchanged.
            if (text.length == 0) {
                throw new IllegalArgumentException("messages 至少需要一条台词");
            }
            for (String message : text) {
                Dialogue.requireMessage(message);
            }
            messages.addAll(List.of(text));
            return this;
        }

        /**
         * 设置运行时解析的正文。
         */
        public NodeBuilder messages(DialogueMessage<?> first, DialogueMessage<?>... remaining) {
            // The separate first parameter makes at least one message necessary at compile time.
            dynamicMessage(first);
            for (DialogueMessage<?> message : remaining) {
                dynamicMessage(message);
            }
            return this;
        }

        /**
         * 使用文本组件作为正文；每条组件保存一份副本。
         */
        public NodeBuilder messages(Component first, Component... remaining) {
            componentMessage(first);
            for (Component message : remaining) {
                componentMessage(message);
            }
            return this;
        }

        private void componentMessage(Component message) {
            // The plain string of the component is validated, then a copy is taken; the lambda
            // returns that same copy for every context.
            Dialogue.requireMessage(Objects.requireNonNull(message).getString());
            Component text = DialogueMessage.copy(message);
            dynamicMessage(context -> text);
        }

        // 在正文中放入占位键，实际文本按索引由 dynamicMessages 提供
        private void dynamicMessage(DialogueMessage<?> message) {
            Objects.requireNonNull(message);
            // The key is the index the placeholder is about to take. Example: messages("a", "b")
            // then messages(dyn) gives messages ["a", "b", placeholder] and dynamicMessages {2:
            // dyn}, so mixed static and dynamic lines keep their order.
            dynamicMessages.put(messages.size(), message);
            messages.add("dialogue.shels_quest_book.dynamic_message");
        }

        public NodeBuilder nextNode(String target) {
            Dialogue.requireNodeId(target);
            // A second call throws even if it names the same target.
            if (continuationDeclared) {
                throw new IllegalArgumentException("后续节点只能声明一次：" + id);
            }
            continuationDeclared = true;
            this.nextNode = target;
            return this;
        }

        /**
         * 添加进入指定节点的选择；目标为空时关闭对话。
         */
        public NodeBuilder choice(String text, String target) {
            return choice(text, target, ignored -> {});
        }

        /**
         * 添加进入指定节点的选择，并在进入目标前执行配置的动作。
         */
        public NodeBuilder choice(String text, String target, Consumer<ChoiceBuilder> configure) {
            ChoiceBuilder option = new ChoiceBuilder(text);
            // configure runs before the navigation action is appended, so the configured actions
            // come first and goTo or close comes last. An empty target appends close instead of
            // goTo.
            configure.accept(option);
            if (target.isEmpty()) {
                option.close();
            } else {
                option.goTo(target);
            }
            choices.add(option.build());
            return this;
        }

        /**
         * 添加一个只执行已配置动作的选择。
         */
        public NodeBuilder choice(String text, Consumer<ChoiceBuilder> configure) {
            // No navigation action is appended; the choice does only what configure added.
            ChoiceBuilder option = new ChoiceBuilder(text);
            configure.accept(option);
            choices.add(option.build());
            return this;
        }

        public NodeBuilder close(String text) {
            return choice(text, "");
        }

        /**
         * 添加打开任务日志的选择。
         */
        public NodeBuilder journal(String text) {
            return choice(text, option -> option.actions(DialogueAction.journal()));
        }

        /**
         * 添加与当前实体交互的选择。
         */
        public NodeBuilder interactEntity(String text) {
            return choice(text, ChoiceBuilder::interactEntity);
        }

        public NodeBuilder accept(String text, String quest) {
            // The target defaults to this node's own id, so after accepting, the dialogue
            // re-enters the current node.
            return accept(text, id, quest);
        }

        public NodeBuilder accept(String text, String target, String quest) {
            // Appends the accept action, then showIf hides the choice when CanAcceptCondition
            // fails, and the navigation step from the three-argument choice follows the accept
            // action.
            return choice(text, target, option -> option
                    .actions(DialogueAction.accept(quest))
                    .showIf(new CanAcceptCondition(quest)));
        }

        public NodeBuilder confirm(String text, String quest) {
            return confirm(text, id, quest);
        }

        public NodeBuilder confirm(String text, String target, String quest) {
            // Same pattern as accept, with the confirm action and CanConfirmCondition controlling
            // visibility.
            return choice(text, target, option -> option
                    .actions(DialogueAction.confirm(quest))
                    .showIf(new CanConfirmCondition(quest)));
        }

        private DialogueTemplate.Node build() {
            return new DialogueTemplate.Node(speaker, messages, choices, nextNode, arguments, onEnter, dynamicMessages);
        }
    }

    /**
     * 选择构建器。进入节点和关闭也使用同一条动作队列表达。
     */
    public static class ChoiceBuilder {
        private final String text;
        /**
         * The actions are stored in the order they are added; navigation (goTo, back, close) is
         * just another entry in this queue.
         */
        private final List<DialogueAction> actions = new ArrayList<>();
        /**
         * A static switch kept apart from enabledIf; both are passed to the built choice.
         */
        private boolean enabled = true;
        private Condition showIf = Condition.ALWAYS;
        private Condition enabledIf = Condition.ALWAYS;

        private ChoiceBuilder(String text) {
            this.text = text;
        }

        /**
         * 追加一个或多个同步动作。
         */
        public ChoiceBuilder actions(DialogueAction... steps) {
            actions.addAll(List.of(steps));
            return this;
        }

        /**
         * 追加点击时执行的自定义回调。
         */
        public ChoiceBuilder onClick(Consumer<ActionContext> callback) {
            return actions(DialogueAction.custom(callback));
        }

        /**
         * 追加由回调判定结果的自定义动作。
         */
        public ChoiceBuilder onClickChecked(Predicate<ActionContext> callback) {
            return actions(CustomAction.checked(callback));
        }

        public ChoiceBuilder goTo(String node) {
            actions.add(DialogueAction.goTo(node));
            return this;
        }

        public ChoiceBuilder back() {
            actions.add(DialogueAction.back());
            return this;
        }

        public ChoiceBuilder close() {
            actions.add(DialogueAction.close());
            return this;
        }

        public ChoiceBuilder interactEntity() {
            actions.add(DialogueAction.interactEntity());
            return this;
        }

        public ChoiceBuilder enabled(boolean value) {
            this.enabled = value;
            return this;
        }

        /**
         * 追加显示条件；多次调用时所有条件都需满足。
         */
        public ChoiceBuilder showIf(Condition... conditions) {
            if (conditions.length == 0) {
                return this;
            }
            // A single condition is used directly, with null rejected; several are wrapped
            // together in one AllCondition.
            Condition added = conditions.length == 1
                    ? Objects.requireNonNull(conditions[0])
                    : new AllCondition(conditions);
            // When the current condition is unconditional it is replaced rather than wrapped.
            // Example: showIf(a) then showIf(b, c) gives AllCondition(a, AllCondition(b, c)).
            showIf = showIf.unconditional() ? added : new AllCondition(showIf, added);
            return this;
        }

        /**
         * 追加启用条件；多次调用时所有条件都需满足。
         */
        public ChoiceBuilder enabledIf(Condition... conditions) {
            if (conditions.length == 0) {
                return this;
            }
            Condition added = conditions.length == 1
                    ? Objects.requireNonNull(conditions[0])
                    : new AllCondition(conditions);
            // Same combining rule as showIf, applied to the enable condition.
            enabledIf = enabledIf.unconditional() ? added : new AllCondition(enabledIf, added);
            return this;
        }

        private DialogueTemplate.Choice build() {
            // Dialogue.Choice carries the text, the action queue and the static flag, and the
            // template choice adds the two conditions on top.
            return new DialogueTemplate.Choice(
                    new Dialogue.Choice(text, actions, enabled), showIf, enabledIf);
        }
    }
}
