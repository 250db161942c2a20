/*
 * Filters inventory-change listeners down to those that could match one item, keyed by the item
 * plus its tags object. A condition is excluded only when its item list is a known immutable type
 * with exactly one entry whose holder set can be checked.
 */
package dev.telreren.performance;

import com.google.common.collect.ImmutableList;

import dev.telreren.mixin.HolderTagsAccessor;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.class_179;
import net.minecraft.class_1792;
import net.minecraft.class_2066;
import net.minecraft.class_2073;
import net.minecraft.class_6880;
import net.minecraft.class_6885;

public final class LegacyInventoryCriterionSet extends LegacyCandidateSet<class_2066.class_2068, LegacyInventoryCriterionSet.Context> {
	/**
	 * Runtime classes of List.of results, so such lists count as immutable alongside
	 * ImmutableList.
	 */
	private static final Class<?> SMALL = List.of(1).getClass();
	private static final Class<?> LARGE = List.of(1, 2, 3).getClass();

	public LegacyInventoryCriterionSet() {
		super(LegacyInventoryCriterionSet::possible);
	}

	public record Context(class_1792 item, Object tags) {
		@Override
		public boolean equals(Object other) {
			// Identity comparison means a new tags object for the same item misses the cache
			// instead of reusing a stale subset.
			return other instanceof Context context && this.item == context.item && this.tags == context.tags;
		}

		@Override
		public int hashCode() {
			return 31 * System.identityHashCode(this.item) + System.identityHashCode(this.tags);
		}
	}

	public Set<class_179.class_180<class_2066.class_2068>> forItem(class_1792 item) {
		Object tags = item == null ? null : ((HolderTagsAccessor) (Object) item.method_40131()).telreRen$tags();
		return this.candidates(new Context(item, tags));
	}

	private static boolean possible(class_2066.class_2068 condition, Context context) {
		List<class_2073> items = condition.comp_2058();
		// Other list types are always kept, without inspection.
		if (!(items instanceof ImmutableList) && items.getClass() != SMALL && items.getClass() != LARGE) {
			return true;
		}
		if (items.size() != 1) {
			return true;
		}
		// A null item excludes only single-entry conditions; earlier returns keep the rest.
		if (context.item() == null) {
			return false;
		}
		Optional<class_6885<class_1792>> holders = items.getFirst().comp_1784();
		if (holders.isEmpty()) {
			return true;
		}
		class_6885<class_1792> set = holders.get();
		// Holder sets of other types are kept; class_6886 or exactly class_6888 sets keep the
		// condition only if they contain the item's holder.
		return !((Object) set instanceof class_6885.class_6886) && set.getClass() != class_6885.class_6888.class
				|| set.method_40241((class_6880<class_1792>) context.item().method_40131());
	}
}
