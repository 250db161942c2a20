// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.minecart.AbstractMinecart: better_claim only checks for the type.
package net.minecraft.world.entity.vehicle.minecart;

import net.minecraft.world.entity.vehicle.VehicleEntity;

public class AbstractMinecart extends VehicleEntity {
}
