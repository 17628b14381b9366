/*
 * Runs a wall-clock countdown to a configured date and minute, shows it on a boss bar, and when it
 * reaches zero kicks every online player and shuts the server down. onEnable loads the target from
 * config, creates the bar, then starts a repeating sync task that updates the bar's title,
 * progress and color each second. Commands change the target, the message or the pause flag, and
 * setdate, settime and setmessage write their changes back through saveConfigValues. Joins by any
 * name other than the allowed one are kicked, and server-list pings show the shutdown message as
 * the MOTD.
 */
package com.example.countdown;

import java.time.DateTimeException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class CountdownPlugin extends JavaPlugin implements Listener {

    private BossBar bossBar;

    private LocalDateTime targetDate;

    /**
     * -1 means no task is scheduled; startCountdownTask and onDisable test for it before
     * cancelling.
     */
    private int taskId = -1;
    /**
     * Pausing only skips ticks, and remaining time is measured from the wall clock, so time spent
     * paused still counts toward the deadline.
     */
    private boolean paused = false;

    private String shutdownMessage = "Server ended. Thanks for playing!";
    private String allowedPlayer = "ExamplePlayer";

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Must run before startCountdownTask because the task reads targetDate; missing target
        // keys read as 0, and month 0 makes LocalDateTime.of throw.
        loadConfigValues();

        Bukkit.getPluginManager().registerEvents(this, this);

        // Created before the task starts because every tick writes to it; players are added to it
        // only in onJoin.
        bossBar = Bukkit.createBossBar("Time remaining...", BarColor.BLUE, BarStyle.SOLID);

        startCountdownTask();

        getLogger().info("CountdownPlugin enabled.");
    }

    @Override
    public void onDisable() {
        if (bossBar != null) {
            bossBar.removeAll();
        }
        if (taskId != -1) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
        getLogger().info("CountdownPlugin disabled.");
    }

    // Load config
    private void loadConfigValues() {
        shutdownMessage = getConfig().getString("shutdown-message", shutdownMessage);
        // Unlike the message, a missing allowed-player key falls back to the fixed default rather
        // than the current value.
        allowedPlayer = getConfig().getString("allowed-player", "ExamplePlayer");

        int year = getConfig().getInt("target.year");
        int month = getConfig().getInt("target.month");
        int day = getConfig().getInt("target.day");
        int hour = getConfig().getInt("target.hour");
        int minute = getConfig().getInt("target.minute");

        targetDate = LocalDateTime.of(year, month, day, hour, minute);
    }

    // Save config
    private void saveConfigValues() {
        getConfig().set("shutdown-message", shutdownMessage);
        getConfig().set("allowed-player", allowedPlayer);
        getConfig().set("target.year", targetDate.getYear());
        getConfig().set("target.month", targetDate.getMonthValue());
        getConfig().set("target.day", targetDate.getDayOfMonth());
        getConfig().set("target.hour", targetDate.getHour());
        getConfig().set("target.minute", targetDate.getMinute());
        saveConfig();
    }

    private void startCountdownTask() {
        // Cancels any earlier task so that a reload never leaves two tasks updating the bar.
        if (taskId != -1) Bukkit.getScheduler().cancelTask(taskId);
        // Captured once per task start, so the bar measures the share of time left since enable or
        // the last reload.
        LocalDateTime start = LocalDateTime.now();

        // A 20-tick delay and period is about one second at the normal 20 ticks per second.
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, () -> {
            if (paused) return;

            LocalDateTime now = LocalDateTime.now();
            long remaining = now.until(targetDate, ChronoUnit.SECONDS);

            // This also fires on the first tick if the target is already past at startup.
            if (remaining <= 0) {
                bossBar.setTitle("Countdown finished!");
                bossBar.setProgress(0);
                bossBar.setColor(BarColor.RED);

                for (Player p : Bukkit.getOnlinePlayers()) {
                    p.kick(Component.text(shutdownMessage));
                }

                Bukkit.shutdown();
                return;
            }

            bossBar.setTitle("Time remaining: " + formatRemaining(remaining));

            // Recomputed every tick, so a target changed by setdate or settime rescales the bar.
            // Example: start 10:00 and target 11:00 give total 3600; at 10:45 remaining is 900, so
            // progress is 0.25 and the bar turns red.
            long total = ChronoUnit.SECONDS.between(start, targetDate);
            // Avoids dividing by zero or a negative total; progress then becomes 1.
            if (total <= 0) total = remaining;

            double progress = (double) remaining / total;
            // Clamped because remaining exceeds total when the target has been moved later than it
            // was at start.
            progress = Math.max(0.0, Math.min(1.0, progress));
            bossBar.setProgress(progress);

            if (progress > 0.5) bossBar.setColor(BarColor.BLUE);
            else if (progress > 0.25) bossBar.setColor(BarColor.YELLOW);
            else bossBar.setColor(BarColor.RED);

        }, 20L, 20L);
    }

    /**
     * Leading zero units are dropped but inner ones are kept: 90061 gives "1d 1h 1m 1s", 3605
     * gives "1h 0m 5s", and 45 gives "45s".
     */
    private String formatRemaining(long sec) {
        long days = sec / 86400;
        sec %= 86400;
        long hours = sec / 3600;
        sec %= 3600;
        long minutes = sec / 60;
        long seconds = sec % 60;

        StringBuilder out = new StringBuilder();
        if (days > 0) out.append(days).append("d ");
        if (hours > 0 || days > 0) out.append(hours).append("h ");
        if (minutes > 0 || hours > 0 || days > 0) out.append(minutes).append("m ");
        out.append(seconds).append("s");

        return out.toString().trim();
    }

    // Kick non-allowed players
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();

        // Names are compared without regard to case; only a matching player stays and receives the
        // bar.
        if (!p.getName().equalsIgnoreCase(allowedPlayer)) {
            p.kick(Component.text(shutdownMessage));
            return;
        }

        bossBar.addPlayer(p);
    }

    // MOTD
	@EventHandler
	public void onPing(ServerListPingEvent e) {
		// Set on every ping, whether or not the countdown has finished.
		e.setMotd(shutdownMessage);
	}


    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String lbl, String[] args) {

        if (args.length == 0) {
            sender.sendMessage("§e/countdown setdate YYYY MM DD");
            sender.sendMessage("§e/countdown settime HH MM");
            sender.sendMessage("§e/countdown pause");
            sender.sendMessage("§e/countdown resume");
            sender.sendMessage("§e/countdown reload");
            sender.sendMessage("§e/countdown setmessage <text>");
            return true;
        }

        if (args[0].equalsIgnoreCase("pause")) {
            paused = true;
            sender.sendMessage("§eCountdown paused.");
            return true;
        }

        if (args[0].equalsIgnoreCase("resume")) {
            paused = false;
            sender.sendMessage("§aCountdown resumed.");
            return true;
        }

        if (args[0].equalsIgnoreCase("setdate")) {
            if (args.length != 4) {
                sender.sendMessage("§cUsage: /countdown setdate <year> <month> <day>");
                return true;
            }

            try {
                int y = Integer.parseInt(args[1]);
                int m = Integer.parseInt(args[2]);
                int d = Integer.parseInt(args[3]);

                // Keeps the current hour and minute; an impossible day such as 31 in April throws
                // DateTimeException and is reported with the usage text.
                targetDate = targetDate.withYear(y).withMonth(m).withDayOfMonth(d);
            } catch (NumberFormatException | DateTimeException e) {
                sender.sendMessage("§cUsage: /countdown setdate <year> <month> <day>");
                return true;
            }
            // Reached only after a successful parse; the running task reads the new targetDate on
            // its next tick without a restart.
            saveConfigValues();

            sender.sendMessage("§aDate updated.");
            return true;
        }

        if (args[0].equalsIgnoreCase("settime")) {
            if (args.length != 3) {
                sender.sendMessage("§cUsage: /countdown settime <hour> <minute>");
                return true;
            }

            try {
                int h = Integer.parseInt(args[1]);
                int min = Integer.parseInt(args[2]);

                // Keeps the current date; an hour outside 0 to 23 or a minute outside 0 to 59
                // throws and is reported with the usage text.
                targetDate = targetDate.withHour(h).withMinute(min);
            } catch (NumberFormatException | DateTimeException e) {
                sender.sendMessage("§cUsage: /countdown settime <hour> <minute>");
                return true;
            }
            saveConfigValues();

            sender.sendMessage("§aTime updated.");
            return true;
        }

        if (args[0].equalsIgnoreCase("reload")) {
            // Re-reads the file, so in-memory changes that were never saved are lost, and
            // restarting the task resets start so the bar refills.
            reloadConfig();
            loadConfigValues();
            startCountdownTask();
            sender.sendMessage("§aCountdown reloaded.");
            return true;
        }

        if (args[0].equalsIgnoreCase("setmessage")) {
            if (args.length < 2) {
                sender.sendMessage("§cUsage: /countdown setmessage <message>");
                return true;
            }

            // Words after the subcommand are joined with single spaces, so runs of spaces in the
            // typed text collapse.
            shutdownMessage = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            saveConfigValues();

            sender.sendMessage("§aKick/MOTD message updated:");
            sender.sendMessage("§e" + shutdownMessage);
            return true;
        }

        // An unknown subcommand is accepted silently, without showing the usage list.
        return true;
    }
}
