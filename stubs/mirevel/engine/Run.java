// Stand-in for the engine's call of a plug-in function: Run FUNCTION name=value ...
// calls the @Named function of cmsb with its @Named inputs, then prints the return value and the values set.
package mirevel.engine;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

import mirevel.cmsb.cmsb;
import mirevel.engine.context.Etf;

public class Run {
	public static void main(String[] args) throws Exception {
		Map<String, String> inputs = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			inputs.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		for (Method method : cmsb.class.getMethods()) {
			Named name = method.getAnnotation(Named.class);
			if (name == null || !name.value().equals(args[0]))
				continue;
			Parameter[] params = method.getParameters();
			Object[] values = new Object[params.length];
			for (int i = 0; i < params.length; i++)
				values[i] = inputs.get(params[i].getAnnotation(Named.class).value());
			System.out.println("return=" + method.invoke(null, values));
			for (Map.Entry<String, String> entry : Etf.values().entrySet())
				System.out.println(entry.getKey() + "=" + entry.getValue());
			return;
		}
		System.err.println("no such function: " + args[0]);
	}
}
