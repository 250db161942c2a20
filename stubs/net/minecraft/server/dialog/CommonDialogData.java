// Stand-in for Minecraft's net.minecraft.server.dialog.CommonDialogData: only the members better_claim calls.
package net.minecraft.server.dialog;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.dialog.body.DialogBody;

/**
 * This stub lacks the game's check that a pausing dialog's after-action unpauses.
 */
public record CommonDialogData(Component title, Optional<Component> externalTitle, boolean canCloseWithEscape,
        boolean pause, DialogAction afterAction, List<DialogBody> body, List<Input> inputs) {
}
