package com.jalvaren.gui.bazaar;

import com.jalvaren.core.BazaarChart;

import net.minecraft.world.inventory.tooltip.TooltipComponent;

/** Parsed history chart payload carried by an item tooltip component. */
public record BazaarChartTooltip(BazaarChart chart, boolean buy, boolean volume) implements TooltipComponent {}
