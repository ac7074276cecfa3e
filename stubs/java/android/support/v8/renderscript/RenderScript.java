/*
 * Stand-in for the support library's android.support.v8.renderscript.RenderScript (not served
 * here): a context for Allocations and scripts, which run in plain Java on this JVM.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    /**
     * Makes a new context.
     */
    public static RenderScript create(Context context) {
        // Ignores context here, unlike the library, which builds a native context from it.
        return new RenderScript();
    }

    /**
     * Releases the context; nothing is held.
     */
    public void destroy() {
    }
}
