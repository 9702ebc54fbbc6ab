/*
 * Registers the shelsquest command and serves admin requests that carry a view id and a request
 * number. request applies one Action to an online target. respond then rebuilds a full snapshot
 * for the operator and sends it as one packet echoing view and request. The snapshot holds online
 * players, the target's quest entries, reset timers, flags, values, read records, dialogues, shop
 * stock, the active dialogue session and an optional preview or reading inspection. VIEW_GRAPH
 * instead answers with a dialogue graph packet and no snapshot. Outcomes travel as feedback
 * strings such as saved, unchanged, offline, too_large or invalid_data.
 */
package net.evvavo.shels_quest_book.quest.command;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.time.Clock;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.api.event.QuestEvent;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.server.S2CDialogueGraphPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestAdminPacket;
import net.evvavo.shels_quest_book.network.server.S2CQuestProgressPacket;
import net.evvavo.shels_quest_book.quest.definition.QuestDefinition;
import net.evvavo.shels_quest_book.quest.progress.QuestProgress;
import net.evvavo.shels_quest_book.quest.registry.QuestRegistry;
import net.evvavo.shels_quest_book.quest.runtime.QuestManager;
import net.evvavo.shels_quest_book.shop.definition.ShopValue;
import net.evvavo.shels_quest_book.shop.stock.ShopStockState;

/** 服务端管理命令、权威校验与客户端同步控制器。 */
public class QuestAdmin {
    /**
     * Order matters: request routes every constant from SET_FLAG onward, except FORCE_COMPLETE and
     * those caught by earlier branches, to the flag, value and dialogue handling. Reordering
     * constants or inserting one before SET_FLAG changes which branch runs.
     */
    public enum Action {
        REFRESH,
        ACCEPT,
        READY,
        COMPLETE,
        RESET,
        SET_FLAG,
        CLEAR_FLAG,
        SET_VALUE,
        REMOVE_VALUE,
        CLEAR_READ,
        OPEN_DIALOGUE,
        CLOSE_DIALOGUE,
        INSPECT_DIALOGUE,
        INSPECT_READING,
        MARK_READ,
        VIEW_GRAPH,
        RESET_PLAYER_DATA,
        CLEAR_FIRST_COMPLETION,
        RESTOCK_SHOP,
        SET_SHOP_STOCK,
        FORCE_COMPLETE
    }

    private QuestAdmin() {
    }

    /** 管理子命令需要权限 2。 */
    public static LiteralArgumentBuilder<CommandSourceStack> commands() {
        // journal has no requires predicate, so any player can resync their own journal; admin is
        // gated here and again inside open, and the currency subtree carries its own level-2 gate.
        return Commands.m_82127_("shelsquest")
                .then(Commands.m_82127_("journal").executes(context -> {
                    QuestManager.sync(context.getSource().m_81375_(), true);
                    return 1;
                }))
                .then(Commands.m_82127_("admin")
                        .requires(source -> source.m_6761_(2))
                        .executes(context -> {
                            open(context.getSource().m_81375_());
                            return 1;
                        }))
                .then(CurrencyCommands.command());
    }

    public static void open(ServerPlayer operator) {
        // Rechecked on the player itself because open can be called outside the command; a denied
        // player gets a message and no packet.
        if (!operator.m_20310_(2)) {
            operator.m_5661_(Component.m_237115_("quest.shels_quest_book.admin.denied"), false);
            return;
        }
        // Initial snapshot: a fresh random view id, request 0, the operator as target, open set to
        // true and empty feedback.
        respond(operator, UUID.randomUUID(), 0, operator.m_20148_(), true, "");
    }

    public static void request(ServerPlayer operator, UUID view, int request, UUID targetId, String questId, Action action) {
        request(operator, view, request, targetId, questId, action, "");
    }

