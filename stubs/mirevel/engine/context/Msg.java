// Stand-in for the engine's service registry (mirevel.engine.context.Msg): hands out a service by its type.
package mirevel.engine.context;

public class Msg {
	public static Object getInstance(Class<?> type) throws Exception {
		return type.getDeclaredConstructor().newInstance();
	}
}
