// Stand-in for the engine's log (mirevel.engine.context.Log): prints each line.
package mirevel.engine.context;

public class Log {
	public static void info(String format, Object[] args) {
		System.err.println(String.format(format, args));
	}
}
