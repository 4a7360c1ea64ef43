package me.zalvevan.cobblegts.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import me.zalvevan.cobblegts.util.Texts;

import net.minecraft.class_1277;
import net.minecraft.class_1657;
import net.minecraft.class_1661;
import net.minecraft.class_1703;
import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1935;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3908;
import net.minecraft.class_3917;
import net.minecraft.class_7923;
import net.minecraft.class_9290;
import net.minecraft.class_9334;

import org.jetbrains.annotations.Nullable;

/**
 * Chest-style menu whose slot actions live in a map keyed by slot index. Each open builds a new
 * handler over this same inventory and map.
 */
public class ButtonGui implements class_3908 {
    private final class_2561 title;
    private final int rows;
    private final class_1277 inv;
    private final Map<Integer, ButtonAction> buttons = new HashMap<>();

    public ButtonGui(String title, int rows) {
        this.title = Texts.color(title);
        this.rows = rows;
        this.inv = new class_1277(rows * 9);
    }

    /**
     * A null click leaves any action already mapped to this slot in place, and only the item
     * changes. The wrapper drops the action type and button.
     */
    public void set(int slot, class_1799 stack, Consumer<class_3222> click) {
        inv.method_5447(slot, stack);
        if (click != null) buttons.put(slot, (p,a,b)->click.accept(p));
    }

    public void setAction(int slot, class_1799 stack, ButtonAction click) {
        inv.method_5447(slot, stack);
        if (click != null) buttons.put(slot, click);
    }

    /**
     * Fills the frame. For 3 rows (27 slots) that is 0–9 and 17–26, leaving 10–16 free. For 6 rows
     * the free slots are 10–16, 19–25, 28–34 and 37–43, the 28 used by market and claims.
     */
    public void filler(String itemId) {
        class_1792 item = class_7923.field_41178.method_10223(class_2960.method_60654(itemId));
        // The named stack is built once, and each border slot gets its own copy of it.
        class_1799 s = named(new class_1799(item), " ", List.of());
        int size = rows * 9;
        for (int i = 0; i < size; i++) {
            int col = i % 9;
            // Border: top row, bottom row, and left/right columns
            if (i < 9 || i >= size - 9 || col == 0 || col == 8) inv.method_5447(i, s.method_7972());
        }
    }

    public void open(class_3222 player) { player.method_17355(this); }

    @Override public class_2561 method_5476() { return title; }

    @Override
    public @Nullable class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player) {
        // The map and inventory are passed by reference, so actions set after opening are still
        // seen by the handler.
        return new Handler(rows, syncId, playerInventory, inv, buttons);
    }

    public static class_1799 icon(String itemId, String name, List<String> lore) {
        class_1935 item = class_7923.field_41178.method_10223(class_2960.method_60654(itemId));
        return named(new class_1799(item), name, lore);
    }

    public static class_1799 named(class_1799 s, String name, List<String> lore) {
        s.method_57379(class_9334.field_49631, Texts.color(name));
        List<class_2561> lines = new ArrayList<>();
        for (String l : lore) lines.add(Texts.color(l));
        s.method_57379(class_9334.field_49632, new class_9290(lines));
        return s;
    }

    @FunctionalInterface public interface ButtonAction { void accept(class_3222 player, class_1713 actionType, int button); }

    static class Handler extends class_1707 {
        private final int guiSize;
        private final Map<Integer, ButtonAction> buttons;
        Handler(int rows, int syncId, class_1661 playerInventory, class_1277 inv, Map<Integer, ButtonAction> buttons) {
            // Rows 6, 5, 4 and 2 pick their own screen type. A row count of 1, 3 or any other
            // value falls to the 9x3 chest screen.
            super(rows == 6 ? class_3917.field_17327 : rows == 5 ? class_3917.field_18667 : rows == 4 ? class_3917.field_18666 : rows == 2 ? class_3917.field_18665 : class_3917.field_17326, syncId, playerInventory, inv, rows);
            this.guiSize = rows * 9;
            this.buttons = buttons;
        }
        @Override public void method_7593(int slotIndex, int button, class_1713 actionType, class_1657 player) {
            // Clicks inside the GUI only trigger buttons; items there can never be taken
            if (slotIndex >= 0 && slotIndex < guiSize) {
                // The mapped action runs only for a server player, and clicks on unmapped
                // slots inside the GUI still return here. A negative index skips this block.
                if (buttons.containsKey(slotIndex) && player instanceof class_3222 sp) buttons.get(slotIndex).accept(sp, actionType, button);
                return;
            }
            // Outside the GUI, shift-clicks and number-key swaps are dropped before super sees
            // them, and other action types pass through.
            if (actionType == class_1713.field_7794) return;
            if (actionType == class_1713.field_7791) return;
            super.method_7593(slotIndex, button, actionType, player);
        }
        /**
         * Returns the empty stack for every slot, whatever the source.
         */
        @Override public class_1799 method_7601(class_1657 player, int slot) { return class_1799.field_8037; }
        @Override public boolean method_7597(class_1657 player) { return true; }
    }
}
