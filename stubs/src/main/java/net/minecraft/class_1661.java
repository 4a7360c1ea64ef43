// Stand-in for Minecraft's PlayerInventory: 36 slots, slot 0 selected as the main hand.
package net.minecraft;

public class class_1661 extends class_1277 {
    private final class_3222 player;

    public class_1661(class_3222 player) {
        super(36);
        this.player = player;
    }

    /** Puts the stack into the first free slot; with none free, it is dropped. */
    public void method_7398(class_1799 stack) {
        if (stack.method_7960()) return;
        for (int i = 0; i < size(); i++) {
            if (getStack(i).method_7960()) { method_5447(i, stack); return; }
        }
        player.method_5682().print(player.method_7334().getName() + " dropped " + stack.method_7964().getString() + " x" + stack.method_7947());
    }
}
