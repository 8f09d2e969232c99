// Stand-in for the Paper server (no registry here serves it): hooks for stand-in plugins and the log format.
package org.bukkit.standin;

import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** Static hooks that stand-in plugins use to add console lines and print output. */
public final class StandIn {
    /** Prints log records as "[LEVEL] [name] text"; stack traces go to standard error. */
    static final Handler LOG_HANDLER = new Handler() {
        private final SimpleFormatter formatter = new SimpleFormatter();

        @Override
        public void publish(LogRecord record) {
            if (!isLoggable(record)) {
                return;
            }
            String name = record.getLoggerName() == null ? "" : record.getLoggerName();
            name = name.substring(name.lastIndexOf('.') + 1);
            String text = formatter.formatMessage(record);
            if (record.getThrown() != null) {
                text += " - " + record.getThrown();
                record.getThrown().printStackTrace();
            }
            print("[" + record.getLevel().getName() + "] [" + (name.isEmpty() ? "Server" : name) + "] " + text);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    private StandIn() {}

    /** Adds a console line "verb args..."; the handler gets the words after the verb, on the main thread. */
    public static void consoleLine(String verb, String usage, Consumer<String[]> handler) {
        StandInServer server = StandInServer.current();
        if (server == null) {
            throw new IllegalStateException("No stand-in server is running");
        }
        server.console().register(verb, usage, handler);
    }

    /** Prints one output line (kept in the running server's output). */
    public static void print(String line) {
        StandInServer server = StandInServer.current();
        if (server != null) {
            server.print(line);
        } else {
            System.out.println(line);
        }
    }

    /** A logger whose lines read "[LEVEL] [name] text". */
    static Logger logger(String name) {
        Logger logger = new Logger(name, null) {
        };
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(LOG_HANDLER);
        return logger;
    }

    /** Routes every other java.util.logging logger (and SLF4J through it) to the same format. */
    static void routeRootLogger() {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers()) {
            root.removeHandler(h);
        }
        root.addHandler(LOG_HANDLER);
    }
}
