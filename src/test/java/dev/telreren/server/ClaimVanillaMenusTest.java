/*
 * Runs /telreren admin for two operators and checks that one client receives an
 * AdminSnapshotPayload while the other receives a notice dialog whose inputs follow
 * ClaimAdminConfig.settings in order. The dialog's form is then sent back as a custom click
 * action, and the chat replies and config values are checked. A valid change is saved and a second
 * submit of the same dialog has expired. A limit given as a non-number or as an int tag is
 * refused, and so is a player who lost operator status after opening the dialog.
 */
package dev.telreren.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.telreren.TelreRenConfig;
import dev.telreren.network.AdminSnapshotPayload;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import net.fabricmc.loader.standin.StandInServer;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ClientboundShowDialogPacket;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dialog.Input;
import net.minecraft.server.dialog.NoticeDialog;
import net.minecraft.server.dialog.input.BooleanInput;
import net.minecraft.server.dialog.input.TextInput;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClaimVanillaMenusTest {
    private StandInServer standIn;

    @AfterEach
    void stop(@TempDir Path fresh) {
        standIn.stop();
        // Reloads the config from an empty directory so the saved changes do not carry into other
        // tests.
        TelreRenConfig.SPEC.load(new MinecraftServer(fresh));
    }

    @Test
    void theAdminDialogIsShownToVanillaClientsAndItsSubmissionApplied(@TempDir Path world) {
        standIn = new StandInServer(world, line -> { });
        ServerPlayer alex = standIn.join("Alex", 0, 0);
        ServerPlayer bo = standIn.join("Bo", 0, 0);
        standIn.server().getPlayerList().op(new NameAndId(alex.getUUID(), "Alex"));
        standIn.server().getPlayerList().op(new NameAndId(bo.getUUID(), "Bo"));

        // The same command sends the two operators different packets: a custom payload to the
        // first and a dialog to the second.
        assertInstanceOf(AdminSnapshotPayload.class,
                ((ClientboundCustomPayloadPacket) admin(alex)).payload(), "a modded client gets its own screen");
        var dialog = (NoticeDialog) ((ClientboundShowDialogPacket) admin(bo)).dialog().value();
        List<Input> inputs = dialog.common().inputs();
        assertEquals(ClaimAdminConfig.settings().stream().map(ClaimAdminConfig.Setting::key).toList(),
                inputs.stream().map(Input::key).toList());

        // The vanilla client sends every input back: here with the claim limit and explosion protection changed.
        var form = new CompoundTag();
        // Each input is answered with its initial value, as a byte 1 or 0 for a checkbox and a
        // string for text; any other control type fails the test.
        for (Input input : inputs) {
            form.put(input.key(), switch (input.control()) {
                case BooleanInput flag -> new ByteTag((byte) (flag.initial() ? 1 : 0));
                case TextInput text -> new StringTag(text.initial());
                default -> throw new AssertionError(input);
            });
        }
        // The new limit goes in as text, the form a text input sends.
        form.put("maxClaims", new StringTag("70"));
        form.put("protectFromExplosions", new ByteTag((byte) 0));
        assertEquals(List.of("Saved."), submit(bo, form));
        assertEquals(70, TelreRenConfig.MAX_CLAIMS.get());
        assertEquals(false, TelreRenConfig.PROTECT_EXPLOSIONS.get());
        // Submitting the identical form again is refused with the expiry message and changes
        // nothing.
        assertEquals(List.of("This confirmation has expired. Start again."), submit(bo, form), "a dialog is submitted once");

        form.put("maxClaims", new StringTag("lots"));
        // Each later submit first reopens the dialog, because the one before it was used up.
        admin(bo);
        assertEquals(List.of("That request is not valid."), submit(bo, form));
        // Even a valid number is refused when it is sent as an int tag rather than a string.
        form.put("maxClaims", new IntTag(80));
        admin(bo);
        assertEquals(List.of("That request is not valid."), submit(bo, form));
        form.put("maxClaims", new StringTag("80"));
        admin(bo);
        // Operator status is taken away while the dialog is open; the submit is refused and the
        // limit stays at 70.
        standIn.server().getPlayerList().deop(new NameAndId(bo.getUUID(), "Bo"));
        assertEquals(List.of("Only administrators can do that."), submit(bo, form));
        assertEquals(70, TelreRenConfig.MAX_CLAIMS.get());
    }

    /** Runs /telreren admin through the dispatcher and returns the last packet the player's client got. */
    private Object admin(ServerPlayer player) {
        // Clearing first makes getLast the command's reply; it throws if the command sent nothing.
        player.connection.sent.clear();
        standIn.server().getCommands().performPrefixedCommand(player.createCommandSourceStack(), "/telreren admin");
        return player.connection.sent.getLast();
    }

    /** The dialog's submit button, as the client sends it; ClaimVanillaMenuMixin hands it on. */
    private static List<String> submit(ServerPlayer player, CompoundTag form) {
        // Clears chat so only the replies to this submit are returned.
        player.messages.clear();
        // The form is copied so the test's later edits do not change what was sent.
        player.connection.handleCustomClickAction(new ServerboundCustomClickActionPacket(ClaimVanillaMenus.ACTION,
                Optional.of(form.copy())));
        return player.messages.stream().map(Component::getString).toList();
    }
}
