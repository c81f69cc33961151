// Stand-in for Paper's org.bukkit.command.CommandSender (with Permissible's members): only what LandWard calls.
package org.bukkit.command;

import java.util.Set;

import net.kyori.adventure.audience.Audience;

import org.bukkit.Server;
import org.bukkit.permissions.PermissionAttachmentInfo;

public interface CommandSender extends Audience {
    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    Server getServer();

    String getName();

    boolean isOp();

    void setOp(boolean op);

    boolean isPermissionSet(String name);

    boolean hasPermission(String name);

    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
