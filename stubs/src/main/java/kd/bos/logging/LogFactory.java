// Stand-in for the platform's log factory: loggers that hand on to java.util.logging under the class name.
package kd.bos.logging;

import java.util.Arrays;
import java.util.IllegalFormatException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> cls) {
		return new JulLog(Logger.getLogger(cls.getName()));
	}

	private static final class JulLog implements Log {

		private final Logger logger;

		JulLog(Logger logger) {
			this.logger = logger;
		}

		@Override
		public void info(String message) {
			write(Level.INFO, message, null);
		}

		@Override
		public void info(String format, Object... args) {
			log(Level.INFO, format, args);
		}

		@Override
		public void debug(String format, Object... args) {
			log(Level.FINE, format, args);
		}

		@Override
		public void error(Throwable error) {
			write(Level.SEVERE, String.valueOf(error), error);
		}

		@Override
		public void error(String message, Throwable error) {
			write(Level.SEVERE, message, error);
		}

		@Override
		public void error(String format, Object... args) {
			log(Level.SEVERE, format, args);
		}

		/** "{}" placeholders take the args in turn, else "%s" style; a Throwable last arg is also logged as the cause. */
		private void log(Level level, String format, Object[] args) {
			if (!logger.isLoggable(level)) {
				return;
			}
			String message = format;
			if (args != null && args.length > 0) {
				if (format != null && format.contains("{}")) {
					StringBuilder sb = new StringBuilder();
					int from = 0;
					for (Object arg : args) {
						int at = format.indexOf("{}", from);
						if (at < 0) {
							break;
						}
						sb.append(format, from, at).append(arg);
						from = at + 2;
					}
					message = sb.append(format.substring(from)).toString();
				} else {
					try {
						message = String.format(String.valueOf(format), args);
					} catch (IllegalFormatException e) {
						message = format + " " + Arrays.toString(args);
					}
				}
			}
			Object last = args == null || args.length == 0 ? null : args[args.length - 1];
			write(level, message, last instanceof Throwable ? (Throwable) last : null);
		}

		/** Names the logger's class as the source, not this wrapper. */
		private void write(Level level, String message, Throwable error) {
			logger.logp(level, logger.getName(), null, message, error);
		}
	}
}
