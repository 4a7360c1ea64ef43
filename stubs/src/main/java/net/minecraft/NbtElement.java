// Stand-in for Minecraft's NbtElement, shared by compound, list and string; toString is its SNBT.
package net.minecraft;

public interface NbtElement {
}
