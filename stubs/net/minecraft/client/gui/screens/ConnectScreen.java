// Stand-in for Minecraft's net.minecraft.client.gui.screens.ConnectScreen: the stand-in has no network client, so nothing connects.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private ConnectScreen() { super(Component.empty()); }

    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address, ServerData data,
            boolean quickPlay, TransferState transferState) {}
}
