/*
 * Swaps a container screen's normal item tooltip for a chart tooltip when the hovered slot holds
 * an item that BazaarCharts can chart and nothing is carried. The injection runs at the start of
 * tooltip drawing and cancels it only in that case, so every other tooltip draws unchanged.
 */
package com.jalvaren.mixin;

import com.jalvaren.gui.bazaar.BazaarChartTooltip;
import com.jalvaren.gui.bazaar.BazaarCharts;

import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerScreen.class)
public abstract class BazaarChartTooltipMixin {

    /**
     * Shadowed from the screen, and null when the pointer is over no slot.
     */
    @Shadow
    protected Slot hoveredSlot;

    // Replaces the vanilla tooltip with a chart tooltip when the hovered item has bazaar chart data
    @Inject(method = "extractTooltip(Lnet/minecraft/client/gui/GuiGraphicsExtractor;II)V", at = @At("HEAD"), cancellable = true)
    private void jalvaren$bazaarChart(GuiGraphicsExtractor graphics, int x, int y, CallbackInfo ci) {
        // The double cast compiles because the mixin is applied to this screen class at runtime.
        AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) (Object) this;
        // Each early return leaves ci uncancelled, so the normal tooltip draws, for example while
        // a stack is being dragged.
        if (hoveredSlot == null || !hoveredSlot.hasItem() || !screen.getMenu().getCarried().isEmpty()) {
            return;
        }
        ItemStack stack = hoveredSlot.getItem();
        BazaarChartTooltip chart = BazaarCharts.chart(stack);
        if (chart == null) {
            return;
        }
        // The stack's tooltip style, null when absent, is passed on so custom tooltip backgrounds
        // still apply.
        graphics.setTooltipForNextFrame(Minecraft.getInstance().font,
                List.of(stack.getHoverName(),
                        Component.translatable("tooltip.coflmod.chart.controls")),
                Optional.of(chart),
                x, y,
                stack.get(DataComponents.TOOLTIP_STYLE));
        // Cancelling after the tooltip is queued keeps the normal tooltip from drawing as well.
        ci.cancel();
    }
}
