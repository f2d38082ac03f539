// Stand-in for Paper's API (stubs/): only the members that are called.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Who runs a command; an Adventure audience, so Components can be sent too. */
public interface CommandSender extends Audience {

    void sendMessage(String message);
}
