// Stand-in for Minecraft's net.minecraft.world.level.block.BeaconBlock: better_claim only checks for the type (it has a block entity).
package net.minecraft.world.level.block;

public class BeaconBlock extends Block implements EntityBlock {
}
