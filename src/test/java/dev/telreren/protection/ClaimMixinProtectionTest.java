/*
 * Drives vanilla block, fluid, entity and player code on a StandInServer world where the owner has
 * claimed chunk (0, 0), which spans x and z 0 to 15. Each protection is checked on the claimed
 * side, and the same action is shown still working one chunk west in free chunk (-1, 0). Every
 * position comes from at, which fixes y at 64, so x alone picks the side of the border: x 0 and
 * above is claimed, x -1 and below is free. Private vanilla methods are reached by reflection
 * through call. start builds a fresh server, two players and the claim before each test, and stop
 * undoes the config changes after it.
 */
package dev.telreren.protection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.telreren.TelreRenConfig;
import dev.telreren.claim.ClaimManager;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.fabricmc.loader.standin.StandInServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The protections woven into Minecraft's own methods, with Alex's claim on chunk (0, 0) and chunk (-1, 0) free. */
class ClaimMixinProtectionTest {
    /**
     * JUnit gives each test an empty directory, and the server's world lives in it.
     */
    @TempDir
    Path world;
    StandInServer standIn;
    ServerLevel level;
    ServerPlayer alex, bob;
    /**
     * The configured claim delay, saved by start and put back by stop.
     */
    int claimDelay;

    @BeforeEach
    void start() {
        // Server log lines go into a list that nothing reads.
        standIn = new StandInServer(world, new ArrayList<String>()::add);
        level = standIn.server().overworld();
        // The owner joins at (8, 8), inside chunk (0, 0); the visitor joins at (40, 8), which is
        // chunk (2, 0) and outside the claim.
        alex = standIn.join("Alex", 8, 8);
        bob = standIn.join("Bob", 40, 8);
        alex.giveExperiencePoints(5000);
        claimDelay = TelreRenConfig.CLAIM_DELAY.get();
        // Zeroed before the first claim; stop restores the saved value so later tests see the
        // configured delay.
        TelreRenConfig.CLAIM_DELAY.set(0);
        // Setup fails unless the owner's claim of chunk (0, 0) reports claimed, so every test
        // starts with it in place.
        assertEquals("claimed", claim(new ChunkPos(0, 0)));
    }

    @AfterEach
    void stop() {
        TelreRenConfig.CLAIM_DELAY.set(claimDelay);
        // Reset to true because anUnsetExplosionRuleFollowsTheServerSetting turns it off.
        TelreRenConfig.PROTECT_EXPLOSIONS.set(true);
        standIn.stop();
    }

