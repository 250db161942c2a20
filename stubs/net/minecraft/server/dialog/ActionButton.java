// Stand-in for Minecraft's net.minecraft.server.dialog.ActionButton: only the members better_claim calls.
package net.minecraft.server.dialog;

import java.util.Optional;

import net.minecraft.server.dialog.action.Action;

public record ActionButton(CommonButtonData button, Optional<Action> action) {
}
