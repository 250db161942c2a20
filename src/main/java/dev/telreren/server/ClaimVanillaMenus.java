/*
 * Opens a notice dialog with one input per admin setting and marks the player as having it open.
 * It accepts the submitted values once for that showing, passing them as text to
 * ClaimAdminConfig.apply. admin sets the mark, dispatch consumes it and clear discards it without
 * applying anything.
 */
package dev.telreren.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dialog.ActionButton;
import net.minecraft.server.dialog.CommonButtonData;
import net.minecraft.server.dialog.CommonDialogData;
import net.minecraft.server.dialog.DialogAction;
import net.minecraft.server.dialog.Input;
import net.minecraft.server.dialog.NoticeDialog;
import net.minecraft.server.dialog.action.CustomAll;
import net.minecraft.server.dialog.input.BooleanInput;
import net.minecraft.server.dialog.input.TextInput;
import net.minecraft.server.level.ServerPlayer;

/** Admin settings as a vanilla dialog for players whose client lacks the mod. */
public final class ClaimVanillaMenus {
    public static final Identifier ACTION = Identifier.fromNamespaceAndPath("better_claim", "menu");
    // Players shown the dialog since their last disconnect, dimension change or submission.
    private static final Set<ServerPlayer> OPEN = Collections.newSetFromMap(new WeakHashMap<>());

    private ClaimVanillaMenus() {}

    /** One input per setting, keyed by the setting key; submitting sends all of them back under ACTION. */
    public static void admin(ServerPlayer player) {
        List<Input> inputs = new ArrayList<>();
        for (var setting : ClaimAdminConfig.settings()) {
            Component label = Component.literal(setting.key());
            Object value = setting.value().get();
            // Boolean settings become a toggle whose values are sent as "true"/"false"; every
            // other setting becomes a text field prefilled with its current text, at most 256
            // characters.
            inputs.add(new Input(setting.key(), value instanceof Boolean flag
                ? new BooleanInput(label, flag, "true", "false")
                : new TextInput(200, label, true, value.toString(), 256, Optional.empty())));
        }
        var dialog = new NoticeDialog(
            new CommonDialogData(ClaimMessages.text(player, "better_claim.vanilla.admin"), Optional.empty(), true, false,
                DialogAction.CLOSE, List.of(), inputs),
            new ActionButton(
                new CommonButtonData(ClaimMessages.text(player, "better_claim.vanilla.save"), Optional.empty(), 150),
                Optional.of(new CustomAll(ACTION, Optional.empty()))));
        // Marked before opening so the submission that follows can be matched in dispatch.
        OPEN.add(player);
        player.openDialog(Holder.direct(dialog));
    }

    public static void dispatch(ServerPlayer player, CompoundTag data) {
        // A submission without a current showing, or a second one for the same showing, is refused
        // as expired; removing the mark here consumes it.
        if (!OPEN.remove(player)) {
            ClaimMessages.status(player, "confirmation_expired");
            return;
        }
        // Insertion order keeps the settings in the order the submission's keys are visited.
        var values = new LinkedHashMap<String, String>();
        for (String key : data.keySet()) {
            // Text inputs arrive as string tags and toggles as byte tags (nonzero means true). Any
            // other tag rejects the whole submission before anything is applied.
            switch (data.get(key)) {
                case StringTag(String text) -> values.put(key, text);
                case ByteTag(byte flag) -> values.put(key, Boolean.toString(flag != 0));
                default -> {
                    ClaimMessages.status(player, "invalid");
                    return;
                }
            }
        }
        ClaimMessages.status(player, ClaimAdminConfig.apply(player, values));
    }

    public static void clear(ServerPlayer player) {
        OPEN.remove(player);
    }
}
