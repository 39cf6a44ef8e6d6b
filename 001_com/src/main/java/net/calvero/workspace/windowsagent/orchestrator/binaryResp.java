package net.calvero.workspace.windowsagent.orchestrator;

import java.nio.ByteBuffer;

/**
 * Receives the binary part of a response. The framework sets bin; the caller reads it and then
 * calls free().
 */
public class binaryResp {
    public ByteBuffer bin;

    /**
     * Releases the response's buffer. bin is null afterwards.
     */
    public void free () {
        bin = null;
    }
}
