/*
 * Enforces claim permissions and claim rules on the server by registering Fabric callbacks for
 * breaking, attacking, using blocks, items and entities, and for living-entity damage. Each
 * callback maps the action to a ClaimPermission with blockPermission, entityPermission,
 * damagePermission or isCrop, then asks denied, which defers to ClaimProtectionHooks and shows a
 * throttled overlay when access is refused. Refused item uses go through reject, which resends the
 * held slot and returns FAIL. The public may* helpers and sameArea expose the same checks to other
 * code. register must run once during setup so the callbacks exist before play starts.
 */
package dev.telreren.protection;

import dev.telreren.api.v1.ClaimAccessApi;
import dev.telreren.claim.ClaimManager;
import dev.telreren.claim.ClaimPermission;
import dev.telreren.claim.ClaimRule;
import dev.telreren.server.ClaimMessages;

import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.animal.nautilus.AbstractNautilus;
import net.minecraft.world.entity.animal.parrot.Parrot;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BoneMealItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.EndCrystalItem;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MinecartItem;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.BeaconBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.CandleCakeBlock;
import net.minecraft.world.level.block.CaveVines;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.JukeboxBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.ShulkerBoxBlock;
import net.minecraft.world.level.block.StemBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Blockede Interaktionen werden serverautorativ vor Menüs, Redstone und Item-
 * Veränderungen abgelehnt.
 */
public final class ClaimProtection {
    /**
     * Tick count of each player's last denial overlay, used to send at most one message per 20
     * ticks; weak keys let entries vanish once a player object is no longer referenced.
     */
    private static final Map<ServerPlayer, Integer> LAST_WARNING = new WeakHashMap<>();
    private ClaimProtection() {
    }

