// Stand-in for Minecraft's SlotActionType: PICKUP (a plain click), QUICK_MOVE (shift-click), SWAP (number key).
package net.minecraft;

public enum class_1713 { field_7790, field_7794, field_7791 }
