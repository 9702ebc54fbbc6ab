/*
 * Collects one export file sent in ordered chunks into a temporary file in the target directory,
 * hashing every byte as it is written. The constructor takes the first packet as the reference for
 * token, request, filename, total size and SHA-256. Each append must match that reference and
 * continue at the current byte count. When the count reaches the total, the hash is checked and
 * the temp file is renamed into place; any failure, or a call to close, deletes it.
 */
package net.evvavo.shels_quest_book.content.authoring;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.evvavo.shels_quest_book.network.server.S2CPackExportPacket;

/**
 * 服务端逐分块传输的整包导出在客户端累计、校验、原子落盘并管理临时文件。
 *
 * 客户端不会读取或解压服务端 ZIP；收到全部分块后只校验所见字节的 SHA-256，
 * 再写入目标目录。任何失败都删除临时文件，避免留下半成品导出包。
 */
public class PackDownload implements Closeable {
    private final S2CPackExportPacket first;
    private final Path temp;
    private final Path output;
    private final OutputStream stream;
    private final MessageDigest digest;
    /**
     * Bytes written so far, which is also the offset the next chunk must carry.
     */
    private int received;

    public PackDownload(Path directory, S2CPackExportPacket first) throws IOException {
        // Only a chunk at offset 0 can open a download. The constructor does not write its bytes;
        // they are written only when that packet reaches append, which accepts offset 0 as the
        // first chunk.
        if (first.offset() != 0) throw new IOException("导出分块缺失");
        this.first = first;
        try {
            this.digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
        Files.createDirectories(directory);
        this.temp = Files.createTempFile(directory, ".sqb-export-", ".tmp");
        // The output name reuses the temp file's random part, so two downloads of the same
        // filename get different names. For example, a temp file ".sqb-export-8472.tmp" with
        // filename "pack.zip" gives "8472-pack.zip".
        this.output = temp.resolveSibling(temp.getFileName().toString()
                .replace(".sqb-export-", "").replace(".tmp", "-") + first.filename());
        this.stream = Files.newOutputStream(temp);
    }

    public int percent() {
        // The long product keeps large sizes from overflowing int: 300000 of 1200000 bytes gives
        // 25.
        return (int) (received * 100L / first.total());
    }

    public Path append(S2CPackExportPacket packet) throws IOException {
        try {
            if (!packet.token().equals(first.token()) || packet.request() != first.request()
                    || !packet.filename().equals(first.filename()) || packet.total() != first.total()
                    || !packet.sha256().equals(first.sha256()) || packet.offset() != received) {
                throw new IOException("整包导出分块顺序或元数据不一致");
            }
            stream.write(packet.bytes());
            digest.update(packet.bytes());
            received += packet.bytes().length;
            // A null result tells the caller more chunks are expected.
            if (received < first.total()) return null;
            // Closed before the hash check so the file is complete before it is moved.
            stream.close();
            if (!HexFormat.of().formatHex(digest.digest()).equals(first.sha256())) {
                throw new IOException("整包导出校验失败，请重试");
            }
            try {
                Files.move(temp, output, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException unsupported) {
                // Fallback when the file system cannot move atomically. Without REPLACE_EXISTING
                // it fails if the output already exists, and that failure lands in the cleanup
                // below.
                Files.move(temp, output);
            }
            return output;
        } catch (IOException failure) {
            // Any failure closes the stream and deletes the temp file before the exception is
            // rethrown.
            close();
            throw failure;
        }
    }

    @Override
    public void close() throws IOException {
        try {
            stream.close();
        } finally {
            // In finally so the temp file is removed even if closing throws. After a successful
            // move the temp path is already gone and nothing is deleted.
            Files.deleteIfExists(temp);
        }
    }
}
