// Stand-in for the platform's logger: messages with "{}" or "%s" placeholders.
package kd.bos.logging;

public interface Log {

	void info(String message);

	void info(String format, Object... args);

	void debug(String format, Object... args);

	void error(Throwable error);

	void error(String message, Throwable error);

	void error(String format, Object... args);
}
