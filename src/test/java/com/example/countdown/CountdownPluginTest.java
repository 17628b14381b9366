/*
 * Drives the countdown plug-in through the stub server: each test starts a fresh server with its
 * plugins folder in a temporary directory, sends commands through onCommand with a sender that
 * records replies, and moves time forward by 20-tick seconds. Assertions read the stub's static
 * bar, online list, running flag and ping MOTD, plus the saved config.yml, so start must reset
 * that shared state before every test.
 */
package com.example.countdown;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CountdownPluginTest {

    /**
     * JUnit gives each test a new empty folder, so a config.yml saved by one test never reaches
     * another.
     */
    @TempDir
    File dir;
    Path config;
    CountdownPlugin plugin;
    List<String> replies = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        plugin = (CountdownPlugin) Bukkit.start(dir);
        config = dir.toPath().resolve("Countdown/config.yml");
    }

    void run(String args) {
        // An empty string maps to zero arguments, since "".split(" ") would give one empty
        // argument instead.
        plugin.onCommand(replies::add, new Command(), "countdown", args.isEmpty() ? new String[0] : args.split(" "));
    }

    void second() {
        // Only the stub's tick counter advances; the wall clock does not, so remaining time still
        // comes from the real current time.
        for (int i = 0; i < 20; i++) Bukkit.getScheduler().tick();
    }

    /**
     * Seconds are dropped, so the target is the start of that minute and can be up to 59 seconds
     * earlier than at.
     */
    void target(LocalDateTime at) {
        run("setdate " + at.getYear() + " " + at.getMonthValue() + " " + at.getDayOfMonth());
        run("settime " + at.getHour() + " " + at.getMinute());
    }

    @Test
    void enableWritesDefaultConfig() throws Exception {
        assertTrue(Files.readString(config).contains("allowed-player: ExamplePlayer"));
    }

    @Test
    void barShowsRemainingTimeAndStartsFull() {
        second();
        assertTrue(Bukkit.bar.title.startsWith("Time remaining: "), Bukkit.bar.title);
        assertTrue(Bukkit.bar.progress > 0.9);
    }

    @Test
    void pastTargetKicksEveryoneAndStopsServer() throws Exception {
        Bukkit.join("ExamplePlayer");
        // Only the date changes, so the target falls in 2020 and is already past at the first
        // tick.
        run("setdate 2020 1 1");
        second();
        assertTrue(Bukkit.online.isEmpty());
        assertFalse(Bukkit.running);
    }

    @Test
    void onlyAllowedPlayerInAnyCaseStaysAndSeesBar() throws Exception {
        Player allowed = Bukkit.join("EXAMPLEplayer");
        Bukkit.join("Other");
        // The allowed name matches regardless of case, while Other is kicked on join and never
        // added to the bar.
        assertEquals(List.of(allowed), Bukkit.online);
        assertEquals(List.of(allowed), Bukkit.bar.players);
    }

    @Test
    void motdIsShutdownMessage() throws Exception {
        assertEquals("Server ended. Thanks for playing!", Bukkit.ping());
    }

    @Test
    void noArgumentsShowsSixHelpLines() {
        run("");
        assertEquals(6, replies.size());
    }

    @Test
    void pauseKeepsTitleUntilResume() {
        run("pause");
        second();
        assertEquals("Time remaining...", Bukkit.bar.title);
        run("resume");
        second();
        assertTrue(Bukkit.bar.title.startsWith("Time remaining: "));
    }

    @Test
    void setdateKeepsTimeAndSettimeKeepsDateInSavedFile() throws Exception {
        run("settime 4 5");
        // The default target is 2030-01-01, so only hour and minute change; the substring matches
        // SnakeYAML's flow style for the nested map.
        assertTrue(Files.readString(config).contains("year: 2030, month: 1, day: 1, hour: 4, minute: 5"));
        run("setdate 2031 2 3");
        assertTrue(Files.readString(config).contains("year: 2031, month: 2, day: 3, hour: 4, minute: 5"));
    }

    @Test
    void reloadReadsEditedFileAndRestartsTask() throws Exception {
        // Editing the file alone changes nothing until reload, after which the next second finds
        // the target past.
        Files.writeString(config, Files.readString(config).replace("2030", "2020"));
        run("reload");
        second();
        assertFalse(Bukkit.running);
    }

    @Test
    void setmessageJoinsWordsIntoSavedMotd() throws Exception {
        run("setmessage See you soon");
        assertEquals("See you soon", Bukkit.ping());
        assertTrue(Files.readString(config).contains("shutdown-message: See you soon"));
    }

    @Test
    void disableClearsBarAndCancelsTask() throws Exception {
        Bukkit.join("ExamplePlayer");
        Bukkit.shutdown();
        // Ticks still run after shutdown here, so an unchanged title shows the repeating task was
        // cancelled.
        second();
        assertEquals("Time remaining...", Bukkit.bar.title);
        assertTrue(Bukkit.bar.players.isEmpty());
    }

    @Test
    void remainingTimeLeavesOutLeadingZeroUnits() {
        target(LocalDateTime.now().plusMinutes(3));
        second();
        // At 10:00:40, for example, the target 10:03 leaves 2m 20s, shown with no 0d or 0h.
        assertTrue(Bukkit.bar.title.matches("Time remaining: [1-3]m \\d+s"), Bukkit.bar.title);
        target(LocalDateTime.now().plusDays(1).plusMinutes(3));
        second();
        // Once a day part shows, the zero hour stays, so only leading zero units are left out.
        assertTrue(Bukkit.bar.title.matches("Time remaining: 1d 0h [1-3]m \\d+s"), Bukkit.bar.title);
    }

    @Test
    void wrongArgumentCountsGetUsageAndUnknownGetsNothing() {
        run("setdate 2030 1");
        run("settime 1");
        run("setmessage");
        run("unknown");
        // Each of the three short commands gets one usage line and the unknown command gets none.
        assertEquals(3, replies.size());
        assertTrue(replies.get(0).contains("setdate <year>") && replies.get(1).contains("settime <hour>") && replies.get(2).contains("setmessage <"));
    }
}
