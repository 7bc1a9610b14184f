/*
 * Contract for a native view that the app places by type name. A Factory builds one component per
 * node and hands it the node's NshComponentContext. The host then shows view() over the node's
 * area and passes each app prop to setProp, already parsed from JSON.
 */
package com.melritec.nsh;

import android.content.Context;
import android.view.View;

/** A native component that an app mounts by its registered type name. */
public interface NshComponent {
    /** The view shown over the component node's whole area. */
    View view();

    /** A prop the app set, parsed from JSON. */
    void setProp(String key, Object value);

    /** Builds one component for one node. */
    interface Factory {
        /**
         * The events context is bound to this one node's id, so a component should keep the one it
         * is given and not share it with another node.
         */
        NshComponent create(Context context, NshComponentContext events);
    }
}
