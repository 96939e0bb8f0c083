// Stand-in of the host platform's logger factory (kd.bos.logging): one logger per class, writing
// "LEVEL class - message" lines to standard error with {} placeholders filled in order; a trailing
// Throwable that no placeholder takes is printed with its stack trace.
package kd.bos.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StdErrLog(clazz.getSimpleName());
    }

    private static final class StdErrLog implements Log {
        private final String name;

        StdErrLog(String name) {
            this.name = name;
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format, args);
        }

        @Override
        public void warn(String format, Object... args) {
            write("WARN", format, args);
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format, args);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }

        private void write(String level, String format, Object... args) {
            StringBuilder sb = new StringBuilder(level).append(' ').append(name).append(" - ");
            String text = String.valueOf(format);
            int used = 0;
            int from = 0;
            int at;
            while ((at = text.indexOf("{}", from)) >= 0 && used < args.length) {
                sb.append(text, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(text.substring(from));
            System.err.println(sb);
            if (args.length > used && args[args.length - 1] instanceof Throwable) {
                ((Throwable) args[args.length - 1]).printStackTrace();
            }
        }
    }
}
