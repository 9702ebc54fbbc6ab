/*
 * Runs whole-pack ZIP exports for players. start registers one job per player, builds the archive
 * on a worker thread and hands the result back to the server thread, where the tick handler
 * streams the file to the client in chunks. All job bookkeeping lives in JOBS, keyed by the UUID
 * from m_20148_(). A job leaves JOBS through cancel, which closes the input stream and deletes the
 * temporary archive. Finishing the transfer, logout, server stop, an invalid editing session or an
 * error all end a job that way.
 */
package net.evvavo.shels_quest_book.content.authoring;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.evvavo.shels_quest_book.ShelsQuestBook;
import net.evvavo.shels_quest_book.dialogue.authoring.AuthoringStorage;
import net.evvavo.shels_quest_book.dialogue.authoring.DialogueAuthoring;
import net.evvavo.shels_quest_book.network.QuestNetworkHandler;
import net.evvavo.shels_quest_book.network.server.S2CPackExportPacket;

/**
 * 在服务端主线程推进整包导出，每 tick 只发送少量原始分块。
 *
 * 后台线程只负责生成临时 ZIP；会话校验和网络发送全部回到主线程。
 * 玩家断开、服务器关闭或编辑会话失效都会中止导出并删除临时文件。
 */
@Mod.EventBusSubscriber(modid = "shels_quest_book")
public class PackExports {
    /**
     * The async callback touches this map only inside the task passed to execute.
     */
    private static final Map<UUID, Job> JOBS = new HashMap<>();
    private PackExports() {}

    private static class Job {
        final ServerPlayer player; final UUID token; final int request; final String filename;
        /**
         * result and input stay null until the archive is built; offset counts the bytes already
         * sent.
         */
        PackArchive.Result result; InputStream input; int offset;
        Job(ServerPlayer player, UUID token, int request, String name) {
            this.player = player; this.token = token; this.request = request; this.filename = name + ".zip";
        }
    }

    public static void start(ServerPlayer player, UUID token, int request,
                             AuthoringStorage.PackFolder pack, String name,
                             boolean data, boolean resources) {
        PackArchive.name(name);
        if (!data && !resources) throw new IllegalArgumentException("至少选择数据文件或资源文件");
        if (JOBS.containsKey(player.m_20148_())) throw new IllegalArgumentException("该玩家的整包导出仍在进行中");
        // 同时最多进行 4 个导出任务
        if (JOBS.size() >= 4) throw new IllegalArgumentException("服务器正在导出其他数据包，请稍后再试");
        Job job = new Job(player, token, request, name);
        // The job is registered before the archive is built, so a second request from the same
        // player is refused while the first is still zipping.
        JOBS.put(player.m_20148_(), job);
        CompletableFuture.supplyAsync(() -> {
            try { return PackArchive.export(pack, name, data, resources); }
            catch (IOException failure) { throw new IllegalStateException(failure.getMessage(), failure); }
        }, Util.m_183992_()).whenComplete((result, failure) -> {
            // When m_130010_() returns false, the result file is deleted here without touching
            // JOBS.
            if (!player.f_8924_.m_130010_()) { discard(result); return; }
            player.f_8924_.execute(() -> {
                // A different or missing entry means the job was cancelled or replaced while
                // zipping. The job's own result is still null, so the new file has to be discarded
                // directly.
                if (JOBS.get(player.m_20148_()) != job || !DialogueAuthoring.validSession(player, token)) {
                    discard(result); cancel(job); return;
                }
                if (failure != null) { error(job, failure.getCause() == null ? failure : failure.getCause()); return; }
                try {
                    job.result = result;
                    job.input = Files.newInputStream(result.path());
                } catch (IOException invalid) { error(job, invalid); }
            });
        });
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // Iterates a copy because cancel removes entries during the loop.
        for (Job job : List.copyOf(JOBS.values())) {
            if (!DialogueAuthoring.validSession(job.player, job.token)) { cancel(job); continue; }
            // The archive is still being built.
            if (job.input == null) continue;
            try {
                // Sends up to four chunks per tick. The map check stops the loop once the last
                // chunk has cancelled the job, so a file of 10 chunks goes out over ticks of 4, 4
                // and 2.
                for (int i = 0; i < 4 && JOBS.get(job.player.m_20148_()) == job; i++) {
                    byte[] chunk = job.input.readNBytes(S2CPackExportPacket.CHUNK_BYTES);
                    // An empty read before offset reaches the size means the file is shorter than
                    // the recorded size.
                    if (chunk.length == 0) throw new IOException("导出文件意外结束");
                    QuestNetworkHandler.sendToClientPlayer(job.player, new S2CPackExportPacket(
                            job.token, job.request, job.filename, (int) job.result.size(), job.offset,
                            job.result.sha256(), chunk));
                    job.offset += chunk.length;
                    // Reaching the full size ends the job through cancel, which closes and deletes
                    // the archive after the last packet is queued.
                    if (job.offset == job.result.size()) cancel(job);
                }
            } catch (Exception failure) { error(job, failure); }
        }
    }

    private static void error(Job job, Throwable failure) {
        // The job is removed and cleaned up first; the reply is skipped when m_9232_() returns
        // true.
        cancel(job);
        if (job.player.m_9232_()) return;
        JsonObject data = new JsonObject();
        data.addProperty("error", failure.getMessage() == null ? "整包导出失败" : failure.getMessage());
        DialogueAuthoring.reply(job.player, job.token, job.request, "error", data);
    }

    private static void cancel(Job job) {
        // The two-argument remove leaves a newer job for the same player in place. A repeated call
        // finds no file and deletes nothing.
        JOBS.remove(job.player.m_20148_(), job);
        try { if (job.input != null) job.input.close(); } catch (IOException failure) {
            ShelsQuestBook.LOGGER.warn("关闭整包导出流失败", failure);
        }
        discard(job.result);
    }
    private static void discard(PackArchive.Result result) {
        if (result == null) return;
        try { Files.deleteIfExists(result.path()); } catch (IOException failure) {
            ShelsQuestBook.LOGGER.warn("清理整包导出临时文件失败", failure);
        }
    }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        Job job = JOBS.get(event.getEntity().m_20148_());
        if (job != null) cancel(job);
    }
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) {
        // Copied first because cancel removes from the map being iterated.
        List.copyOf(JOBS.values()).forEach(PackExports::cancel);
    }
}
