// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the item registry.
package net.minecraft.core.registries;

import java.lang.invoke.MethodHandles;

import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public final class BuiltInRegistries {
    /**
     * ITEM is a plain registry here, so getValue gives null for an unknown id, unlike Minecraft's,
     * which defaults to air.
     */
    public static final Registry<Item> ITEM = new Registry<>();
    public static final Registry<Block> BLOCK = new DefaultedRegistry<>(Identifier.withDefaultNamespace("air"));
    public static final Registry<EntityType<?>> ENTITY_TYPE = new DefaultedRegistry<>(Identifier.withDefaultNamespace("pig"));
    public static final Registry<TicketType> TICKET_TYPE = new Registry<>();

    static {
        try {
            MethodHandles.lookup().ensureInitialized(Items.class); // Items and blocks register themselves when loaded.
            MethodHandles.lookup().ensureInitialized(Blocks.class);
        } catch (IllegalAccessException error) {
            throw new IllegalStateException(error);
        }
    }
}
