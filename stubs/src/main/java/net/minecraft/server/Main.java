// Stand-in for a Fabric dedicated server's start: run in a game directory, it loads the jars in
// mods/, then reads console lines from standard input until `stop`. With --luckperms, LuckPerms is
// there too.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

public final class Main {
    public static void main(String[] args) throws Exception {
        Path dir = Path.of("").toAbsolutePath();
        List<Path> mods = new ArrayList<>();
        if (Files.isDirectory(dir.resolve("mods"))) {
            try (Stream<Path> files = Files.list(dir.resolve("mods"))) { files.filter(f -> f.toString().endsWith(".jar")).sorted().forEach(mods::add); }
        }
        MinecraftServer server = new MinecraftServer(dir, List.of(args).contains("--luckperms"));
        server.start(mods);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) server.console(line);
        server.stop();
        System.exit(0);
    }
}
