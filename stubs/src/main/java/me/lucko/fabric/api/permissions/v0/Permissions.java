// Stand-in for fabric-permissions-api: the check that the mod finds first, answered by the
// permission provider (the LuckPerms stand-in) for a player, else by the source's permission level.
package me.lucko.fabric.api.permissions.v0;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.luckperms.api.util.Tristate;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

public final class Permissions {
    public static boolean check(class_2168 source, String permission, int defaultRequiredLevel) {
        class_3222 player = source.method_44023();
        User user = player == null ? null : LuckPermsProvider.get().getUserManager().getUser(player.method_5667());
        Tristate value = user == null ? Tristate.UNDEFINED : user.getCachedData().getPermissionData().checkPermission(permission);
        return value == Tristate.UNDEFINED ? source.method_9259(defaultRequiredLevel) : value.asBoolean();
    }
}
