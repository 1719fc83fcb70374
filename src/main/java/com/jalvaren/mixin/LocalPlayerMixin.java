/*
 * Tells the BIN price guard when the player closes the open container.
 */
package com.jalvaren.mixin;

import com.jalvaren.protection.auction.DefaultBinPriceGuard;

import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LocalPlayer.class)
public abstract class LocalPlayerMixin {

    /**
     * Runs at HEAD of every closeContainer, including the stats auto-close from the client tick,
     * so the guard hears of the close before the container is actually closed.
     */
    @Inject(method = "closeContainer", at = @At("HEAD"))
    private void jalvaren$closeContainer(CallbackInfo ci) {
        DefaultBinPriceGuard.shared().onMenuClosed();
    }
}
