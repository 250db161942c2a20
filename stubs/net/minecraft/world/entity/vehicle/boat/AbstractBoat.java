// Stand-in for Minecraft's net.minecraft.world.entity.vehicle.boat.AbstractBoat: better_claim only checks for the type.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.vehicle.VehicleEntity;

public class AbstractBoat extends VehicleEntity {
}
