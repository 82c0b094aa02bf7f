// Stand-in for the host platform's LogFactory: every log writes its lines to stderr.
package kd.bos.logging;

public class LogFactory {

    public static Log getLog(Class<?> owner) {
        return getLog(owner.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            @Override
            public void info(String message, Object... args) {
                write("INFO", message, args);
            }

            @Override
            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            @Override
            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            @Override
            public void error(Throwable error) {
                write("ERROR", String.valueOf(error));
            }

            @Override
            public void error(String message, Throwable error) {
                write("ERROR", message + " " + error);
            }

            @Override
            public boolean isInfoEnabled() {
                return true;
            }

            private void write(String level, String message, Object... args) {
                // Arguments are appended after the message as one bracketed array rather than
                // filled into {} placeholders, as the platform's slf4j-style log does.
                System.err.println(level + " " + name + ": " + message + (args.length == 0 ? "" : " " + java.util.Arrays.toString(args)));
            }
        };
    }
}
