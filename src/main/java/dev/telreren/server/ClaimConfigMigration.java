/*
 * Copies a world's claim config from serverconfig into syncedconfig at most once per target,
 * returning true only when this call made the copy; I/O failures other than losing a creation race
 * surface as UncheckedIOException.
 */
package dev.telreren.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class ClaimConfigMigration {
    public static final String FILE_NAME = "better_claim-server.toml";

    private ClaimConfigMigration() {
    }

    public static boolean migrate(Path world) {
        Path previous = world.resolve("serverconfig").resolve(FILE_NAME);
        Path current = world.resolve("syncedconfig").resolve(FILE_NAME);

        // A missing source, a source that is a directory, or any existing target means there is
        // nothing to do, so later startups never overwrite the synced copy.
        if (!Files.isRegularFile(previous) || Files.exists(current)) {
            return false;
        }

        try {
            Files.createDirectories(current.getParent());
            Files.copy(previous, current);
            return true;
        } catch (FileAlreadyExistsException ignored) {
            // Another writer created the target in the meantime; keep its copy.
            return false;
        } catch (IOException exception) {
            throw new UncheckedIOException("Cannot preserve Better Claim world config from " + previous + " to " + current, exception);
        }
    }
}
