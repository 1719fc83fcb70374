/*
 * Hands a container screen's key presses, mouse clicks and releases to BazaarCharts with the
 * hovered item, and its slot clicks to the BIN price guard; an event they take is consumed.
 */
package com.jalvaren.mixin;

import com.jalvaren.CoflModClient;
import com.jalvaren.gui.bazaar.BazaarCharts;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerScreen.class)
public abstract class ContainerScreenMixin {

    @Shadow
    protected Slot hoveredSlot;

    /**
     * The cast through Object lets this mixin refer to the screen it is merged into.
     */
    private AbstractContainerScreen<?> jalvaren$screen() {
        return (AbstractContainerScreen<?>) (Object) this;
    }

    private ItemStack jalvaren$hovered() {
        // Without a hovered slot the handlers get an empty stack, never null.
        return hoveredSlot == null ? ItemStack.EMPTY : hoveredSlot.getItem();
    }

    /**
     * Runs at HEAD, so a press that BazaarCharts takes returns true and the screen's own key
     * handling never runs.
     */
    @Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
    private void jalvaren$keyPressed(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
        if (BazaarCharts.handleKey(jalvaren$screen(), event, jalvaren$hovered())) cir.setReturnValue(true);
    }

    /**
     * A mouse binding gets the same treatment as a key: when handleMouse takes the click, the
     * vanilla handler is skipped.
     */
    @Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
    private void jalvaren$mouseClicked(MouseButtonEvent event, boolean doubleClick, CallbackInfoReturnable<Boolean> cir) {
        if (BazaarCharts.handleMouse(jalvaren$screen(), event, jalvaren$hovered())) cir.setReturnValue(true);
    }

    /**
     * This injection is not cancellable, so the release always reaches the screen; it only lets
     * BazaarCharts clear its latch early.
     */
    @Inject(method = "mouseReleased", at = @At("HEAD"))
    private void jalvaren$mouseReleased(MouseButtonEvent event, CallbackInfoReturnable<Boolean> cir) {
        BazaarCharts.releaseMouse(event);
    }

    @Inject(method = "slotClicked", at = @At("HEAD"), cancellable = true)
    private void jalvaren$slotClicked(Slot slot, int slotId, int button, ClickType type, CallbackInfo ci) {
        // Cancelling drops the slot click before it reaches the menu; the guard's message has
        // already been shown in chat.
        if (CoflModClient.blocksSlotClick(jalvaren$screen(), slot)) ci.cancel();
    }
}
