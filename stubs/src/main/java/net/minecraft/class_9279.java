// Stand-in for Minecraft's NbtComponent: custom data of an item stack.
package net.minecraft;

public record class_9279(class_2487 nbt) {
    public static class_9279 method_57456(class_2487 nbt) { return new class_9279(nbt); }
}
