/*
 * init does nothing here, unlike the SDK's, which sets up the library.
 */
package jp.live2d;

/**
 * Stand-in for the Live2D SDK (not served by any registry): only what GlRendererLive2D calls.
 */
public class Live2D {
    public static void init() {
        // the stand-in model needs no set-up
    }
}
