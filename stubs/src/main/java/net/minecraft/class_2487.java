// Stand-in for Minecraft's NbtCompound: named NBT elements, written out as SNBT.
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

public class class_2487 implements NbtElement {
    private final Map<String, NbtElement> entries = new LinkedHashMap<>();

    public void method_10582(String key, String value) { entries.put(key, class_2519.method_23256(value)); }
    public void method_10566(String key, NbtElement element) { entries.put(key, element); }
    public boolean method_33133() { return entries.isEmpty(); }

    /** The string under this key, or "" when there is none. */
    public String getString(String key) { return entries.get(key) instanceof class_2519 s ? s.value() : ""; }

    @Override
    public String toString() {
        StringJoiner out = new StringJoiner(",", "{", "}");
        for (Map.Entry<String, NbtElement> e : entries.entrySet()) {
            String key = e.getKey().matches("[A-Za-z0-9._+-]+") ? e.getKey() : class_2519.quote(e.getKey());
            out.add(key + ":" + e.getValue());
        }
        return out.toString();
    }
}
