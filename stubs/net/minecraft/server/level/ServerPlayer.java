// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only the members better_claim calls.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public ServerGamePacketListenerImpl connection;
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;
    private final ServerLevel level;
    private ClientInformation information = ClientInformation.createDefault();

    public ServerPlayer(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel level() { return level; }

    public ClientInformation clientInformation() { return information; }

    public void updateOptions(ClientInformation information) { this.information = information; }

    // Points from this level to the next, as the game counts them.
    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9
                : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void setExperienceLevels(int level) { experienceLevel = level; }

    public void setExperiencePoints(int points) { experienceProgress = (float) points / getXpNeededForNextLevel(); }

    public void sendSystemMessage(Component message) {}

    public void sendOverlayMessage(Component message) {}
}
