package me.zalvevan.cobblegts.listing;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

import me.zalvevan.cobblegts.gui.ButtonGui;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Turns item stacks into JSON strings and back, and builds GUI icons from the stored form.
 */
public class ItemCodec {
  private static final Gson GSON = new Gson();

  public static String encode(class_1799 stack) {
    Data d = new Data();
    // Only the registry id, count and display name are written; any other stack data is not kept
    // by this encoding.
    d.item = class_7923.field_41178.method_10221(stack.method_7909()).toString();
    d.count = stack.method_7947();
    d.name = stack.method_7964().getString();
    return GSON.toJson(d);
  }

  public static class_1799 decode(String json) {
    Data d = GSON.fromJson(json, Data.class);
    // The registry id must be a valid "namespace:path" string; a null or malformed id makes this
    // throw, and callers like discordInfo depend on that.
    class_1792 item = class_7923.field_41178.method_10223(class_2960.method_60654(d.item));
    // Stored counts of zero or below still give a one-item stack.
    return new class_1799(item, Math.max(1, d.count));
  }

  public static class_1799 marketIcon(String json, String sellerName, long price) {
    Data d = GSON.fromJson(json, Data.class);
    class_1799 stack = decode(json);
    // A blank or missing stored name falls back to the item's default display name.
    String cleanName = (d.name == null || d.name.isBlank()) ? stack.method_7964().getString() : d.name;
    return ButtonGui.named(
        stack, "&b" + cleanName + " &7x" + stack.method_7947(), List.of(
        "&8&m--------------------", "&7Seller: &f" + sellerName, "&7Amount: &f" + stack.method_7947(), "&7Price: &a$" + price, "",
        "&eClick to buy", "&6Shift-click your own listing to remove it", "&8&m--------------------"
    ));
  }

  public static class_1799 claimIcon(String json, String displayName) {
    class_1799 stack = decode(json);
    return ButtonGui.named(stack, "&b" + displayName, List.of("&7Amount: &f" + stack.method_7947(), "", "&eClick to claim"));
  }

  public static DiscordInfo discordInfo(String json) {
    try {
      JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
      Data d = GSON.fromJson(obj, Data.class);
      DiscordInfo info = new DiscordInfo();
      // Falls back to air when the JSON has no item field, so the entry stays usable even though
      // decode below may still fail.
      info.itemId = d.item == null ? "minecraft:air" : d.item;
      info.count = Math.max(1, d.count);
      class_1799 stack = decode(json);
      info.name = (d.name == null || d.name.isBlank()) ? stack.method_7964().getString() : d.name;
      return info;
    } catch (Throwable t) {
      // Malformed or unknown data falls back to a placeholder entry
      DiscordInfo info = new DiscordInfo();
      info.itemId = "minecraft:air";
      info.count = 1;
      info.name = "Unknown Item";
      return info;
    }
  }

  public static class Data {
    public String item;
    public int count;
    public String name;
  }

  public static class DiscordInfo {
    public String itemId;
    public int count;
    public String name;
  }
}
