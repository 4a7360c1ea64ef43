// Stand-in for Minecraft's ServerPlayerEntity: a player of the console server, with an
// inventory, an open screen, and messages printed as [NAME] text.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 implements class_2165 {
    public final class_1703 field_7498 = new class_1707(class_3917.field_17326, 0, null, new class_1277(0), 0);

    private final MinecraftServer server;
    private final GameProfile profile;
    private final class_1661 inventory = new class_1661(this);
    private class_1703 screen;
    private int syncId;

    public class_3222(MinecraftServer server, GameProfile profile) {
        this.server = server;
        this.profile = profile;
    }

    public MinecraftServer method_5682() { return server; }
    public UUID method_5667() { return profile.getId(); }
    public class_2561 method_5477() { return class_2561.method_43470(profile.getName()); }
    public GameProfile method_7334() { return profile; }
    public class_1661 method_31548() { return inventory; }
    public class_1799 method_6047() { return inventory.getStack(0); }
    public void method_6122(class_1268 hand, class_1799 stack) { inventory.method_5447(0, stack); }
    public boolean method_5687(int level) { return server.method_3760().level(profile.getId()) >= level; }
    public class_2168 getCommandSource() { return new class_2168(this, server.method_3760().level(profile.getId()), this, server); }

    public void method_7353(class_2561 message, boolean overlay) { server.print("[" + profile.getName() + "] " + message.getString()); }

    /** Opens the screen and prints its title, then each slot but the blank-named border filler. */
    public void method_17355(class_3908 factory) {
        screen = factory.createMenu(++syncId, inventory, this);
        class_1707 chest = screen instanceof class_1707 c ? c : null;
        server.print("[" + profile.getName() + "] screen: " + factory.method_5476().getString() + " (" + (chest == null ? 0 : chest.getRows()) + " rows)");
        if (chest == null) return;
        for (int slot = 0; slot < chest.getInventory().size(); slot++) {
            class_1799 stack = chest.getInventory().getStack(slot);
            String name = stack.method_7964().getString();
            if (stack.method_7960() || name.isBlank()) continue;
            List<String> parts = new ArrayList<>(List.of(name));
            class_9290 lore = stack.get(class_9334.field_49632);
            if (lore != null) for (class_2561 line : lore.lines()) parts.add(line.getString());
            server.print("  " + slot + ": " + String.join(" | ", parts));
        }
    }

    public void method_7346() {
        if (screen == null) return;
        screen = null;
        server.print("[" + profile.getName() + "] screen closed");
    }

    /** A click of the console's `click` and `shift-click` lines on the open screen. */
    public void click(int slot, class_1713 action) {
        if (screen == null) server.print("[" + profile.getName() + "] has no screen open");
        else screen.method_7593(slot, 0, action, this);
    }

    @Override public void method_43496(class_2561 message) { method_7353(message, false); }
    @Override public boolean method_9200() { return true; }
    @Override public boolean method_9202() { return true; }
    @Override public boolean method_9201() { return true; }
}