    @Test
    void worldChangesStopAtTheClaim() throws Exception {
        var fire = new FireBlock();
        set(Blocks.STONE, 8, 2, -8, 2);
        // The same burn-out check runs on stone inside the claim (x 8) and outside it (x -8); only
        // the outside block should be burned away to air.
        call(FireBlock.class, fire, "checkBurnOut", level, at(8, 2), 300, null, 0);
        call(FireBlock.class, fire, "checkBurnOut", level, at(-8, 2), 300, null, 0);
        assertTrue(level.getBlockState(at(8, 2)).is(Blocks.STONE), "fire burns nothing in the claim");
        assertTrue(level.getBlockState(at(-8, 2)).isAir());
        set(Blocks.STONE, -8, 2);
        assertEquals(0, call(FireBlock.class, fire, "getIgniteOdds", level, at(8, 2)), "nor spreads into it");
        // Outside the claim the odds come back as 5, not 0.
        assertEquals(5, call(FireBlock.class, fire, "getIgniteOdds", level, at(-8, 2)));

        set(Blocks.STONE, -1, 4, 0, 4);
        // Centred at x 0.0, z 4.5 with power 2, the blast sits on the border between block x -1
        // and block x 0, so both stones are in reach and only the claim decides which one
        // survives.
        level.explode(null, 0.0, 64.5, 4.5, 2);
        assertTrue(level.getBlockState(at(0, 4)).is(Blocks.STONE), "the blast keeps the claim's blocks");
        assertTrue(level.getBlockState(at(-1, 4)).isAir());

        // An empty subclass, enough to call spreadTo on.
        var water = new FlowingFluid() {};
        set(Blocks.SHORT_GRASS, -1, 6, 0, 6);
        for (int x : new int[]{0, -1}) {
            // Spreads east into grass at x 0 (claimed) and x -1 (free); the free grass ends up as
            // air while the claimed grass remains.
            call(FlowingFluid.class, water, "spreadTo", level, at(x, 6), level.getBlockState(at(x, 6)), Direction.EAST,
                    FluidState.EMPTY);
        }
        assertFalse(level.getBlockState(at(0, 6)).isAir(), "water flows no further than the border");
        assertTrue(level.getBlockState(at(-1, 6)).isAir());

        // Cobblestone sits at x -1 and x -5.
        var piston = new PistonBaseBlock();
        set(Blocks.COBBLESTONE, -1, 8, -5, 8);
        // A piston at x -2 pushing east would move the x -1 block to x 0, inside the claim, so
        // moveBlocks answers false; one at x -6 moves the x -5 block to x -4 in free land and
        // answers true.
        assertEquals(false, call(PistonBaseBlock.class, piston, "moveBlocks", level, at(-2, 8), Direction.EAST, true));
        assertEquals(true, call(PistonBaseBlock.class, piston, "moveBlocks", level, at(-6, 8), Direction.EAST, true));
        assertTrue(level.getBlockState(at(-1, 8)).is(Blocks.COBBLESTONE), "nothing is pushed into the claim");
        assertTrue(level.getBlockState(at(-4, 8)).is(Blocks.COBBLESTONE));

        var dispenser = new DispenserBlock();
        BlockState east = dispenser.defaultBlockState().setValue(DispenserBlock.FACING, Direction.EAST);
        // Both dispensers face east: the one at x -1 would fire into x 0 in the claim, the one at
        // x -4 into x -3 outside it.
        Crate intoClaim = crate(at(-1, 10), east), outside = crate(at(-4, 10), east);
        call(DispenserBlock.class, dispenser, "dispenseFrom", level, east, intoClaim.getBlockPos());
        call(DispenserBlock.class, dispenser, "dispenseFrom", level, east, outside.getBlockPos());
        // The crate still holds its diamond only if nothing was taken out to dispense.
        assertFalse(intoClaim.stack.isEmpty(), "a dispenser does not fire into the claim");
        assertTrue(outside.stack.isEmpty());

        BlockState hopper = new HopperBlock().defaultBlockState();
        // The item lies at x -0.5, z 12.5, in block (-1, 12) on the free side, so the claimed
        // hopper at x 0 must refuse it while the free hopper at x -2 takes it.
        var dropped = new ItemEntity(level, -0.5, 65, 12.5, new ItemStack(Items.DIAMOND));
        assertFalse(HopperBlockEntity.addItem(new HopperBlockEntity(at(0, 12), hopper), dropped),
                "a hopper in the claim takes nothing from outside it");
        assertTrue(HopperBlockEntity.addItem(new HopperBlockEntity(at(-2, 12), hopper), dropped));

        // Griefer records the mob griefing rule on each tick; ticking it at x 8 and then at x -8
        // shows that the answer depends on where the mob stands.
        var enderman = new Griefer();
        enderman.setLevel(level);
        enderman.setPos(8, 64, 14);
        level.tickNonPassenger(enderman);
        assertFalse(enderman.griefs, "mob griefing is off in the claim");
        enderman.setPos(-8, 64, 14);
        level.tickNonPassenger(enderman);
        assertTrue(enderman.griefs);
    }

    @Test
    void anUnsetExplosionRuleFollowsTheServerSetting() {
        // With explosion protection turned off in the config, the same blast as in
        // worldChangesStopAtTheClaim destroys the stone at x 0 inside the claim.
        TelreRenConfig.PROTECT_EXPLOSIONS.set(false);
        set(Blocks.STONE, 0, 4);
        level.explode(null, 0.0, 64.5, 4.5, 2);
        assertTrue(level.getBlockState(at(0, 4)).isAir());
    }

