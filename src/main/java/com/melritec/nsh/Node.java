package com.melritec.nsh;

/** A host view that carries a node id. */
interface Node {
    /**
     * The node id this view stands for.
     */
    int nodeId();
}
