// Stand-in for Minecraft's net.minecraft.client.Screenshot: there is no renderer, so no image is written.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public final class Screenshot {
    /** Reports at once, as the game does once the file is saved. */
    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        callback.accept(Component.literal("Screenshot skipped: " + name));
    }
}
