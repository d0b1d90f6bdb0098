// Stand-in for the engine's resource root (mirevel.util.ResourceLocator): the system property resource.root,
// else the working folder.
package mirevel.util;

public class ResourceLocator {
	public String getRoot() {
		return System.getProperty("resource.root", System.getProperty("user.dir"));
	}
}
