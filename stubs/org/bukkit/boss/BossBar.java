// Stand-in for the Paper API: a boss bar and who sees it.
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {

    public String title;
    public double progress = 1;
    public BarColor color;
    public final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color) {
        this.title = title;
        this.color = color;
    }

    public void setTitle(String title) { this.title = title; }
    public void setColor(BarColor color) { this.color = color; }
    /**
     * Adding the same player twice lists them twice here, unlike Bukkit, which ignores duplicates.
     */
    public void addPlayer(Player player) { players.add(player); }
    public void removeAll() { players.clear(); }

    public void setProgress(double progress) {
        if (progress < 0 || progress > 1) throw new IllegalArgumentException("progress outside 0..1");
        this.progress = progress;
    }
}
