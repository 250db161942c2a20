/*
 * Mixin accessor that exposes the class_3611 field field_7905 of class_1755 through
 * telreRen$content, so other code can read it without reflection.
 */
package dev.telreren.mixin;

import net.minecraft.class_1755;
import net.minecraft.class_3611;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_1755.class)
public interface BucketContentAccessor {
	@Accessor("field_7905")
	class_3611 telreRen$content();
}
