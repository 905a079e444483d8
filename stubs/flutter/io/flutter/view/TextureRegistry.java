// Stand-in for the Flutter embedding's TextureRegistry.
package io.flutter.view;

import android.view.Surface;

/**
 * Flutter's registry also creates SurfaceTexture and image textures.
 */
public interface TextureRegistry {
    SurfaceProducer createSurfaceProducer();

    interface SurfaceProducer {
        long id();

        Surface getSurface();

        void setSize(int width, int height);

        void setCallback(Callback callback);

        void release();

        interface Callback {
            void onSurfaceAvailable();

            void onSurfaceCleanup();
        }
    }
}
