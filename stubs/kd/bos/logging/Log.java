/* Stand-in for the platform: written from its callers in this module. */
package kd.bos.logging;

import java.io.PrintStream;

/** Writes to standard error. "{}" in a message takes the next argument. */
public class Log {

    private final String name;

    public Log(String name) {
        this.name = name;
    }

    public void info(String message, Object... args) {
        write("INFO", message, args, null);
    }

    public void error(String message, Throwable error) {
        write("ERROR", message, new Object[0], error);
    }

    public void error(Throwable error) {
        write("ERROR", String.valueOf(error), new Object[0], error);
    }

    private void write(String level, String message, Object[] args, Throwable error) {
        StringBuilder text = new StringBuilder(String.valueOf(message));
        for (Object arg : args) {
            int at = text.indexOf("{}");
            if (at < 0) {
                break;
            }
            text.replace(at, at + 2, String.valueOf(arg));
        }
        PrintStream err = System.err;
        err.println(level + " " + name + " - " + text);
        if (error != null) {
            error.printStackTrace(err);
        }
    }
}
