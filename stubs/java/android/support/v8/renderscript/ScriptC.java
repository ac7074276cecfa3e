/*
 * Stand-in for the support library's android.support.v8.renderscript.ScriptC (not served here):
 * the base class of the generated script classes, which do their work in plain Java here.
 */
package android.support.v8.renderscript;

public class ScriptC {

    /**
     * Ignores rs and loads no script code.
     */
    protected ScriptC(RenderScript rs) {
    }
}
