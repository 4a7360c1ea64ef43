// Stand-in for Minecraft's ScreenHandler: what a player's open screen does with clicks.
package net.minecraft;

public abstract class class_1703 {
    /** Nothing to send: the stand-in has no client. */
    public void method_7623() {
    }

    /** A click that no subclass takes moves nothing in the stand-in. */
    public void method_7593(int slot, int button, class_1713 action, class_1657 player) {
    }

    public abstract class_1799 method_7601(class_1657 player, int slot);
    public abstract boolean method_7597(class_1657 player);
}
