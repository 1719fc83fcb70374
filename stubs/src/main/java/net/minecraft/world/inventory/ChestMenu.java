/* Stand-in for the game's chest menu: not the real class. A slot for each of the container's items, in rows of nine. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(Container container) {
        this.container = container;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            addSlot(new Slot(container, slot, 8 + slot % 9 * 18, 18 + slot / 9 * 18));
        }
    }

    public Container getContainer() {
        return container;
    }
}
