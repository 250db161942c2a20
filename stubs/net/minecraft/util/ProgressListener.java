// Stand-in for Minecraft's net.minecraft.util.ProgressListener: better_claim only names the type.
package net.minecraft.util;

public interface ProgressListener {
}
