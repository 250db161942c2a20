// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only the members better_claim calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundShowDialogPacket;
import net.minecraft.server.dialog.Dialog;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.Vec3;

public class ServerPlayer extends Player {
    private static final Codec<Map<String, ItemStack>> INVENTORY = Codec.unboundedMap(Codec.STRING, ItemStack.CODEC);
    public ServerGamePacketListenerImpl connection;
    public int experienceLevel;
    public float experienceProgress;
    public int totalExperience;
    private final ServerLevel level;
    private ClientInformation information = ClientInformation.createDefault();
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);
    public boolean seenCredits;
    /** Chat and action-bar messages this player received, oldest first; the start and tests read them. */
    public final List<Component> messages = new ArrayList<>();
    public final List<Component> overlayMessages = new ArrayList<>();
    private PlayerAdvancements advancements;
    private ServerStatsCounter stats;

    public ServerPlayer(ServerLevel level) {
        this.level = level;
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        super(level, profile);
        this.level = level;
        this.information = information;
    }

    /** What the player may do: an operator's level from the server's operator list. */
    public PermissionSet permissions() { return level.getServer().getProfilePermissions(new NameAndId(getUUID(), getGameProfile().name())); }

    public PlayerAdvancements getAdvancements() {
        if (advancements == null) {
            MinecraftServer server = level.getServer();
            advancements = new PlayerAdvancements(server.getPlayerList(),
                    server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(getStringUUID() + ".json"), this);
        }
        return advancements;
    }

    public ServerStatsCounter getStats() {
        if (stats == null) {
            MinecraftServer server = level.getServer();
            stats = new ServerStatsCounter(server, server.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(getStringUUID() + ".json"));
        }
        return stats;
    }

    /** The player file: the entity's data, XP and the inventory's stacks by slot. */
    @Override
    public void saveWithoutId(TagValueOutput output) {
        super.saveWithoutId(output);
        CompoundTag tag = output.buildResult();
        tag.store("XpLevel", Codec.INT, NbtOps.INSTANCE, experienceLevel);
        tag.store("XpP", Codec.FLOAT, NbtOps.INSTANCE, experienceProgress);
        tag.store("XpTotal", Codec.INT, NbtOps.INSTANCE, totalExperience);
        Map<String, ItemStack> items = new LinkedHashMap<>();
        for (int slot = 0; slot <= Inventory.SLOT_OFFHAND; slot++) {
            ItemStack stack = getInventory().getItem(slot);
            // Items that a test made without a registry id have none to save.
            if (!stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()) != null) items.put(Integer.toString(slot), stack);
        }
        // The game writes Inventory as a list of stacks, each with a Slot byte. This stub stores a
        // map from the slot number as text to the stack instead.
        tag.store("Inventory", INVENTORY, NbtOps.INSTANCE, items);
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        experienceLevel = tag.read("XpLevel", Codec.INT).orElse(0);
        experienceProgress = tag.read("XpP", Codec.FLOAT).orElse(0.0F);
        totalExperience = tag.read("XpTotal", Codec.INT).orElse(0);
        tag.read("Inventory", INVENTORY).orElse(Map.of()).forEach((slot, stack) -> getInventory().setItem(Integer.parseInt(slot), stack));
    }

    public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, permissions()); }

    public void giveExperiencePoints(int amount) {
        experienceProgress += (float) amount / getXpNeededForNextLevel();
        totalExperience = Math.max(0, totalExperience + amount);
        while (experienceProgress < 0) {
            float points = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                experienceLevel--;
                experienceProgress = 1 + points / getXpNeededForNextLevel();
            } else experienceProgress = 0;
        }
        while (experienceProgress >= 1) {
            experienceProgress = (experienceProgress - 1) * getXpNeededForNextLevel();
            experienceLevel++;
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    /** Drops the stack in front of the player as an item entity. */
    @Override
    public ItemEntity drop(ItemStack stack, boolean randomly, Prediction prediction) {
        if (stack.isEmpty()) return null;
        // Both randomly and prediction are ignored. The item appears 1.3 above the feet, without
        // the throw velocity the game gives it.
        ItemEntity item = new ItemEntity(level(), position().x, position().y + 1.3, position().z, stack);
        level().addEntity(item);
        return item;
    }

    /** Where the player respawns: the overworld's origin here. */
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean consumeSpawnBlock, TeleportTransition.PostTeleportTransition after) {
        // This stub ignores the player's respawn point and consumeSpawnBlock and always gives the
        // overworld at 0.5, 64, 0.5. The game uses the player's respawn setting or the world
        // spawn.
        return new TeleportTransition(level.getServer().overworld(), new Vec3(0.5, 64, 0.5), Vec3.ZERO, getYRot(), getXRot(), after);
    }

    public void openHorseInventory(AbstractHorse horse, Container inventory) { openMenu((id, playerInventory, player) -> new MountMenu(id, horse)); }

    public void openNautilusInventory(AbstractNautilus nautilus, Container inventory) { openMenu((id, playerInventory, player) -> new MountMenu(id, nautilus)); }

    // The menu of a mount's inventory.
    private static final class MountMenu extends AbstractContainerMenu {
        private final Entity mount;

        MountMenu(int containerId, Entity mount) {
            super(containerId);
            this.mount = mount;
        }

        @Override public boolean stillValid(Player player) { return mount.isAlive(); }
    }

    public ServerLevel level() { return level; }

    public ClientInformation clientInformation() { return information; }

    // Points from this level to the next, as the game counts them.
    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9
                : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void setExperienceLevels(int level) { experienceLevel = level; }

    /**
     * The game clamps the progress to at most (needed - 1) / needed. This stub does not, so 10
     * points at level 0, where 7 are needed, give progress 10/7 ≈ 1.43.
     */
    public void setExperiencePoints(int points) { experienceProgress = (float) points / getXpNeededForNextLevel(); }

    /**
     * The message is kept in messages instead of being sent to the client, as the game would do.
     */
    public void sendSystemMessage(Component message) { messages.add(message); }

    /** Sends the dialog to the client, as the game does; tests read it from connection.sent. */
    public void openDialog(Holder<Dialog> dialog) { connection.send(new ClientboundShowDialogPacket(dialog)); }

    public void sendOverlayMessage(Component message) { overlayMessages.add(message); }
}
