// Stand-in for the engine's data tree (mirevel.engine.context.Etf): values kept by their dotted path.
package mirevel.engine.context;

import java.util.Map;
import java.util.TreeMap;

public class Etf {
	private static final Map<String, String> tree = new TreeMap<String, String>();

	public static void setChildValue(String path, String value) {
		tree.put(path, value);
	}

	// the read-back for the example and the tests: every value set, by path
	public static Map<String, String> values() {
		return tree;
	}
}
