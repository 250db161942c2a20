/*
 * Callers cast an object to this type to reach its class_29.
 */
package dev.telreren.performance;

import net.minecraft.class_29;

public interface PlayerIoAccess {
	class_29 telreRen$playerStorage();
}
