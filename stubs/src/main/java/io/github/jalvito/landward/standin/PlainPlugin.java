// Stand-in server internals: an enabled plain plug-in with only a name and a data folder (for other plug-ins' stand-ins).
package io.github.jalvito.landward.standin;

import org.bukkit.plugin.java.JavaPlugin;

public class PlainPlugin extends JavaPlugin {
}
