// Stand-in Paper server (stubs/, not part of the plugin): runs FeaberTeleport here.
package jp.caltetec.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;

/**
 * The console: java -jar standin-server.jar [--no-economy] PLUGIN.jar... in a server folder. Reads
 * one line of standard input at a time, between ticks, on the main thread.
 */
public final class Main {
    private static final String END = "\u0000end";

    private final StandinServer server;

    private Main(StandinServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        boolean withEconomy = true;
        List<Path> jars = new ArrayList<>();
        for (String arg : args) {
            if (arg.equals("--no-economy")) {
                withEconomy = false;
            } else {
                jars.add(Path.of(arg).toAbsolutePath());
            }
        }
        StandinServer server = new StandinServer(Path.of("").toAbsolutePath(), System.out, withEconomy);
        for (Path jar : jars) {
            server.loadPlugin(jar);
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = input.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception ignored) {
                // End of input either way.
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();

        Main console = new Main(server);
        long waiting = 0;
        while (true) {
            server.waitForNextTick();
            server.tick();
            if (waiting > 0) {
                waiting--;
                continue;
            }
            String line = lines.poll();
            if (line == null) {
                continue;
            }
            if (line.equals(END)) {
                break;
            }
            server.print("> " + line);
            try {
                waiting = console.handle(line);
            } catch (RuntimeException exception) {
                server.print("* error: " + exception.getMessage());
                continue;
            }
            if (waiting < 0) {
                break;
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Runs one console line; returns the ticks to wait before the next, or -1 to stop. */
    private long handle(String raw) {
        String line = raw.strip();
        if (line.isEmpty() || line.startsWith("#")) {
            return 0;
        }
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> server.join(words[1], words.length > 2 && words[2].equals("op"));
            case "quit" -> server.quit(words[1]);
            case "tab" -> server.print("* completions: " + server.tabComplete(
                    server.onlinePlayer(words[1]), raw.substring(raw.indexOf('/'))));
            case "press" -> {
                StandinPlayer player = server.onlinePlayer(words[1]);
                if (player.lastClick() == null) {
                    server.print("* nothing to press");
                } else {
                    server.print("* " + player.getName() + " presses " + player.lastClick());
                    server.dispatch(player, player.lastClick());
                }
            }
            case "money" -> server.economy().setBalance(StandinServer.offlineId(words[1]), Double.parseDouble(words[2]));
            case "balance" -> server.print("* " + words[1] + " has "
                    + server.economy().format(server.economy().balance(StandinServer.offlineId(words[1]))));
            case "move" -> {
                StandinPlayer player = server.onlinePlayer(words[1]);
                boolean moved = player.move(location(words, 2, 5));
                server.print("* " + player.getName() + (moved ? " is at " + player.getLocation() : " could not move"));
            }
            case "hit", "shoot" -> {
                boolean cancelled = words[0].equals("hit") ? server.hit(entity(words[1]), entity(words[2]))
                        : server.shoot(entity(words[1]), entity(words[2]));
                server.print("* " + words[1] + " " + words[0] + "s " + words[2] + (cancelled ? " (cancelled)" : ""));
            }
            case "mob" -> server.print("* mob " + server.spawnMob(words[1], location(words, 2, 5)).number()
                    + ": " + words[1]);
            case "kill" -> {
                server.killMob(Integer.parseInt(words[1]));
                server.print("* mob " + words[1] + " died");
            }
            case "block" -> {
                Location at = location(words, 1, 5);
                ((StandinWorld) at.getWorld()).setType((int) Math.floor(at.getX()), (int) Math.floor(at.getY()),
                        (int) Math.floor(at.getZ()), Material.valueOf(words[4]));
            }
            case "world" -> server.createWorld(words[1]);
            case "hold" -> server.onlinePlayer(words[1]).getInventory().setItemInMainHand(
                    new ItemStack(Material.valueOf(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 1));
            case "inv" -> server.print("* " + words[1] + " has " + server.onlinePlayer(words[1]).storage().describe());
            case "click" -> server.onlinePlayer(words[1]).click(Integer.parseInt(words[2]));
            case "wait" -> {
                return Long.parseLong(words[1]);
            }
            case "stop" -> {
                return -1;
            }
            default -> {
                if (words.length > 1 && words[1].startsWith("/")) {
                    String command = line.substring(line.indexOf('/'));
                    server.dispatch(words[0].equals("console") ? server.console() : server.onlinePlayer(words[0]),
                            command);
                } else {
                    server.print("* unknown line: " + line);
                }
            }
        }
        return 0;
    }

    /** X Y Z from words[start], in the world named at worldIndex or else the first world. */
    private Location location(String[] words, int start, int worldIndex) {
        World world = words.length > worldIndex ? server.getWorld(words[worldIndex]) : server.firstWorld();
        if (world == null) {
            throw new IllegalArgumentException("no world " + words[worldIndex]);
        }
        return new Location(world, Double.parseDouble(words[start]), Double.parseDouble(words[start + 1]),
                Double.parseDouble(words[start + 2]));
    }

    private Entity entity(String nameOrId) {
        return nameOrId.matches("\\d+") ? server.mob(Integer.parseInt(nameOrId)) : server.onlinePlayer(nameOrId);
    }
}
