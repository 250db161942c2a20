// Stand-in for Minecraft's net.minecraft.client.multiplayer.TransferState: state carried over a server transfer.
package net.minecraft.client.multiplayer;

public class TransferState {
}
