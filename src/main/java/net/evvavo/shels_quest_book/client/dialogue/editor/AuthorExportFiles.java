/*
 * Opens the folder that holds an exported file on a background executor, so the caller is not
 * blocked, and logs a warning if the system cannot open it.
 */
package net.evvavo.shels_quest_book.client.dialogue.editor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.Util;
import net.evvavo.shels_quest_book.ShelsQuestBook;

class AuthorExportFiles {
    private AuthorExportFiles() {}

    /** 打开导出文件所在的目录。 */
    static void openDirectory(Path output) {
        Path file = output.toAbsolutePath().normalize();
        // Paths that are missing, or that are not regular files such as directories, are ignored
        // without any message.
        if (!Files.isRegularFile(file)) return;
        CompletableFuture.runAsync(() -> {
            try {
                Util.m_137581_().m_137644_(file.getParent().toFile());
            } catch (Exception failure) {
                ShelsQuestBook.LOGGER.warn("无法打开导出目录 {}", file.getParent(), failure);
            }
        }, Util.m_183992_());
    }
}
