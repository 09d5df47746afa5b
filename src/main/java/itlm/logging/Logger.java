package itlm.logging;

import itlm.util.ConfigPath;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Journal of the DirectKit. Each line gives the date, the level, the store, the session, the
 * source and the message; lines above the current level are dropped. The file is directkit.log in
 * the configuration directory, opened at the first line, so it works before any setting is read.
 */
public class Logger {

    /** Placeholders for the store or session column when a caller has none. */
    public static final String NO_SESSION_ID = "-";
    public static final String NO_SESSION = "-";
    public static final String NO_SERVICE = "-";
    public static final String NO_CONTEXT = "-";
    public static final String NO_STORE = "-";
    public static final String SESSION_CONTEXT = "kronos";
    public static final String DEFAULT_STORE_ID = "-";
    public static final String DEFAULT_SESSION_ID = "-";

    /** 3 error, 4 warning, 6 info, 7 debug. */
    private static int level = 6;
    private static String logFilePath = null;
    private static PrintWriter writer = null;

    public static void log(int level, String source, String message) {
        log(NO_STORE, NO_SESSION_ID, level, source, message, null);
    }

    public static void log(int level, String source, String message, Throwable cause) {
        log(NO_STORE, NO_SESSION_ID, level, source, message, cause);
    }

    public static void log(String storeId, String sessionId, int level, String source, String message) {
        log(storeId, sessionId, level, source, message, null);
    }

    /**
     * Synchronized, so lines from several threads never interleave and the file is opened only
     * once.
     */
    public static synchronized void log(String storeId, String sessionId, int level, String source, String message, Throwable cause) {
        // Lower numbers are more severe: at the default 6, debug (7) lines are dropped and levels
        // 3, 4 and 6 are written.
        if (level > Logger.level) return;
        PrintWriter out = getWriter();
        // Line layout: time with milliseconds, [level], store, session, source, " : ", message.
        out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + level + "] "
            + storeId + " " + sessionId + " " + source + " : " + message);
        if (cause != null) cause.printStackTrace(out);
        // Flushed after every line, so the file stays current if the JVM stops.
        out.flush();
    }

    /** Sets the level from its name: ERROR, WARNING, INFO or DEBUG; any other name is ignored. */
    public static void setLevel(String name) {
        if ("ERROR".equalsIgnoreCase(name)) level = 3;
        else if ("WARNING".equalsIgnoreCase(name)) level = 4;
        else if ("INFO".equalsIgnoreCase(name)) level = 6;
        else if ("DEBUG".equalsIgnoreCase(name)) level = 7;
    }

    public static String getLogFilePath() {
        // Worked out once and kept, so a later change of the configuration folder does not move
        // the journal.
        if (logFilePath == null) logFilePath = ConfigPath.getConfigDirectory() + System.getProperty("file.separator") + "directkit.log";
        return logFilePath;
    }

    private static PrintWriter getWriter() {
        if (writer == null) {
            try {
                // true appends, keeping the lines of earlier runs.
                writer = new PrintWriter(new FileWriter(getLogFilePath(), true));
            } catch (Exception e) {
                // An unwritable folder leaves the journal on the error output.
                writer = new PrintWriter(System.err);
            }
        }
        return writer;
    }
}
