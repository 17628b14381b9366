// Stand-in for the Paper API: an online player.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Bukkit;

public class Player {

    private final String name;

    public Player(String name) { this.name = name; }

    public String getName() { return name; }

    /**
     * Only text components work here; Paper's kick accepts any Component.
     */
    public void kick(Component reason) {
        Bukkit.online.remove(this);
        System.out.println(name + " was kicked: " + ((TextComponent) reason).content());
    }
}
