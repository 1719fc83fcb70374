/* Stand-in for the game's item data component type: not the real class. */
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