    @Test
    void playerActionsNeedTheClaimsRights() {
        // A block item that places stone, built by hand with its translation key.
        var stone = new ItemStack(new BlockItem(Blocks.STONE, "block.minecraft.stone"));
        // use clicks the top of the block under (4, 4), so a placement lands at (4, 4) itself:
        // FAIL for the visitor, SUCCESS for the owner, and SUCCESS for the visitor at x -4
        // outside.
        assertEquals(InteractionResult.FAIL, use(bob, at(4, 4).below(), stone));
        assertTrue(level.getBlockState(at(4, 4)).isAir(), "visitors build nothing in the claim");
        assertEquals(InteractionResult.SUCCESS, use(alex, at(4, 4).below(), stone));
        assertEquals(InteractionResult.SUCCESS, use(bob, at(-4, 4).below(), stone));
        assertTrue(level.getBlockState(at(4, 4)).is(Blocks.STONE));
        // A yaw of 270 faces east, so a bed whose foot is at x -1 would put its head at x 0,
        // inside the claim.
        bob.setRot(270, 0);
        var bed = new ItemStack(new BlockItem(new BedBlock(), "block.minecraft.red_bed"));
        assertEquals(InteractionResult.FAIL, use(bob, at(-1, 2).below(), bed), "its head would lie in the claim");

        // Nether (2, 0) leads to (16, 0) in the overworld: the exit portal's frame would reach into the claim
        ServerLevel nether = standIn.server().getLevel(Level.NETHER);
        var portal = new NetherPortalBlock();
        assertNull(portal.getPortalDestination(nether, bob, at(2, 0)));
        // The owner may still use that portal, and nether (6, 0), which leads to (48, 0) well
        // outside chunk (0, 0), stays open to the visitor.
        assertNotNull(portal.getPortalDestination(nether, alex, at(2, 0)));
        assertNotNull(portal.getPortalDestination(nether, bob, at(6, 0)));

        // A menu opened outside closes once that ground is claimed; the owner's stays open
        BlockState chest = new ChestBlock().defaultBlockState();
        // The chest at (8, 24) is in chunk (0, 1), which is still free when the visitor opens it.
        BlockPos crate = crate(at(8, 24), chest).getBlockPos();
        use(bob, crate, ItemStack.EMPTY);
        // A tick lets the opened menu take effect before the check; containerMenu differs from
        // inventoryMenu only while another menu is open.
        standIn.tick(1);
        assertNotSame(bob.inventoryMenu, bob.containerMenu);
        // Claiming chunk (0, 1) now puts the chest inside the owner's land, and after the next
        // tick the visitor is back on the inventory menu.
        assertEquals("claimed", claim(new ChunkPos(0, 1)));
        standIn.tick(1);
        assertSame(bob.inventoryMenu, bob.containerMenu, "the claim closed the visitor's menu");
        use(alex, crate, ItemStack.EMPTY);
        standIn.tick(1);
        assertNotSame(alex.inventoryMenu, alex.containerMenu);

        // A harmful effect lasting 100 ticks, applied with a player as its source, is the harm
        // tried on the cow and on a player.
        var poison = new MobEffectInstance(Holder.direct(new MobEffect(MobEffectCategory.HARMFUL)), 100);
        var cow = new Animal();
        cow.setLevel(level);
        // The cow stands at (8, 8), inside the claim.
        cow.setPos(8, 64, 8);
        assertFalse(cow.addEffect(poison, bob), "visitors may not harm the claim's animals");
        assertTrue(cow.addEffect(poison, alex));
        // With the visitor moved into the claim, the owner's effect on that player counts as PvP
        // there and is refused.
        bob.setPos(8.5, 64, 8.5);
        assertFalse(bob.addEffect(poison, alex), "no PvP in the claim");
        // Both players move to x 40 and 41 in chunk (2, 0), outside any claim, where the effect
        // lands and the target gets a combat timer.
        alex.setPos(40.5, 64, 8.5);
        bob.setPos(41.5, 64, 8.5);
        assertTrue(bob.addEffect(poison, alex));
        assertTrue(ClaimManager.get(standIn.server()).safety().combatSeconds(bob) > 0, "the effect starts combat");
    }

