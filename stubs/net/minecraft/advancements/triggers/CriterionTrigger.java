// Stand-in for Minecraft's net.minecraft.advancements.triggers.CriterionTrigger: better_claim only names the type.
package net.minecraft.advancements.triggers;

public interface CriterionTrigger<T> {
}
