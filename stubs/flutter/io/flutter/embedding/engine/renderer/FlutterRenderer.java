// Stand-in for the Flutter embedding's renderer: each surface producer hands out a real Surface
// over a SurfaceTexture.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import io.flutter.view.TextureRegistry;

public class FlutterRenderer implements TextureRegistry {
    private long nextTextureId = 0;

    @Override
    public SurfaceProducer createSurfaceProducer() {
        final long id = nextTextureId++;
        final SurfaceTexture texture = new SurfaceTexture(false);
        final Surface surface = new Surface(texture);
        return new SurfaceProducer() {
            @Override
            public long id() {
                return id;
            }

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public void setSize(int width, int height) {
                texture.setDefaultBufferSize(width, height);
            }

            // The callback is dropped and never runs in this stub, whereas Flutter's producer
            // calls it when its surface is cleaned up or made again.
            @Override
            public void setCallback(Callback callback) {
            }

            @Override
            public void release() {
                surface.release();
                texture.release();
            }
        };
    }
}
