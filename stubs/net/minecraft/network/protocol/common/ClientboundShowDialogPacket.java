// Stand-in for Minecraft's net.minecraft.network.protocol.common.ClientboundShowDialogPacket: a dialog for the client to show.
package net.minecraft.network.protocol.common;

import net.minecraft.core.Holder;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.dialog.Dialog;

public record ClientboundShowDialogPacket(Holder<Dialog> dialog) implements Packet<Object> {
}
