/*
 * Keeps a set of class_179.class_180 listeners and, for a context value, returns the subset whose
 * comp_1925 value passes the predicate given by the subclass. Each computed subset is an
 * unmodifiable snapshot cached per context, up to 16 entries. Every mutation path (add, remove,
 * clear, iterator removal) clears that cache, so a snapshot is never served after membership
 * changes.
 */
package dev.telreren.performance;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.class_179;
import net.minecraft.class_184;

public abstract class LegacyCandidateSet<T extends class_184, C> extends AbstractSet<class_179.class_180<T>> {
	private static final int MAX_CACHE = 16;

	private final Set<class_179.class_180<T>> listeners = new HashSet<>();
	/**
	 * Access order is on, so each get moves a hit to the tail and the head is the least recently
	 * used key.
	 */
	private final LinkedHashMap<C, Set<class_179.class_180<T>>> cache = new LinkedHashMap<>(16, 0.75F, true);
	private final BiPredicate<T, C> possible;

	protected LegacyCandidateSet(BiPredicate<T, C> possible) {
		this.possible = possible;
	}

	/**
	 * A hit returns the same snapshot instance; a miss tests every listener once, and a
	 * seventeenth distinct context pushes size to 17, dropping the head key.
	 */
	public final Set<class_179.class_180<T>> candidates(C context) {
		Set<class_179.class_180<T>> cached = this.cache.get(context);
		if (cached != null) {
			return cached;
		}

		LinkedHashSet<class_179.class_180<T>> result = new LinkedHashSet<>();
		for (class_179.class_180<T> listener : this.listeners) {
			if (this.possible.test(listener.comp_1925(), context)) {
				result.add(listener);
			}
		}
		Set<class_179.class_180<T>> immutable = Collections.unmodifiableSet(result);
		this.cache.put(context, immutable);
		// Evict the least recently used entry once the cache grows past its limit
		if (this.cache.size() > MAX_CACHE) {
			this.cache.remove(this.cache.keySet().iterator().next());
		}
		return immutable;
	}

	@Override
	public int size() {
		return this.listeners.size();
	}

	@Override
	public boolean contains(Object value) {
		return this.listeners.contains(value);
	}

	@Override
	public boolean add(class_179.class_180<T> value) {
		// A duplicate add returns false and keeps cached subsets, which are still accurate.
		boolean changed = this.listeners.add(value);
		if (changed) {
			this.cache.clear();
		}
		return changed;
	}

	@Override
	public boolean remove(Object value) {
		boolean changed = this.listeners.remove(value);
		if (changed) {
			this.cache.clear();
		}
		return changed;
	}

	@Override
	public void clear() {
		this.listeners.clear();
		this.cache.clear();
	}

	@Override
	public Iterator<class_179.class_180<T>> iterator() {
		Iterator<class_179.class_180<T>> iterator = this.listeners.iterator();
		return new Iterator<>() {
			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public class_179.class_180<T> next() {
				return iterator.next();
			}

			@Override
			public void remove() {
				// Without this, cached subsets would still contain the listener removed here.
				iterator.remove();
				LegacyCandidateSet.this.cache.clear();
			}
		};
	}
}
