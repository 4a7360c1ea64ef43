// Stand-in for Minecraft's PlayerEntity, the parent of ServerPlayerEntity.
package net.minecraft;

public abstract class class_1657 {
}
