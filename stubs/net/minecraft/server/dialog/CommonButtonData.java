// Stand-in for Minecraft's net.minecraft.server.dialog.CommonButtonData: only the members better_claim calls.
package net.minecraft.server.dialog;

import java.util.Optional;

import net.minecraft.network.chat.Component;

public record CommonButtonData(Component label, Optional<Component> tooltip, int width) {
}
