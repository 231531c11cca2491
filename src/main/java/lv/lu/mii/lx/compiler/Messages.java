/*
 * Loads the lv.lu.mii.lx.compiler.messages bundle when the class loads, filling any static String
 * fields by key.
 */
package lv.lu.mii.lx.compiler;

import org.eclipse.osgi.util.NLS;

public final class Messages extends NLS {

    private static final String BUNDLE_NAME = "lv.lu.mii.lx.compiler.messages";

    static {
        // initialize resource bundle
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }

}
