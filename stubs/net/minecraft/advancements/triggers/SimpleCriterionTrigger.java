// Stand-in for Minecraft's net.minecraft.advancements.triggers.SimpleCriterionTrigger: better_claim only names the type.
package net.minecraft.advancements.triggers;

public abstract class SimpleCriterionTrigger<T> implements CriterionTrigger<T> {
}
