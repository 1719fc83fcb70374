/*
 * Stand-in for Fabric API's tooltip component callback: not the real class. The first listener
 * that answers turns tooltip data into its client component.
 */
package net.fabricmc.fabric.api.client.rendering.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public interface TooltipComponentCallback {
    Event<TooltipComponentCallback> EVENT = new Event<>(listeners -> data -> {
        for (TooltipComponentCallback listener : listeners) {
            ClientTooltipComponent component = listener.getComponent(data);
            if (component != null) return component;
        }
        return null;
    });

    ClientTooltipComponent getComponent(TooltipComponent data);
}
