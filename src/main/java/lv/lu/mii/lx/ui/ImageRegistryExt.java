/*
 * One shared registry that loads plug-in images once and returns the same Image on later calls.
 * registerImage creates the registry lazily on first use and fills it on demand from
 * getImageDescriptor.
 */
package lv.lu.mii.lx.ui;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.plugin.AbstractUIPlugin;

/**
 * Images from files inside plug-ins, kept under the key "pluginId/path".
 */
public final class ImageRegistryExt {
	public static final ImageRegistryExt INSTANCE = new ImageRegistryExt();

	private ImageRegistry registry;

	private ImageRegistryExt() {
	}

	public ImageDescriptor getImageDescriptor(String path, String pluginId) {
		return AbstractUIPlugin.imageDescriptorFromPlugin(pluginId, path);
	}

	public synchronized Image registerImage(String path, String pluginId) {
		if (registry == null) {
			registry = new ImageRegistry(Display.getDefault());
		}
		String key = pluginId + "/" + path;
		// Only the first call for a key stores a descriptor. Repeated calls for the same plug-in
		// and path therefore return the one Image the registry already made rather than creating
		// new ones.
		if (registry.getDescriptor(key) == null) {
			registry.put(key, getImageDescriptor(path, pluginId));
		}
		return registry.get(key);
	}
}
