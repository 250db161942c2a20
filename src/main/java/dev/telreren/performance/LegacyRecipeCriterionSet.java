package dev.telreren.performance;

import net.minecraft.class_2119;
import net.minecraft.class_2960;

/**
 * Keeps listeners whose comp_2089 value equals the given class_2960 key, via equals.
 */
public final class LegacyRecipeCriterionSet extends LegacyCandidateSet<class_2119.class_2121, class_2960> {
	public LegacyRecipeCriterionSet() {
		super((condition, recipe) -> condition.comp_2089().equals(recipe));
	}
}
