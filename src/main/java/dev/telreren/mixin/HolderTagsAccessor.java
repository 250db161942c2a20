/*
 * Exposes the private tag set of a holder reference for reading, typed as an untyped set.
 */
package dev.telreren.mixin;

import java.util.Set;

import net.minecraft.core.Holder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Holder.Reference.class)
public interface HolderTagsAccessor {
    @Accessor("tags")
    Set<?> telreRen$tags();
}