    public static void request(ServerPlayer operator, UUID view, int request, UUID targetId, String questId, Action action, String value) {
        // Each request rechecks level 2 before touching any data; denial sends only a chat
        // message, no response packet.
        if (!operator.m_20310_(2)) {
            operator.m_5661_(Component.m_237115_("quest.shels_quest_book.admin.denied"), false);
            return;
        }
        // Only online players resolve; a null target is reported as offline by every branch, and
        // the snapshot then holds just the player list.
        ServerPlayer target = operator.m_20194_().m_6846_().m_11259_(targetId);
        if (action == Action.VIEW_GRAPH) {
            String feedback = target == null ? "offline" : "";
            net.evvavo.shels_quest_book.dialogue.graph.DialogueGraph graph = null;
            if (target != null) {
                try {
                    graph = net.evvavo.shels_quest_book.dialogue.graph.DialogueGraphInspection.inspect(questId, target);
                    // Oversized graphs are dropped rather than sent, e.g. 1025 nodes, or JSON
                    // longer than 200,000 characters, gives a null graph with feedback too_large.
                    if (graph.nodes().size() > 1024 || S2CDialogueGraphPacket.json(graph).length() > 200_000) {
                        graph = null;
                        feedback = "too_large";
                    }
                } catch (RuntimeException failure) {
                    feedback = "invalid_data";
                    ShelsQuestBook.LOGGER.warn("无法查看对话流程图 {}", questId, failure);
                }
            }
            // The graph is null when the target is offline, too large or failed to inspect.
            QuestNetworkHandler.sendToClientPlayer(operator, new S2CDialogueGraphPacket(view, request, questId, feedback, graph));
            return;
        }
        String feedback = "";
        if (target == null) {
            feedback = "offline";
        } else if (action == Action.RESET_PLAYER_DATA) {
            QuestManager.resetPlayerData(target);
            feedback = "player_data_deleted";
            ShelsQuestBook.LOGGER.info("玩家数据清除：管理员 {} ({}) 重置玩家 {} ({}) 的全部任务书数据",
                    operator.m_36316_().getName(), operator.m_20148_(),
                    target.m_36316_().getName(), target.m_20148_());
        } else if ((action == Action.RESTOCK_SHOP || action == Action.SET_SHOP_STOCK)) {
            try {
                String shopId = action == Action.RESTOCK_SHOP ? questId : questId.substring(0, questId.indexOf('|'));
                net.evvavo.shels_quest_book.shop.definition.ShopDefinition shop = net.evvavo.shels_quest_book.shop.registry.ShopRegistry.get(shopId);
                if (shop == null) throw new IllegalArgumentException("未知商店");
                net.evvavo.shels_quest_book.shop.stock.ShopSavedData data = net.evvavo.shels_quest_book.shop.stock.ShopSavedData.get(operator.f_8924_);
                long now = net.evvavo.shels_quest_book.shop.trade.ShopTrading.now(target, shop);
                if (action == Action.RESTOCK_SHOP) {
                    data.replenish(shop, target.m_20148_(), now);
                } else {
                    String productId = questId.substring(questId.indexOf('|') + 1);
                    net.evvavo.shels_quest_book.shop.definition.ShopProduct product = shop.product(productId);
                    if (product == null) throw new IllegalArgumentException("未知商品");
                    data.setStock(shop, product, target.m_20148_(), now, Long.parseLong(value));
                }
                // Refreshes the target's open session for that shop so the new stock shows at
                // once.
                net.evvavo.shels_quest_book.shop.runtime.ShopSessions.refreshIfOpen(target, shopId);
                feedback = "saved";
                ShelsQuestBook.LOGGER.info("商店库存管理：{} 对 {} 的 {} 执行 {}",
                        operator.m_36316_().getName(), target.m_36316_().getName(), questId, action);
            } catch (RuntimeException error) {
                feedback = "invalid_data";
            }
        } else if (action.ordinal() >= Action.SET_FLAG.ordinal() && action != Action.FORCE_COMPLETE) {
            try {
                QuestProgress progress = QuestManager.get(target);
                switch (action) {
                    case SET_FLAG -> progress.setFlag(questId, true);
                    case CLEAR_FLAG -> progress.setFlag(questId, false);
                    // questId doubles as the value key; a non-numeric value throws and becomes
                    // invalid_data.
                    case SET_VALUE -> progress.setValue(questId, Long.parseLong(value));
                    case REMOVE_VALUE -> progress.removeValue(questId);
                    case CLEAR_FIRST_COMPLETION -> {
                        // The only case here that validates the id against the quest registry.
                        if (QuestRegistry.get(questId) == null) throw new IllegalArgumentException("未知任务");
                        progress.clearFirstCompletion(questId);
                    }
                    // questId holds a read key here; parsing it fails for malformed keys, reported
                    // as invalid_data.
                    case CLEAR_READ -> progress.reading().remove(net.evvavo.shels_quest_book.dialogue.progress.DialogueReadHistory.Read.parse(questId));
                    case MARK_READ -> QuestAdminReading.mark(target, questId);
                    case OPEN_DIALOGUE -> {
                        if (!net.evvavo.shels_quest_book.api.DialogueApi.open(target, questId)) throw new IllegalArgumentException("对话打开失败");
                    }
                    case CLOSE_DIALOGUE -> net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager.close(target);
                    // Reached only by INSPECT_DIALOGUE and INSPECT_READING, which change nothing
                    // and are shown later by respond.
                    default -> {
                    }
                }
                boolean inspecting = action == Action.INSPECT_DIALOGUE || action == Action.INSPECT_READING;
                // Only mutating actions resync the quest book and refresh the dialogue; open and
                // close already act on the dialogue, and inspections leave feedback empty and are
                // not logged.
                if (action != Action.OPEN_DIALOGUE && action != Action.CLOSE_DIALOGUE && !inspecting) {
                    QuestManager.sync(target, false);
                    net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager.refresh(target);
                }
                feedback = inspecting ? "" : "saved";
                if (!inspecting) ShelsQuestBook.LOGGER.info("对话数据管理：{} 对 {} 的 {} 执行 {}",
                        operator.m_36316_().getName(), target.m_36316_().getName(), questId, action);
            } catch (RuntimeException error) {
                feedback = "invalid_data";
            }
        } else if (action != Action.REFRESH) {
            // The remaining quest actions map to a status; RESET falls to AVAILABLE. An unknown
            // quest id yields unchanged, and the Administered event is posted and logged only when
            // something changed.
            QuestDefinition quest = QuestRegistry.get(questId);
            QuestProgress.Status status = switch (action) {
                case ACCEPT -> QuestProgress.Status.ACTIVE;
                case READY -> QuestProgress.Status.READY;
                case COMPLETE, FORCE_COMPLETE -> QuestProgress.Status.COMPLETED;
                default -> QuestProgress.Status.AVAILABLE;
            };
            boolean changed = quest != null && (action == Action.FORCE_COMPLETE
                    ? QuestManager.forceComplete(target, quest)
                    : QuestManager.administer(target, quest, status));
            feedback = changed ? "saved" : "unchanged";
            if (changed) {
                MinecraftForge.EVENT_BUS.post(new QuestEvent.Administered(target, quest, action.name()));
                ShelsQuestBook.LOGGER.info("任务管理：{} 对 {} 的任务 {} 执行 {}",
                        operator.m_36316_().getName(), target.m_36316_().getName(), questId, action);
            }
        }
        // Picks the dialogue whose read records respond inspects: questId itself for
        // INSPECT_READING, or the dialogue part of the parsed read key for MARK_READ and
        // CLEAR_READ. A key that fails to parse leaves it empty.
        String reading = action == Action.INSPECT_READING ? questId : "";
        if (action == Action.MARK_READ || action == Action.CLEAR_READ) {
            try {
                reading = net.evvavo.shels_quest_book.dialogue.progress.DialogueReadHistory.Read.parse(questId).dialogue();
            } catch (IllegalArgumentException ignored) {
            }
        }
        // OPEN_DIALOGUE and INSPECT_DIALOGUE pass their dialogue id so respond appends a preview.
        // REFRESH reaches here unchanged and simply re-sends the snapshot.
        respond(operator, view, request, targetId, false, feedback,
                action == Action.INSPECT_DIALOGUE || action == Action.OPEN_DIALOGUE ? questId : "", reading);
    }

