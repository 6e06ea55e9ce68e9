/*
 * Bukkit plugin entry point that reads the keep time from config, builds the database, boss bar
 * and data managers, registers the listener, the command and an optional PlaceholderAPI expansion,
 * then starts a repeating expiration task. Other classes reach the shared managers and settings
 * through this object's getters or the static instance, and onDisable tears down boss bars and the
 * database.
 */
package com.rendazo.ultrakeep;

import com.rendazo.ultrakeep.listeners.KeepListener;
import com.rendazo.ultrakeep.tasks.ExpirationTask;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class UltraKeep extends JavaPlugin {

    private static UltraKeep instance;
    private long keepTimeTicks;
    private DatabaseManager databaseManager;
    private DataManager dataManager;
    private BossBarManager bossBarManager;

    @Override
    public void onEnable() {
        // Assigned first so getInstance is non-null for everything built below; it stays null
        // until onEnable runs.
        instance = this;
        saveDefaultConfig();
        // Runs after saveDefaultConfig so a config file exists to reload, and before the managers
        // so keepTimeTicks is already set.
        loadConfigValues();

        // Initialize Managers
        this.databaseManager = new DatabaseManager(this);
        this.bossBarManager = new BossBarManager(this);
        this.dataManager = new DataManager(this);

        // Register Listeners
        getServer().getPluginManager().registerEvents(new KeepListener(this), this);

        // Register Commands
        KeepCommand keepCommand = new KeepCommand(this);
        // One object serves as both executor and tab completer for the command.
        getCommand("ultrakeep").setExecutor(keepCommand);
        getCommand("ultrakeep").setTabCompleter(keepCommand);

        // PlaceholderAPI Hook
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            new UltraKeepExpansion(this).register();
        }

        // Start Expiration Task (runs every second for bossbar updates)
        new ExpirationTask(this).runTaskTimer(this, 20L, 20L);

        getLogger().info("UltraKeep has been enabled!");
    }

    @Override
    public void onDisable() {
        // Null checks cover a disable that follows an enable which failed before these managers
        // were assigned.
        if (bossBarManager != null) bossBarManager.removeAll();
        if (databaseManager != null) databaseManager.close();
    }

    public void loadConfigValues() {
        // Reloading here lets the same method refresh values after the config file is edited.
        reloadConfig();
        // Convert keep time from minutes (config) to ticks (game time)
        int keepMinutes = getConfig().getInt("keep-time-minutes", 60);
        // At 20 ticks per second the default 60 minutes gives 60 * 60 * 20 = 72000 ticks; casting
        // to long before multiplying keeps large minute values from overflowing int.
        this.keepTimeTicks = (long) keepMinutes * 60 * 20;
    }

    // Singleton instance getter
    public static UltraKeep getInstance() {
        return instance;
    }

    public BossBarManager getBossBarManager() {
        return bossBarManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public DatabaseManager getDatabaseManager() {
        return databaseManager;
    }

    public long getKeepTimeTicks() {
        return this.keepTimeTicks;
    }

    // Helper to get formatted messages from config
    public String getMessage(String key) {
        String prefix = getConfig().getString("messages.prefix", "&8[&bUltraKeep&8] ");
        // A missing key falls back to an empty string, so the result is just the colored prefix.
        String message = getConfig().getString("messages." + key, "");
        return ColorUtils.colorize(prefix + message);
    }
}
