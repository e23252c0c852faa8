// Stand-in for a Minecraft server's console: loads a plug-in jar into a server folder, then reads
// lines from standard input. A plain line is a console command; a few verbs act as a player's game
// client would.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

public final class Console {
    private static final String VERBS = "join NOMBRE [op] [PERMISO…] | quit NOMBRE | as NOMBRE LÍNEA | tab NOMBRE LÍNEA"
            + " | chat NOMBRE TEXTO | click NOMBRE RANURA | inv NOMBRE | close NOMBRE | entities | stop";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Uso: java -jar bukkit-standin-1.0-console.jar PLUGIN.jar CARPETA_DEL_SERVIDOR");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(new File(args[1]));
        server.loadPlugin(new File(args[0]));
        server.print("Listo. Comandos de consola, o: " + VERBS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            if (line.isBlank()) {
                continue;
            }
            try {
                run(server, line.stripLeading());
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                server.print("Faltan datos o no son válidos. Uso: " + VERBS);
            } catch (RuntimeException e) {
                server.print("Error: " + e.getMessage());
            }
        }
        server.stop();
    }

    /**
     * The player verbs keep the rest of the line as typed, so `tab Ana stream ` ends in an empty
     * argument.
     */
    private static void run(StandInServer server, String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "join" -> {
                List<String> rest = Arrays.asList(line.trim().split("\\s+"));
                boolean op = rest.size() > 2 && rest.get(2).equals("op");
                server.join(words[1].trim(), op, rest.subList(op ? 3 : 2, rest.size()));
            }
            case "quit" -> server.quit(words[1].trim());
            case "as" -> server.perform(words[1], words[2]);
            case "tab" -> server.print("Sugerencias: " + server.tabComplete(server.player(words[1]), words[2]));
            case "chat" -> server.chat(words[1], words[2]);
            case "click" -> server.click(words[1], Integer.parseInt(words[2].trim()));
            case "inv" -> server.describeInventory(words[1].trim()).forEach(server::print);
            case "close" -> server.close(words[1].trim());
            case "entities" -> {
                List<String> entities = server.describeEntities();
                server.print(entities.size() + " entidades:");
                entities.forEach(server::print);
            }
            default -> server.command(line.trim());
        }
    }
}
