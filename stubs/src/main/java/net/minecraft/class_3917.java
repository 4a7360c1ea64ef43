// Stand-in for Minecraft's ScreenHandlerType: the chest screens by row count.
package net.minecraft;

public final class class_3917 {
    public static final class_3917 field_18665 = new class_3917(2);
    public static final class_3917 field_17326 = new class_3917(3);
    public static final class_3917 field_18666 = new class_3917(4);
    public static final class_3917 field_18667 = new class_3917(5);
    public static final class_3917 field_17327 = new class_3917(6);

    private final int rows;

    private class_3917(int rows) { this.rows = rows; }

    public int rows() { return rows; }
}
