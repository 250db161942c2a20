// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: only the members better_claim calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.util.Prediction;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Player extends LivingEntity {
    private static final Holder<DamageType> PLAYER_ATTACK = new Holder.Reference<>(
            ResourceKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace("player_attack")), new DamageType());
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu = new InventoryMenu(inventory, this);
    public AbstractContainerMenu containerMenu = inventoryMenu;
    private int containerCounter;

    public Inventory getInventory() { return inventory; }

    private GameProfile gameProfile;

    public Player() {
        super(EntityType.PLAYER, null);
        gameProfile = new GameProfile(getUUID(), "Player");
    }

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        setUUID(profile.id());
        gameProfile = profile;
    }

    public GameProfile getGameProfile() { return gameProfile; }

    public Component getName() { return Component.literal(gameProfile.name()); }

    // The selected hotbar slot is the main hand, slot 40 the offhand.
    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND, stack);
    }

    /**
     * Fixed here; in the game the eye height drops when crouching or swimming.
     */
    @Override public double getEyeHeight() { return 1.62; }

    /**
     * Fixed here; the game reads it from the player's attribute.
     */
    public double blockInteractionRange() { return 4.5; }

    /**
     * Never true here; in the game it follows the sneak key.
     */
    public boolean isSecondaryUseActive() { return false; }

    /** Opens the provider's menu in place of the current one. */
    public void openMenu(MenuProvider provider) {
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, inventory, this);
        if (menu != null) containerMenu = menu;
    }

    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public ItemEntity drop(ItemStack stack, boolean randomly) { return drop(stack, randomly, Prediction.NONE); }

    /** Drops the stack at the player's feet. */
    public ItemEntity drop(ItemStack stack, boolean randomly, Prediction prediction) {
        // The item spawns at the feet with no motion and randomly is ignored, whereas the game
        // throws it from near eye level.
        if (stack.isEmpty() || level() == null) return null;
        ItemEntity item = new ItemEntity(level(), position().x, position().y, position().z, stack);
        level().addEntity(item);
        return item;
    }

    /** A hit with the hand: Fabric's AttackEntityCallback may refuse it (as Fabric API does), else it deals 1 damage. */
    public void attack(Entity target) {
        if (AttackEntityCallback.EVENT.invoker().interact(this, level(), InteractionHand.MAIN_HAND, target, null) != InteractionResult.PASS) return;
        // Damage is a flat 1 here; the game scales it with the attack attribute, enchantments and
        // critical hits.
        if (level() instanceof ServerLevel level) target.hurtServer(level, new DamageSource(PLAYER_ATTACK, this, this), 1.0F);
    }

    /** Using an entity; the stand-in's entities do nothing when used. */
    public InteractionResult interactOn(Entity entity, InteractionHand hand, Vec3 location) { return InteractionResult.PASS; }
}
