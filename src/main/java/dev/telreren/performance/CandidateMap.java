/*
 * Stores entries in a HashMap and answers candidates(context) with the entries whose values pass
 * the possible test for that context, caching each result by context. Every change through put,
 * remove, clear or the entry iterator empties the whole cache, so no cached result outlives a
 * change. Plain reads go straight to the backing map.
 */
package dev.telreren.performance;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

/** A map whose values are filtered per context, with the filtered views cached until the map changes. */
public abstract class CandidateMap<K, V, C> extends AbstractMap<K, V> {
	private final Map<K, V> entries = new HashMap<>();
	/**
	 * Access-ordered, so the first key in iteration is the least recently requested context; a
	 * context needs usable equals and hashCode to hit.
	 */
	private final LinkedHashMap<C, Map<K, V>> cache = new LinkedHashMap<>(16, 0.75F, true);
	private final int cacheSize;
	private final BiPredicate<V, C> possible;

	protected CandidateMap(int cacheSize, BiPredicate<V, C> possible) {
		this.cacheSize = cacheSize;
		this.possible = possible;
	}

	public final Map<K, V> candidates(C context) {
		Map<K, V> cached = this.cache.get(context);
		if (cached != null) {
			return cached;
		}

		// Keeps the backing map's iteration order; it is wrapped unmodifiable because later calls
		// with an equal context share it.
		LinkedHashMap<K, V> result = new LinkedHashMap<>();
		this.entries.forEach((key, value) -> {
			if (this.possible.test(value, context)) {
				result.put(key, value);
			}
		});
		Map<K, V> immutable = Collections.unmodifiableMap(result);
		this.cache.put(context, immutable);
		// Evict the least recently used entry once the cache grows past its limit
		if (this.cache.size() > this.cacheSize) {
			// With cacheSize 0 the new entry is removed at once, yet the computed map is still
			// returned.
			this.cache.remove(this.cache.keySet().iterator().next());
		}
		return immutable;
	}

	@Override
	public int size() {
		return this.entries.size();
	}

	@Override
	public boolean containsKey(Object key) {
		return this.entries.containsKey(key);
	}

	@Override
	public V get(Object key) {
		return this.entries.get(key);
	}

	@Override
	public V put(K key, V value) {
		// Cleared even when the same value is stored again.
		this.cache.clear();
		return this.entries.put(key, value);
	}

	@Override
	public V remove(Object key) {
		// Removing an absent key keeps the cache, since nothing changed.
		if (!this.entries.containsKey(key)) {
			return null;
		}
		this.cache.clear();
		return this.entries.remove(key);
	}

	@Override
	public void clear() {
		this.entries.clear();
		this.cache.clear();
	}

	@Override
	public Set<Entry<K, V>> entrySet() {
		return new AbstractSet<>() {
			@Override
			public int size() {
				return CandidateMap.this.entries.size();
			}

			@Override
			public Iterator<Entry<K, V>> iterator() {
				Iterator<Entry<K, V>> iterator = CandidateMap.this.entries.entrySet().iterator();
				return new Iterator<>() {
					@Override
					public boolean hasNext() {
						return iterator.hasNext();
					}

					@Override
					public Entry<K, V> next() {
						// Entries are read-only so that a value cannot change behind the cache
						return new SimpleImmutableEntry<>(iterator.next());
					}

					@Override
					public void remove() {
						iterator.remove();
						CandidateMap.this.cache.clear();
					}
				};
			}
		};
	}
}
