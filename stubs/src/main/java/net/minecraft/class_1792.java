// Stand-in for Minecraft's Item: an id, and a name made from its path.
package net.minecraft;

import java.util.Locale;

public class class_1792 implements class_1935 {
    private final class_2960 id;
    private final String name;

    public class_1792(class_2960 id) {
        this.id = id;
        StringBuilder b = new StringBuilder();
        for (String word : id.getPath().replace('/', '_').split("_")) {
            if (word.isEmpty()) continue;
            if (b.length() > 0) b.append(' ');
            b.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        this.name = b.toString();
    }

    public class_2960 getId() { return id; }
    public String getName() { return name; }
}
