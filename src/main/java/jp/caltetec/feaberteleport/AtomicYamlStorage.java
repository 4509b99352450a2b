package jp.caltetec.feaberteleport;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Writes a YAML file through a temporary file in the same folder that is then moved over the
 * target, so a crash leaves either the old file or the new one, never half of one.
 */
final class AtomicYamlStorage {

    private AtomicYamlStorage() {
    }

    static void save(FileConfiguration configuration, Path target) throws IOException {
        Path folder = target.toAbsolutePath().getParent();
        Files.createDirectories(folder);
        Path temporary = Files.createTempFile(folder, target.getFileName().toString() + ".", ".tmp");
        try {
            // The text is built before anything is written, and forced to disk before the move.
            ByteBuffer bytes = ByteBuffer.wrap(configuration.saveToString().getBytes(StandardCharsets.UTF_8));
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                while (bytes.hasRemaining()) {
                    channel.write(bytes);
                }
                channel.force(true);
            }
            Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move there is nothing left to delete; after a failure the
            // temporary file goes.
            Files.deleteIfExists(temporary);
        }
    }
}
