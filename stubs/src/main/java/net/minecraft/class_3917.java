// Stand-in for Minecraft's ScreenHandlerType: the chest screens of 2 to 6 rows.
package net.minecraft;

public final class class_3917 {
    public static final class_3917 field_18665 = new class_3917();
    public static final class_3917 field_17326 = new class_3917();
    public static final class_3917 field_18666 = new class_3917();
    public static final class_3917 field_18667 = new class_3917();
    public static final class_3917 field_17327 = new class_3917();

    private class_3917() { }
}
