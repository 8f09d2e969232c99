// Stand-in for the Paper server (no registry here serves it): the console start.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the stand-in server in the current folder with every plugin on the class path, then runs the
 * console lines read from standard input (a piped file works too) until "stop" or the end of input.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws IOException {
        StandInServer server = StandInServer.start(new File("."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.isRunning() && (line = in.readLine()) != null; ) {
            if (!line.isBlank() && !line.strip().startsWith("#")) {
                System.out.println("> " + line.strip());
            }
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }
}
