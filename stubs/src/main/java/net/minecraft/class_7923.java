// Stand-in for Minecraft's Registries: the item registry gives an item for any well-formed id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_7923 {
    public static final Items field_41178 = new Items();

    public static final class Items {
        private final Map<class_2960, class_1792> items = new HashMap<>();

        public synchronized class_1792 method_10223(class_2960 id) { return items.computeIfAbsent(id, class_1792::new); }
        public class_2960 method_10221(class_1792 item) { return item.getId(); }
    }
}