    /**
     * Adds one listener to each of eight Fabric events; calling it twice would register every
     * check twice.
     */
    public static void register() {
        // BEFORE expects true to allow the break, so the denied result is negated; crops need
        // HARVEST, all other blocks need BREAK.
        PlayerBlockBreakEvents.BEFORE.register((level, actor, pos, state, entity) ->
                !denied(actor, pos, isCrop(state) ? ClaimPermission.HARVEST : ClaimPermission.BREAK));
        // Checks the same permission on the first left click, so a refused player cannot start
        // mining the block.
        AttackBlockCallback.EVENT.register((actor, level, hand, pos, face) ->
                denied(actor, pos, isCrop(level.getBlockState(pos)) ? ClaimPermission.HARVEST : ClaimPermission.BREAK)
                        ? InteractionResult.FAIL : InteractionResult.PASS);
        UseBlockCallback.EVENT.register((actor, level, hand, hit) -> {
            // Only server players in a server level are checked; client-side calls pass unchanged.
            if (!(actor instanceof ServerPlayer player) || !(level instanceof ServerLevel world)) {
                return InteractionResult.PASS;
            }
            BlockPos pos = hit.getBlockPos();
            BlockState state = world.getBlockState(pos);
            ItemStack stack = player.getItemInHand(hand);
            // Both the clicked block and its neighbour on the clicked face are checked, because a
            // bucket can take from one and pour into the other.
            if (stack.getItem() instanceof BucketItem && (denied(player, pos, ClaimPermission.BUCKETS)
                    || denied(player, pos.relative(hit.getDirection()), ClaimPermission.BUCKETS))) {
                return reject(player, hand);
            }
            if (stack.getItem() instanceof BoneMealItem
                    && denied(player, pos, ClaimPermission.FERTILIZE)) {
                return reject(player, hand);
            }
            // Items carrying the BLOCK_TRANSFORMER component need TOOLS at the clicked block,
            // whatever that block is.
            if (stack.has(DataComponents.BLOCK_TRANSFORMER)
                    && denied(player, pos, ClaimPermission.TOOLS)) {
                return reject(player, hand);
            }
            ClaimPermission use = blockPermission(world, pos, state);
            // Placing or spawning items reach this point only after their own checks above. They
            // skip the block's use permission when the block only needs INTERACT, or when the
            // player is sneaking, since the block itself is then not used. Example: a sneaking
            // player holding stone against a chest passes here, while the same click without
            // sneaking needs CHESTS.
            if ((stack.getItem() instanceof BlockItem || stack.getItem() instanceof HangingEntityItem
                    || stack.getItem() instanceof SpawnEggItem
                    || stack.getItem() instanceof EndCrystalItem || stack.getItem() instanceof MinecartItem
                    || stack.getItem() instanceof BucketItem || stack.getItem() instanceof BoneMealItem
                    || stack.has(DataComponents.BLOCK_TRANSFORMER))
                    && (use == ClaimPermission.INTERACT || player.isSecondaryUseActive())) {
                return InteractionResult.PASS;
            }
            if (denied(player, pos, use)) {
                return reject(player, hand);
            }
            return InteractionResult.PASS;
        });
        // Covers buckets used in the air or at range, where no block click reaches
        // UseBlockCallback; all other held items pass.
        UseItemCallback.EVENT.register((actor, level, hand) -> {
            if (!(actor instanceof ServerPlayer player)) {
                return InteractionResult.PASS;
            }
            Item heldItem = player.getItemInHand(hand).getItem();
            if (!(heldItem instanceof BucketItem bucket)) {
                return InteractionResult.PASS;
            }
            Vec3 eye = player.getEyePosition();
            // Traces the player's view up to the block interaction range. An empty bucket looks
            // for fluid sources, while a filled one ignores fluids and stops at block outlines.
            BlockHitResult hit = player.level().clip(new ClipContext(eye,
                    eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange())),
                    ClipContext.Block.OUTLINE,
                    bucket.getContent() == Fluids.EMPTY ? ClipContext.Fluid.SOURCE_ONLY : ClipContext.Fluid.NONE,
                    player));
            if (hit.getType() != HitResult.Type.BLOCK) {
                return InteractionResult.PASS;
            }
            // An empty bucket needs BUCKETS only at the hit block. A filled bucket also needs it
            // at the neighbour on the hit face, where the fluid would go.
            return !denied(player, hit.getBlockPos(), ClaimPermission.BUCKETS)
                    && (bucket.getContent() == Fluids.EMPTY
                    || !denied(player, hit.getBlockPos().relative(hit.getDirection()), ClaimPermission.BUCKETS))
                    ? InteractionResult.PASS : reject(player, hand);
        });
        // The permission depends on both the entity type and the held item; see entityPermission.
        UseEntityCallback.EVENT.register((actor, level, hand, target, hit) ->
                denied(actor, level, target.blockPosition(), entityPermission(target, actor.getItemInHand(hand)))
                        ? reject(actor, hand) : InteractionResult.PASS);
        AttackEntityCallback.EVENT.register((actor, level, hand, target, hit) -> {
            // Player-versus-player hits are first checked by ClaimCombatProtection, with the
            // attacker as direct source. An allowed hit is then recorded through the claim
            // manager's safety tracker before the location permission is checked.
            if (actor instanceof ServerPlayer attacker && target instanceof ServerPlayer victim) {
                if (!ClaimCombatProtection.mayFight(attacker, victim, attacker)) {
                    return InteractionResult.FAIL;
                }
                ClaimManager.get(attacker.level().getServer()).safety().fought(attacker, victim);
            }
            return denied(actor, level, target.blockPosition(), damagePermission(target))
                    ? InteractionResult.FAIL : InteractionResult.PASS;
        });
        // Returning false cancels the damage. The checks run in order, and the first one that
        // refuses ends the chain.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((target, source, amount) -> {
            if (!ClaimCombatProtection.mayDamage(target, source)) {
                return false;
            }
            // Null when no player is behind the damage source; the player-only checks below then
            // do not apply.
            ServerPlayer attacker = ClaimCombatProtection.attacker(source);
            // Explosions are checked against EXPLOSION_PLAYERS for players and EXPLOSION_ENTITIES
            // for all other targets, at the target's position.
            if (source.is(DamageTypeTags.IS_EXPLOSION)
                    && !ClaimProtectionHooks.rule(target.level(), target.blockPosition(),
                    target instanceof Player ? ClaimRule.EXPLOSION_PLAYERS : ClaimRule.EXPLOSION_ENTITIES)) {
                return false;
            }
            // Uses the source's direct entity, such as a projectile, rather than the attacker as
            // the means of attack.
            if (attacker != null && target instanceof ServerPlayer victim
                    && !ClaimCombatProtection.mayFight(attacker, victim, source.getDirectEntity())) {
                return false;
            }
            // The attacker needs the damage permission at the target's position; a refusal also
            // shows the attacker the throttled overlay.
            if (attacker != null && denied(attacker, target.level(), target.blockPosition(),
                    target instanceof Player ? ClaimPermission.PVP : damagePermission(target))) {
                return false;
            }
            if (target instanceof Player && attacker != null
                    && !ClaimProtectionHooks.rule(target.level(), target.blockPosition(), ClaimRule.PVP)) {
                return false;
            }
            // Damage to a player from a non-player living source, with no player behind it, obeys
            // PLAYER_MOB_DAMAGE.
            if (target instanceof Player && attacker == null && source.getEntity() instanceof LivingEntity
                    && !(source.getEntity() instanceof Player)
                    && !ClaimProtectionHooks.rule(target.level(), target.blockPosition(), ClaimRule.PLAYER_MOB_DAMAGE)) {
                return false;
            }
            // Damage to a player whose source entity is not living obeys PLAYER_OTHER_DAMAGE.
            if (target instanceof Player && source.getEntity() != null && !(source.getEntity() instanceof LivingEntity)
                    && !ClaimProtectionHooks.rule(target.level(), target.blockPosition(), ClaimRule.PLAYER_OTHER_DAMAGE)) {
                return false;
            }
            // Fire damage obeys ENTITY_FIRE only for non-player targets; players always take fire
            // damage past this point.
            return !source.is(DamageTypeTags.IS_FIRE) || target instanceof Player
                    || ClaimProtectionHooks.rule(target.level(), target.blockPosition(), ClaimRule.ENTITY_FIRE);
        });
    }

    /**
     * Shorthand that checks in the actor's own level.
     */
    private static boolean denied(Player actor, BlockPos pos, ClaimPermission permission) {
        return denied(actor, actor.level(), pos, permission);
    }

    /**
     * Returns true only for a server player in a server level whose access
     * ClaimProtectionHooks.containerAccess refuses. Non-server actors or levels are never denied.
     * A player without a connection is denied without a message.
     */
    private static boolean denied(Player actor, Level level, BlockPos pos, ClaimPermission permission) {
        if (!(actor instanceof ServerPlayer player) || !(level instanceof ServerLevel world)
                || ClaimProtectionHooks.containerAccess(player, world, pos, permission)) {
            return false;
        }
        // The default of -100 makes the first denial always warn. After that, a message needs 20
        // ticks since the last one. Example: warned at tick 50, a denial at tick 60 is silent, and
        // one at tick 70 warns again.
        if (player.connection != null
                && player.tickCount - LAST_WARNING.getOrDefault(player, -100) >= 20) {
            LAST_WARNING.put(player, player.tickCount);
            // The permission's enum name, lower-cased with the root locale, picks the translation
            // key. Example: CHESTS becomes better_claim.permission.chests.
            ClaimMessages.overlay(player, Component.translatable("better_claim.protection.denied",
                    Component.translatable("better_claim.permission." + permission.name().toLowerCase(Locale.ROOT))));
        }
        return true;
    }

    /**
     * Resends the used hand's inventory slot so the client's copy of the held stack matches the
     * server after the cancelled use. It always returns FAIL.
     */
    private static InteractionResult reject(Player actor, InteractionHand hand) {
        if (actor instanceof ServerPlayer player && player.connection != null) {
            // The main hand maps to the selected hotbar slot and the off hand to the fixed
            // off-hand slot.
            int slot = hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : Inventory.SLOT_OFFHAND;
            player.connection.send(player.getInventory().createInventoryUpdatePacket(slot));
        }
        return InteractionResult.FAIL;
    }

    /**
     * Ordnet einen echten Blockklick einem Claim-Recht zu.
     */
    public static ClaimPermission blockPermission(ServerLevel level, BlockPos pos, BlockState state) {
        // Order matters: the first match wins. Doors, switches and signs come before storage, and
        // storage before the generic fallbacks. Signs are recognised by their block entity, not
        // their block class.
        Block block = state.getBlock();
        if (block instanceof DoorBlock) return ClaimPermission.DOORS;
        if (block instanceof TrapDoorBlock) return ClaimPermission.TRAPDOORS;
        if (block instanceof FenceGateBlock) return ClaimPermission.GATES;
        if (block instanceof ButtonBlock) return ClaimPermission.BUTTONS;
        if (block instanceof LeverBlock) return ClaimPermission.LEVERS;
        if (level.getBlockEntity(pos) instanceof SignBlockEntity) return ClaimPermission.SIGNS;
        if (block instanceof ChestBlock) return ClaimPermission.CHESTS;
        if (block instanceof BarrelBlock) return ClaimPermission.BARRELS;
        if (block instanceof ShulkerBoxBlock) return ClaimPermission.SHULKERS;
        if (block instanceof EnderChestBlock) return ClaimPermission.ENDER_CHESTS;
        if (block instanceof AbstractFurnaceBlock) return ClaimPermission.FURNACES;
        if (block instanceof HopperBlock) return ClaimPermission.HOPPERS;
        if (block instanceof DispenserBlock) return ClaimPermission.DISPENSERS;
        if (block instanceof AnvilBlock) return ClaimPermission.ANVILS;
        if (block instanceof EnchantingTableBlock) return ClaimPermission.ENCHANTING;
        if (block instanceof AbstractBedBlock) return ClaimPermission.BEDS;
        if (block instanceof BeaconBlock) return ClaimPermission.BEACONS;
        if (block instanceof JukeboxBlock) return ClaimPermission.JUKEBOXES;
        // Sweet berry bushes and cave vines are picked by hand, so right-clicking them counts as
        // harvesting.
        if (block instanceof SweetBerryBushBlock || block instanceof CaveVines) return ClaimPermission.HARVEST;
        // Blocks with a block entity from any namespace other than minecraft count as MACHINES
        // before the menu check. A modded block with its own screen therefore needs MACHINES, not
        // WORKSTATIONS.
        if (!BuiltInRegistries.BLOCK.getKey(block).getNamespace().equals("minecraft") && state.hasBlockEntity()) {
            return ClaimPermission.MACHINES;
        }
        // Remaining blocks with a menu need WORKSTATIONS, others with a block entity need
        // CONTAINERS, and everything else, such as plain stone, needs only INTERACT.
        return state.getMenuProvider(level, pos) != null ? ClaimPermission.WORKSTATIONS
                : state.hasBlockEntity() ? ClaimPermission.CONTAINERS : ClaimPermission.INTERACT;
    }

    /**
     * Anzünden eines vorhandenen Lagerfeuers oder einer Kerze braucht TOOLS am
     * Block selbst; sonst braucht das neue Feuer PLACE am angrenzenden Feld.
     */
    public static boolean mayIgnite(ServerPlayer player, UseOnContext context) {
        BlockPos pos = context.getClickedPos();
        var state = context.getLevel().getBlockState(pos);
        // True when the clicked block is a campfire, candle or candle cake that can currently be
        // lit.
        boolean lightExisting = CampfireBlock.canLight(state)
                || CandleBlock.canLight(state) || CandleCakeBlock.canLight(state);
        // Example: clicking the top of grass checks PLACE at the block above it, while clicking an
        // unlit campfire checks TOOLS at the campfire itself.
        return !denied(player, lightExisting ? pos : pos.relative(context.getClickedFace()),
                lightExisting ? ClaimPermission.TOOLS : ClaimPermission.PLACE);
    }

    /**
     * Crops switch breaking to HARVEST in register and placing to PLANT in mayPlace.
     */
    private static boolean isCrop(BlockState state) {
        return state.getBlock() instanceof CropBlock || state.getBlock() instanceof StemBlock
                || state.getBlock() instanceof NetherWartBlock || state.getBlock() instanceof CocoaBlock
                || state.getBlock() instanceof SweetBerryBushBlock;
    }

    /** Ordnet Entity-Interaktionen einem Claim-Recht zu. */
    public static ClaimPermission entityPermission(Entity target, ItemStack item) {
        // Order matters: the first match wins. Item frames, armor stands and vehicles are fixed,
        // and villagers depend only on whether a name tag is held.
        if (target instanceof ItemFrame) return ClaimPermission.ITEM_FRAMES;
        if (target instanceof ArmorStand) return ClaimPermission.ARMOR_STANDS;
        if (target instanceof AbstractBoat || target instanceof AbstractMinecart) return ClaimPermission.VEHICLES;
        if (target instanceof ZombieVillager) return ClaimPermission.VILLAGER_CHANGE;
        if (target instanceof AbstractVillager) {
            return item.is(Items.NAME_TAG) ? ClaimPermission.VILLAGER_CHANGE : ClaimPermission.TRADE;
        }
        if (target instanceof Animal animal) {
            // A tame nautilus that is not offered its food counts as riding; this case runs before
            // the shears and feeding checks.
            if (animal instanceof AbstractNautilus nautilus && nautilus.isTame()
                    && !nautilus.isFood(item)) return ClaimPermission.RIDE;
            if (item.is(Items.SHEARS)) return ClaimPermission.SHEAR;
            // Taming applies only to untamed animals given their taming item, for example a bone
            // given to an untamed wolf.
            if (animal instanceof TamableAnimal tamable && !tamable.isTame()
                    && (animal instanceof Wolf && item.is(Items.BONE)
                    || animal instanceof Parrot && item.is(ItemTags.PARROT_FOOD)
                    || animal instanceof Cat && item.is(ItemTags.CAT_FOOD)
                    || animal instanceof AbstractNautilus && item.is(ItemTags.NAUTILUS_TAMING_ITEMS))) {
                return ClaimPermission.TAME;
            }
            // Example: wheat held against a cow is food and needs FEED_BREED.
            if (animal.isFood(item)) return ClaimPermission.FEED_BREED;
            // An untamed horse clicked with an empty hand is being mounted to tame it. Once tamed,
            // the same click falls through to RIDE.
            if (animal instanceof AbstractHorse horse && !horse.isTamed() && item.isEmpty()) {
                return ClaimPermission.TAME;
            }
            // Pigs and striders are matched by registry path alone, so an entity type with path
            // pig or strider in any namespace also counts. Animals not matched here fall back to
            // ENTITIES.
            if (item.is(Items.SADDLE) || item.isEmpty() && (animal instanceof AbstractHorse
                    || BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).getPath().equals("pig")
                    || BuiltInRegistries.ENTITY_TYPE.getKey(animal.getType()).getPath().equals("strider"))) {
                return ClaimPermission.RIDE;
            }
        }
        return ClaimPermission.ENTITIES;
    }

    /** Prüft Schaden an einer Entity anhand der Claim-Regeln und der Rechte des Angreifers. */
    public static boolean mayDamageSpecialEntity(Entity target, DamageSource source) {
        // Off the server, damage is never blocked.
        if (!(target.level() instanceof ServerLevel)) return true;
        if (!ClaimCombatProtection.mayDamage(target, source)) return false;
        // Unlike the ALLOW_DAMAGE listener, explosions always use EXPLOSION_ENTITIES, and fire is
        // checked for every target type.
        if (source.is(DamageTypeTags.IS_EXPLOSION)
                && !ClaimProtectionHooks.rule(target.level(), target.blockPosition(), ClaimRule.EXPLOSION_ENTITIES)) {
            return false;
        }
        if (source.is(DamageTypeTags.IS_FIRE)
                && !ClaimProtectionHooks.rule(target.level(), target.blockPosition(), ClaimRule.ENTITY_FIRE)) {
            return false;
        }
        ServerPlayer attacker = ClaimCombatProtection.attacker(source);
        // Damage with no player behind it passes once the rules above allow it; otherwise the
        // attacker needs the target's damage permission.
        return attacker == null || !denied(attacker, target.level(), target.blockPosition(),
                damagePermission(target));
    }

    /**
     * Order matters: the first match wins, so a zombie villager needs VILLAGER_DAMAGE, not
     * ENTITY_DAMAGE.
     */
    static ClaimPermission damagePermission(Entity target) {
        if (target instanceof ItemFrame) return ClaimPermission.ITEM_FRAMES;
        if (target instanceof ArmorStand) return ClaimPermission.ARMOR_STANDS;
        if (target instanceof Player) return ClaimPermission.PVP;
        if (target instanceof AbstractVillager || target instanceof ZombieVillager) {
            return ClaimPermission.VILLAGER_DAMAGE;
        }
        if (target instanceof Animal) return ClaimPermission.ANIMAL_DAMAGE;
        return ClaimPermission.ENTITY_DAMAGE;
    }

    /** Rutenfang fremder Fänge und herausgezogene fremde Ziele. */
    public static boolean mayFish(FishingHook hook, Entity target) {
        // A missing target or one outside a server level is not restricted.
        if (target == null || !(target.level() instanceof ServerLevel level)) return true;
        // When no server player owns the hook, it may act only on targets outside any claim.
        if (!(hook.getOwner() instanceof ServerPlayer player)) {
            return !ClaimAccessApi.isClaimed(level, target.blockPosition());
        }
        // Pulling another player counts as a fight, with the hook as direct source.
        if (target instanceof ServerPlayer victim) {
            return ClaimCombatProtection.mayFight(player, victim, hook);
        }
        // Hooking a dropped item needs ITEM_PICKUP; any other target needs the permission to
        // damage it.
        return ClaimAccessApi.may(player, level, target.blockPosition(),
                target instanceof ItemEntity ? ClaimPermission.ITEM_PICKUP : damagePermission(target));
    }

    /** Prüft ein Recht an einer Position und lehnt die Item-Nutzung sonst ab. */
    public static boolean mayUseItemAt(ServerPlayer player, Level level, BlockPos pos, ClaimPermission permission,
                                       InteractionHand hand) {
        // On refusal, the held slot is resynchronised through reject before returning false.
        if (!denied(player, level, pos, permission)) return true;
        reject(player, hand);
        return false;
    }

    /** Platzieren inklusive integrierter Teile wie des Betts beider Hälften. */
    public static boolean mayPlace(ServerPlayer player, BlockPos pos, BlockState placed,
                                   BlockPlaceContext context) {
        // Crops need PLANT, other blocks PLACE. A bed also needs PLACE one step in the player's
        // horizontal facing, where its second half lands.
        if (denied(player, pos, isCrop(placed) ? ClaimPermission.PLANT : ClaimPermission.PLACE)
                || placed.getBlock() instanceof AbstractBedBlock
                && denied(player, pos.relative(context.getHorizontalDirection()), ClaimPermission.PLACE)) {
            reject(player, context.getHand());
            return false;
        }
        return true;
    }

    /** Prüft, ob Kolben zwischen from und to eine Claimgrenze überschreiten dürfen. */
    public static boolean sameArea(ServerLevel level, BlockPos from, BlockPos to) {
        // Returns ClaimProtectionHooks.border's verdict on the move between the two positions
        // under the PISTON_CROSSING rule.
        return ClaimProtectionHooks.border(level, from, to, ClaimRule.PISTON_CROSSING);
    }
}
