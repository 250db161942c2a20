package dev.telreren.performance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/** Replaces a file through a temporary file beside it, keeping the previous file as the backup; stateless, so any thread may call it. */
public final class PlayerFileWriter {
    @FunctionalInterface
    public interface Writer {
        void write(Path temporary) throws IOException;
    }

    private PlayerFileWriter() {}

    public static void replace(Path target, Path backup, Writer write) throws IOException {
        Files.createDirectories(target.getParent());
        Path temporary = Files.createTempFile(target.getParent(), target.getFileName() + "-", ".tmp");
        try {
            write.write(temporary);
            // The target stays whole at every step: the backup is a copy, and the new file replaces it in one move.
            if (Files.exists(target)) Files.copy(target, backup, StandardCopyOption.REPLACE_EXISTING);
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /** A player's data file {@code <name>.dat} in the directory, with {@code <name>.dat_old} as its backup. */
    public static void replace(Path directory, String name, Writer write) throws IOException {
        replace(directory.resolve(name + ".dat"), directory.resolve(name + ".dat_old"), write);
    }
}
