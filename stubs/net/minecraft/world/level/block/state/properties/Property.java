// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block state property.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public Class<T> getValueClass() { return type; }

    public abstract List<T> getPossibleValues();

    /**
     * Gives only the name, whereas Minecraft's toString also lists the value class and possible
     * values.
     */
    @Override public String toString() { return name; }
}