    private static void respond(ServerPlayer operator, UUID view, int request, UUID targetId, boolean open, String feedback) {
        // Convenience overloads defaulting inspect and reading to empty strings.
        respond(operator, view, request, targetId, open, feedback, "");
    }

    private static void respond(ServerPlayer operator, UUID view, int request, UUID targetId, boolean open, String feedback, String inspect) {
        respond(operator, view, request, targetId, open, feedback, inspect, "");
    }

    private static void respond(ServerPlayer operator, UUID view, int request, UUID targetId, boolean open, String feedback, String inspect, String reading) {
        MinecraftServer server = operator.m_20194_();
        // Every online player is listed, whoever the target is, so the client can switch targets.
        java.util.List<S2CQuestAdminPacket.Player> players = server.m_6846_().m_11314_().stream()
                .map(player -> new S2CQuestAdminPacket.Player(player.m_20148_(), player.m_36316_().getName()))
                .toList();
        ServerPlayer target = server.m_6846_().m_11259_(targetId);
        java.util.List<S2CQuestProgressPacket.Entry> entries = target == null
                ? java.util.List.of()
                : QuestManager.entries(target, true);
        java.util.ArrayList<S2CQuestAdminPacket.Data> data = new java.util.ArrayList<>();
        java.util.ArrayList<String> session = new java.util.ArrayList<>();
        java.util.ArrayList<S2CQuestAdminPacket.ShopProduct> shopProducts = new java.util.ArrayList<>();
        if (target != null) {
            QuestProgress progress = QuestManager.get(target);
            // Uses the system default zone; only quests with a remaining time of zero or more get
            // a quest_reset row.
            Clock clock = Clock.systemDefaultZone();
            for (S2CQuestProgressPacket.Entry entry : entries) {
                long remaining = progress.resetRemaining(entry.quest(), clock, server.m_129783_().m_46468_());
                if (remaining >= 0) data.add(new S2CQuestAdminPacket.Data("quest_reset", entry.quest().id(), Long.toString(remaining), ""));
            }
            // Flags, values and read records are sorted so rows keep a stable order between
            // snapshots.
            progress.flags().stream().sorted().forEach(flag -> data.add(new S2CQuestAdminPacket.Data("flags", flag, "true", flag)));
            progress.values().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> data.add(new S2CQuestAdminPacket.Data("values", entry.getKey(), entry.getValue().toString(), entry.getKey())));
            // Records sort by dialogue/node/message text; each row uses the read key as id, the
            // message as value and dialogue / node as label.
            progress.reading().records().stream().sorted(java.util.Comparator.comparing(read -> read.dialogue() + "/" + read.node() + "/" + read.message()))
                    .forEach(read -> data.add(new S2CQuestAdminPacket.Data("reading", read.key(), read.message(), read.dialogue() + " / " + read.node())));
            // Every registered dialogue is listed regardless of the target's progress.
            net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry.ids().forEach(id -> data.add(new S2CQuestAdminPacket.Data("dialogues", id, net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry.displayName(id), id)));
            for (net.evvavo.shels_quest_book.shop.definition.ShopDefinition shop : net.evvavo.shels_quest_book.shop.registry.ShopRegistry.all()) {
                long now = net.evvavo.shels_quest_book.shop.trade.ShopTrading.now(target, shop);
                long remaining = net.evvavo.shels_quest_book.shop.trade.ShopTrading.restockRemaining(target, shop);
                data.add(new S2CQuestAdminPacket.Data("shop_refresh", shop.id(), Long.toString(remaining), shop.title()));
                for (net.evvavo.shels_quest_book.shop.definition.ShopProduct product : shop.products()) {
                    ShopStockState stock = net.evvavo.shels_quest_book.shop.stock.ShopSavedData.get(server).stock(shop, product, targetId, now);
                    // Row ids use shopId|productId, the same form SET_SHOP_STOCK parses. Unlimited
                    // products show ∞ for stock and capacity, and get a shop_restock row only when
                    // the shop refresh is enabled and the product is limited.
                    data.add(new S2CQuestAdminPacket.Data("shops", shop.id() + "|" + product.id(), product.stock().unlimited() ? "∞" : Long.toString(stock.remaining()), product.title()));
                    data.add(new S2CQuestAdminPacket.Data("shop_capacity", shop.id() + "|" + product.id(), product.stock().unlimited() ? "∞" : Long.toString(product.stock().capacity()), ""));
                    if (shop.refresh().enabled() && !product.stock().unlimited()) data.add(new S2CQuestAdminPacket.Data("shop_restock", shop.id() + "|" + product.id(), Long.toString(product.stock().restockAmount()), ""));
                    shopProducts.add(new S2CQuestAdminPacket.ShopProduct(shop.id() + "|" + product.id(), product.displayTitle(),
                            product.costs().stream().map(value -> shopValue(target, value, true)).toList(),
                            product.outputs().stream().map(value -> shopValue(target, value, false)).toList()));
                }
            }
            if (!reading.isEmpty()) {
                try {
                    QuestAdminReading.inspect(target, reading, data);
                } catch (RuntimeException error) {
                    // A failed reading inspection overwrites the action's feedback, so a saved
                    // action can still come back as invalid_data.
                    feedback = "invalid_data";
                    ShelsQuestBook.LOGGER.warn("无法查看对话阅读记录 {}", reading, error);
                }
            }
            var active = net.evvavo.shels_quest_book.dialogue.runtime.DialogueManager.inspect(target);
            // Six strings in fixed order: dialogue, node, session, revision, page, speaker; the
            // list stays empty when no dialogue is active.
            if (active != null) session.addAll(java.util.List.of(active.dialogue(), active.node(), active.session().toString(),
                    Integer.toString(active.revision()), Integer.toString(active.page()), active.speaker()));
            if (!inspect.isEmpty()) {
                var definition = net.evvavo.shels_quest_book.dialogue.registry.DialogueRegistry.get(inspect);
                // An unknown dialogue id adds no rows and no error.
                if (definition != null) try {
                    net.evvavo.shels_quest_book.dialogue.model.Dialogue graph = definition.provider().apply(target);
                    // Preview rows collect in a separate list and are appended only after the
                    // provider and every node succeed, so a failure leaves no partial preview.
                    // Nodes are sorted by id, with one preview_message row per message in order.
                    java.util.ArrayList<S2CQuestAdminPacket.Data> preview = new java.util.ArrayList<>();
                    preview.add(new S2CQuestAdminPacket.Data("preview_selection", inspect, "", ""));
                    if (graph != null) graph.nodes().entrySet().stream().sorted(Map.Entry.comparingByKey())
                            .forEach(entry -> {
                                String key = new net.evvavo.shels_quest_book.dialogue.progress.DialogueReadHistory.Read(inspect, entry.getKey(), "").key();
                                preview.add(new S2CQuestAdminPacket.Data("preview_node", key, "", entry.getKey()));
                                for (int i = 0; i < entry.getValue().messages().size(); i++)
                                    preview.add(new S2CQuestAdminPacket.Data("preview_message", key, entry.getValue().messages().get(i), ""));
                            });
                    data.addAll(preview);
                } catch (RuntimeException error) {
                    feedback = "invalid_data";
                    ShelsQuestBook.LOGGER.warn("无法预览对话 {}", inspect, error);
                }
            }
        }
        // One packet carries the whole snapshot, with view and request echoed so the client can
        // match it to its request.
        QuestNetworkHandler.sendToClientPlayer(operator, new S2CQuestAdminPacket(view, request, open, targetId, players, entries, feedback, data, session, shopProducts));
    }

    /**
     * Resolves the value's type to build a display entry, capping hints at 16; payment is true for
     * costs and false for outputs, and the quote is computed for this player.
     */
    private static net.evvavo.shels_quest_book.shop.runtime.ShopView.Value shopValue(ServerPlayer player, ShopValue value, boolean payment) {
        var type = net.evvavo.shels_quest_book.shop.registry.ShopValueTypes.get(value.type());
        return new net.evvavo.shels_quest_book.shop.runtime.ShopView.Value(type.name(value), type.icon(value), value.amount(),
                type.hints(value, payment).stream().limit(16).toList(), type.iconTexture(value), type.clientQuote(player, value));
    }
}
