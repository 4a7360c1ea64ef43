/*
 * Defines the mod's permission nodes and answers permission checks. has() queries LuckPerms
 * through reflection, so it needs no compile-time dependency. It falls back to a vanilla op level
 * from defaultLevel when LuckPerms isn't loaded, has no user for the UUID, or any reflective step
 * throws. source() checks command sources through fabric-permissions-api first, then has() for
 * players, then the source's own level. Player-facing nodes default to level 0 and admin nodes to
 * level 2.
 */
package me.zalvevan.cobblegts.util;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import me.zalvevan.cobblegts.CobbleGTS;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_3222;

public class Perms {
    public static final String USE="cobblegts.use";
    public static final String RELOAD="cobblegts.admin.reload";
    public static final String ADMIN="cobblegts.admin";
    public static final String BYPASS="cobblegts.admin.bypass";
    public static final String BALANCE="cobblegts.balance";
    public static final String PAY="cobblegts.pay";
    public static final String BALTOP="cobblegts.baltop";

    /**
     * Arrays.asList gives a fixed-size list. It is only joined into the startup log message here.
     */
    public static final List<String> ALL_NODES = Arrays.asList(
        USE, RELOAD, ADMIN, BYPASS, BALANCE, PAY, BALTOP
    );

    /**
     * Evaluated once, when the class is initialized, so a LuckPerms load state that changes later
     * is not seen.
     */
    private static final boolean LUCKPERMS_LOADED = FabricLoader.getInstance().isModLoaded("luckperms");

    /**
     * Only logs which permission path is active; nothing is registered.
     */
    public static void register(){
        if (LUCKPERMS_LOADED) {
            CobbleGTS.LOGGER.info("CobbleGTS detected LuckPerms. Permission nodes are available: {}", String.join(", ", ALL_NODES));
        } else {
            CobbleGTS.LOGGER.info("CobbleGTS did not detect LuckPerms. Falling back to vanilla OP permission checks.");
        }
    }

    /**
     * A null player is always denied.
     */
    public static boolean has(class_3222 player, String perm) {
        if (player == null) {
            return false;
        }

        if (LUCKPERMS_LOADED) {
            try {
                // Проверка через LuckPerms с помощью рефлексии
                Class<?> providerClass = Class.forName("net.luckperms.api.LuckPermsProvider");
                Object luckPerms = providerClass.getMethod("get").invoke(null);
                Object userManager = luckPerms.getClass().getMethod("getUserManager").invoke(luckPerms);
                // A null user (no data for this UUID) skips the block and uses the op-level
                // fallback.
                Object user = userManager.getClass().getMethod("getUser", UUID.class).invoke(userManager, player.method_5667());

                if (user != null) {
                    Object cachedData = user.getClass().getMethod("getCachedData").invoke(user);
                    Object permissionData = cachedData.getClass().getMethod("getPermissionData").invoke(cachedData);
                    Object result = permissionData.getClass().getMethod("checkPermission", String.class).invoke(permissionData, perm);
                    
                    // checkPermission возвращает объект Tristate
                    Method asBoolean = result.getClass().getMethod("asBoolean");
                    return (boolean) asBoolean.invoke(result);
                }
            } catch (Throwable e) {
                // Ошибка при обращении к LuckPerms, переходим к фоллбэку
            }
        }

        // Фоллбэк на стандартную проверку уровня прав (OP)
        return player.method_5687(defaultLevel(perm));
    }

    /**
     * Any Throwable from the reflective calls, including the class being absent or check itself
     * throwing, falls through to the player or level checks.
     */
    public static boolean source(class_2168 source, String perm) {
        // Сначала пробуем через fabric-permissions-api (если он установлен)
        try {
            Class<?> permissionsClass = Class.forName("me.lucko.fabric.api.permissions.v0.Permissions");
            try {
                // Вариант check(source, node, defaultLevel)
                Method check = permissionsClass.getMethod("check", class_2168.class, String.class, int.class);
                return (boolean) check.invoke(null, source, perm, defaultLevel(perm));
            } catch (NoSuchMethodException e) {
                // Иначе check(source, node)
                Method check = permissionsClass.getMethod("check", class_2168.class, String.class);
                return (boolean) check.invoke(null, source, perm);
            }
        } catch (Throwable e) {
            // Если fabric-permissions-api недоступен, проверяем через LuckPerms/Vanilla
            try {
                class_3222 player = source.method_44023();
                if (player != null) {
                    return has(player, perm);
                }
                // Sources without a player, such as the console, are checked against the default
                // level only.
                return source.method_9259(defaultLevel(perm));
            } catch (Exception ex) {
                return source.method_9259(defaultLevel(perm));
            }
        }
    }

    private static int defaultLevel(String perm) {
        // For example, "cobblegts.pay" yields 0 (anyone), while "cobblegts.admin.reload" or any
        // unlisted node yields 2.
        return USE.equals(perm) || BALANCE.equals(perm) || PAY.equals(perm) || BALTOP.equals(perm) ? 0 : 2;
    }
}
