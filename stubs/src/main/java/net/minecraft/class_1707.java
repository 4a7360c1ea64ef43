// Stand-in for Minecraft's GenericContainerScreenHandler: a chest screen over an inventory.
package net.minecraft;

public class class_1707 extends class_1703 {
    private final class_1277 inventory;
    private final int rows;

    public class_1707(class_3917 type, int syncId, class_1661 playerInventory, class_1277 inventory, int rows) {
        this.inventory = inventory;
        this.rows = rows;
    }

    public class_1277 getInventory() { return inventory; }
    public int getRows() { return rows; }

    @Override public class_1799 method_7601(class_1657 player, int slot) { return class_1799.field_8037; }
    @Override public boolean method_7597(class_1657 player) { return true; }
}
