// Stand-in for Minecraft's net.minecraft.world.item.BucketItem: a bucket and the fluid in it.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(String descriptionId, Fluid content) {
        super(descriptionId);
        this.content = content;
    }

    public Fluid getContent() { return content; }
}