    @Test
    void visitorsBreakNothingInTheClaim() {
        set(Blocks.STONE, 4, 4, -4, 4);
        // destroyBlock answers false and leaves the stone at (4, 4) in the claim, while at (-4, 4)
        // it breaks the block to air.
        assertFalse(bob.gameMode.destroyBlock(at(4, 4)));
        assertTrue(level.getBlockState(at(4, 4)).is(Blocks.STONE));
        assertTrue(bob.gameMode.destroyBlock(at(-4, 4)));
        assertTrue(level.getBlockState(at(-4, 4)).isAir());
    }

    private static BlockPos at(int x, int z) {
        // Every test position sits at y 64; only x and z vary.
        return new BlockPos(x, 64, z);
    }

    /** Sets the block at each (x, z) pair. */
    private void set(Block block, int... xz) {
        // Takes coordinates in pairs; an odd count throws at the missing z.
        for (int i = 0; i < xz.length; i += 2) level.setBlockAndUpdate(at(xz[i], xz[i + 1]), block.defaultBlockState());
    }

    private String claim(ChunkPos chunk) {
        // Claims the chunk for the owner and returns the status string, such as claimed.
        return ClaimManager.get(standIn.server()).claimBatchStatus(alex, List.of(chunk));
    }

    private InteractionResult use(ServerPlayer player, BlockPos pos, ItemStack stack) {
        // The stack goes into the main hand first, because useItemOn is given both the hand and
        // the stack.
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Clicks the top face of pos at its centre, so a placed block goes to the position above
        // pos.
        return player.gameMode.useItemOn(player, level, stack, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    private Crate crate(BlockPos pos, BlockState state) {
        // The block is placed first and the entity added after, with the same position and state.
        level.setBlockAndUpdate(pos, state);
        var crate = new Crate(pos, state);
        level.setBlockEntity(crate);
        return crate;
    }

    /** Runs the stand-in's own (often private) method that the mixins are woven into. */
    private static Object call(Class<?> owner, Object target, String name, Object... args) throws Exception {
        // Looks only at methods declared on owner, not inherited ones, and takes the first with
        // the right name and argument count; overloads of equal count are not told apart, and
        // getDeclaredMethods has no set order.
        for (Method method : owner.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // setAccessible lets private methods be called; an exception thrown inside comes
                // back wrapped in InvocationTargetException.
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A block entity with one stack that opens a plain menu. */
    private static final class Crate extends BlockEntity implements Container, MenuProvider {
        /**
         * Starts with one diamond; getItem returns this same object for any slot.
         */
        ItemStack stack = new ItemStack(Items.DIAMOND);

        Crate(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        @Override
        public int getContainerSize() {
            return 1;
        }

        @Override
        public ItemStack getItem(int slot) {
            return stack;
        }

        @Override
        public ItemStack removeItemNoUpdate(int slot) {
            // Hands over the stack and leaves the slot empty, which is how the dispenser test sees
            // that a shot went out.
            ItemStack taken = stack;
            stack = ItemStack.EMPTY;
            return taken;
        }

        @Override
        public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
            // An empty anonymous menu, enough to replace the player's inventory menu while it is
            // open.
            return new AbstractContainerMenu(id) {};
        }
    }

    /** A mob that asks the mob griefing rule while it ticks, as an enderman does before taking a block. */
    private static final class Griefer extends Mob {
        boolean griefs;

        @Override
        public void tick() {
            // Read fresh on each tick, so griefs reflects only the last tick.
            griefs = new GameRules().get(GameRules.MOB_GRIEFING);
        }
    }
}
