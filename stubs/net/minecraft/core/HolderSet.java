// Stand-in for Minecraft's net.minecraft.core.HolderSet: a list of holders, either direct or named by a tag.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    boolean contains(Holder<T> holder);

    abstract class ListBacked<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        ListBacked(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }

        @Override public boolean contains(Holder<T> holder) { return contents.contains(holder); }

        @Override public Iterator<Holder<T>> iterator() { return contents.iterator(); }
    }

    final class Direct<T> extends ListBacked<T> {
        public Direct(List<Holder<T>> contents) { super(contents); }
    }

    /**
     * This set has no tag key, unlike Minecraft's Named set, whose key() names its tag.
     */
    class Named<T> extends ListBacked<T> {
        public Named(List<Holder<T>> contents) { super(contents); }
    }
}
