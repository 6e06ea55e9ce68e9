/*
 * Checks every online player once per run, comparing their stored end playtime with the ticks they
 * have played. While time remains it refreshes their boss bar; once it runs out it removes the bar
 * and sends a single expiry message and sound. Repeats are blocked by a player metadata flag plus
 * an in-memory UUID set, and both are cleared when time remains again.
 */
package com.rendazo.ultrakeep.tasks;

import com.rendazo.ultrakeep.UltraKeep;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.scheduler.BukkitRunnable;

public class ExpirationTask extends BukkitRunnable {

    private final UltraKeep plugin;
    private static final String NOTIFIED_METADATA = "ultrakeep_expired_notified";
    /**
     * Second record of notified players, kept only for the life of this task object.
     */
    private final Set<UUID> notifiedSession = new HashSet<>();

    public ExpirationTask(UltraKeep plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            long playerEndTime = plugin.getDataManager().getEndPlaytime(player);
            // PLAY_ONE_MINUTE counts ticks played, so it compares directly with the end time in
            // ticks.
            int currentPlaytime = player.getStatistic(Statistic.PLAY_ONE_MINUTE);
            // Example: end 72000 and played 71900 leaves 100 ticks, so the bar is shown.
            long remainingTicks = playerEndTime - currentPlaytime;

            if (remainingTicks > 0) {
                plugin.getBossBarManager().updateBossBar(player, remainingTicks);
                // Clearing both markers lets a later expiry notify again.
                if (player.hasMetadata(NOTIFIED_METADATA)) player.removeMetadata(NOTIFIED_METADATA, plugin);
                notifiedSession.remove(player.getUniqueId());
            } else {
                plugin.getBossBarManager().removeBossBar(player);
                // Only expiries within the last 2400 ticks, two minutes, get a message; at -100
                // the player is told, at -3000 they are not.
                if (remainingTicks > -2400) {
                    // Either marker alone suppresses the message, so it is sent at most once per
                    // expiry.
                    if (!player.hasMetadata(NOTIFIED_METADATA) && !notifiedSession.contains(player.getUniqueId())) {
                        player.sendMessage(plugin.getMessage("keep-expired"));
                        playExpirationSound(player);
                        player.setMetadata(NOTIFIED_METADATA, new FixedMetadataValue(plugin, true));
                        notifiedSession.add(player.getUniqueId());
                    }
                } else {
                    // Expiry is long past, so the player is marked without a late message.
                    if (!player.hasMetadata(NOTIFIED_METADATA)) player.setMetadata(NOTIFIED_METADATA, new FixedMetadataValue(plugin, true));
                    notifiedSession.add(player.getUniqueId());
                }
            }
        }
    }

    private void playExpirationSound(Player player) {
        // When disabled, no config lookup or sound happens.
        if (!plugin.getConfig().getBoolean("expiration-sound.enabled", true)) return;
        String soundName = plugin.getConfig().getString("expiration-sound.sound", "ENTITY_PLAYER_LEVELUP");
        try {
            // Uppercasing makes the config value case-insensitive; an unknown name throws
            // IllegalArgumentException, caught below.
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            float volume = (float) plugin.getConfig().getDouble("expiration-sound.volume", 1.0);
            float pitch = (float) plugin.getConfig().getDouble("expiration-sound.pitch", 0.5);
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            // The warning repeats on each notification, but the caller still records the player as
            // notified.
            plugin.getLogger().warning("Invalid sound name in config: " + soundName);
        }
    }
}
