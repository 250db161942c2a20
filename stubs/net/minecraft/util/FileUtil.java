// Stand-in for Minecraft's net.minecraft.util.FileUtil: only the members better_claim's hooks meet.
package net.minecraft.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class FileUtil {
    public static void createDirectoriesSafe(Path path) throws IOException { Files.createDirectories(path); }
}
