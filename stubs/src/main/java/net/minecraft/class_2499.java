// Stand-in for Minecraft's NbtList: NBT elements in order, written out as SNBT.
package net.minecraft;

import java.util.ArrayList;
import java.util.StringJoiner;

public class class_2499 extends ArrayList<NbtElement> implements NbtElement {
    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(",", "[", "]");
        for (NbtElement e : this) out.add(e.toString());
        return out.toString();
    }
}
