/*
 * Lets a mounted component report to the engine for the node it was created for. Each instance
 * pairs the Mounter with one node id. Both calls read the engine handle at call time and silently
 * drop the report while that handle is 0, so a component may call them before or after an engine
 * exists.
 */
package com.melritec.nsh;

/** A component node's way back to the app: its size and its events. */
public final class NshComponentContext {
    private final Mounter mounter;
    private final int id;

    /**
     * Package-private, so only engine-side code creates contexts and no component can choose
     * another node's id.
     */
    NshComponentContext(Mounter mounter, int id) {
        this.mounter = mounter;
        this.id = id;
    }

    /** The size the component wants, in dp. */
    public void setSize(float width, float height) {
        long engine = mounter.handle();
        if (engine != 0) Native.componentSize(engine, id, width, height);
    }

    /** Sends a named event with a JSON-able value to the app. */
    public void emit(String name, Object value) {
        long engine = mounter.handle();
        // The value crosses to native as JSON text made by Json.stringify, so it must be something
        // that helper can serialise.
        if (engine != 0) Native.componentEvent(engine, id, name, Json.stringify(value));
    }
}
