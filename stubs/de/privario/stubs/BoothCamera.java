/*
 * Stand-in for a tablet's camera hardware under Robolectric, which has none that takes pictures.
 * It sits under CameraX, at Camera2's framework level, so the app's CameraX code runs unchanged:
 * two cameras (back "0" with sensor rotation 90, front "1" with 270), capture sessions that turn
 * every capture, burst or repeating request into an exposure (about 15 frames a second while
 * repeating), JPEG image readers that hand out one drawn scene per still shot, each different,
 * and TextureViews that get a SurfaceTexture and report each preview frame. Robolectric installs
 * these shadows through src/test/resources/robolectric.properties.
 */
package de.privario.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.params.HighSpeedVideoConfiguration;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import androidx.camera.lifecycle.ProcessCameraProvider;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowCaptureResult;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.ShadowTotalCaptureResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

public final class BoothCamera {
    private static final long FRAME_NANOS = 66_666_666L;
    private static final AtomicLong clock = new AtomicLong(1_000_000_000L);
    private static final AtomicInteger shots = new AtomicInteger();
    private static volatile boolean cameraXStarted;
    private static final AtomicInteger sequences = new AtomicInteger();
    private static final Map<Surface, ImageReader> readers = new WeakHashMap<>();
    private static final Map<SurfaceTexture, TextureView> textures = new WeakHashMap<>();
    private static final Set<Thread> streams = new HashSet<>();

    private BoothCamera() {}

    /** Lists the two cameras on first use, each with a 4:3 sensor. */
    @Implements(CameraManager.class)
    public static class Manager extends ShadowCameraManager {
        private boolean added;

        @Implementation
        @Override
        protected String[] getCameraIdList() throws CameraAccessException {
            addCameras();
            return super.getCameraIdList();
        }

        @Implementation
        @Override
        protected String[] getCameraIdListNoLazy() throws CameraAccessException {
            addCameras();
            return super.getCameraIdListNoLazy();
        }

        @Implementation
        @Override
        protected CameraCharacteristics getCameraCharacteristics(String id) {
            addCameras();
            return super.getCameraCharacteristics(id);
        }

        /**
         * CameraX's process-wide provider would outlive the test and its cameras, so it is shut
         * down after each test (StandIns calls this).
         */
        @Resetter
        public static void reset() {
            if (cameraXStarted) {
                cameraXStarted = false;
                try {
                    ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication())
                            .get(5, TimeUnit.SECONDS).shutdownAsync().get(5, TimeUnit.SECONDS);
                } catch (Exception e) {
                    throw new IllegalStateException("CameraX did not shut down", e);
                }
            }
            ShadowCameraManager.reset();
            synchronized (readers) {
                readers.clear();
            }
            synchronized (textures) {
                textures.clear();
            }
            synchronized (streams) {
                for (Thread stream : streams) stream.interrupt();
                streams.clear();
            }
        }

        /**
         * Unlike a device, whose camera list comes from its hardware, this shadow always reports
         * the same two cameras, added on the first of these calls for each manager.
         */
        private void addCameras() {
            if (added) return;
            added = true;
            cameraXStarted = true;
            addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90));
            addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270));
        }

        private static CameraCharacteristics characteristics(int facing, int rotation) {
            CameraCharacteristics result = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = Shadow.extract(result);
            shadow.set(CameraCharacteristics.LENS_FACING, facing);
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, rotation);
            shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                    CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
            shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                    new int[] {CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, false);
            shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 1280, 960));
            shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1f);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams());
            return result;
        }

        /** JPEG (BLOB 0x21), PRIVATE (0x22) and YUV (0x23) outputs at 1280×960, 640×480, 320×240. */
        private static StreamConfigurationMap streams() {
            int[] formats = {0x21, 0x22, 0x23};
            int[][] sizes = {{1280, 960}, {640, 480}, {320, 240}};
            StreamConfiguration[] configurations = new StreamConfiguration[formats.length * sizes.length];
            StreamConfigurationDuration[] durations = new StreamConfigurationDuration[configurations.length];
            StreamConfigurationDuration[] stalls = new StreamConfigurationDuration[configurations.length];
            int index = 0;
            for (int format : formats) {
                for (int[] size : sizes) {
                    configurations[index] = new StreamConfiguration(format, size[0], size[1], false);
                    durations[index] = new StreamConfigurationDuration(format, size[0], size[1], FRAME_NANOS);
                    stalls[index++] = new StreamConfigurationDuration(format, size[0], size[1], 0);
                }
            }
            StreamConfiguration[] none = new StreamConfiguration[0];
            StreamConfigurationDuration[] noDurations = new StreamConfigurationDuration[0];
            return new StreamConfigurationMap(configurations, durations, stalls,
                    none, noDurations, noDurations, none, noDurations, noDurations,
                    none, noDurations, noDurations, none, noDurations, noDurations,
                    new HighSpeedVideoConfiguration[0], null, false);
        }
    }

    /** Every request is exposed at once on a worker thread; a repeating one keeps running. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject private CameraCaptureSessionImpl session;
        private Thread repeating;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler) {
            return repeat(List.of(request), executor(handler), callback);
        }

        @Implementation
        @Override
        protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            return repeat(List.of(request), executor, callback);
        }

        @Implementation
        protected int setRepeatingBurstRequests(List<CaptureRequest> requests, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            return repeat(requests, executor, callback);
        }

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            return once(List.of(request), executor(handler), callback);
        }

        @Implementation
        @Override
        protected int captureSingleRequest(CaptureRequest request, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            return once(List.of(request), executor, callback);
        }

        @Implementation
        protected int captureBurst(List<CaptureRequest> requests,
                CameraCaptureSession.CaptureCallback callback, Handler handler) {
            return once(requests, executor(handler), callback);
        }

        @Implementation
        protected int captureBurstRequests(List<CaptureRequest> requests, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            return once(requests, executor, callback);
        }

        @Implementation
        protected synchronized void stopRepeating() {
            if (repeating == null) return;
            // Camera2 reports onCaptureSequenceCompleted or onCaptureSequenceAborted when a
            // repeating request ends; here the thread just stops and the callback hears nothing
            // more.
            repeating.interrupt();
            synchronized (streams) {
                streams.remove(repeating);
            }
            repeating = null;
        }

        @Implementation
        protected void abortCaptures() {
            stopRepeating();
        }

        @Implementation
        @Override
        protected void close() {
            stopRepeating();
            super.close();
        }

        private static Executor executor(Handler handler) {
            return handler == null ? Runnable::run : handler::post;
        }

        /**
         * Neither this nor repeat checks that the session is still open or that the targets are
         * its outputs, where Camera2 throws IllegalStateException or IllegalArgumentException.
         */
        private int once(List<CaptureRequest> requests, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            int sequence = sequences.incrementAndGet();
            new Thread(() -> {
                long frame = 0;
                for (CaptureRequest request : requests) frame = expose(request, executor, callback, sequence);
                long last = frame;
                if (callback != null)
                    executor.execute(() -> callback.onCaptureSequenceCompleted(session, sequence, last));
            }, "camera-stand-in-capture").start();
            return sequence;
        }

        private synchronized int repeat(List<CaptureRequest> requests, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            stopRepeating();
            int sequence = sequences.incrementAndGet();
            repeating = new Thread(() -> {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        for (CaptureRequest request : requests) expose(request, executor, callback, sequence);
                        Thread.sleep(FRAME_NANOS / 1_000_000);
                    }
                } catch (InterruptedException stopped) {
                    // stopRepeating, abortCaptures or close ended the stream.
                }
            }, "camera-stand-in-preview");
            repeating.setDaemon(true);
            synchronized (streams) {
                streams.add(repeating);
            }
            repeating.start();
            return sequence;
        }

        /** One exposure: started, delivered to each target surface, completed. */
        private long expose(CaptureRequest request, Executor executor,
                CameraCaptureSession.CaptureCallback callback, int sequence) {
            // Unlike a device, whose timestamps follow the system clock, one counter shared by all
            // sessions moves a frame ahead for each exposure: the first gets 1,066,666,666 ns and
            // frame number 16, that is 1,066,666,666 / 66,666,666 rounded down.
            long timestamp = clock.addAndGet(FRAME_NANOS);
            long frame = timestamp / FRAME_NANOS;
            if (callback != null)
                executor.execute(() -> callback.onCaptureStarted(session, request, timestamp, frame));
            for (Surface target : request.getTargets()) deliver(target, timestamp);
            TotalCaptureResult result = ShadowTotalCaptureResult.newTotalCaptureResult();
            // The result's native metadata copy is not followed here, so its fields are set again.
            ReflectionHelpers.setField(result, "mRequest", request);
            ReflectionHelpers.setField(result, "mSequenceId", sequence);
            ReflectionHelpers.setField(result, "mFrameNumber", frame);
            ShadowCaptureResult values = Shadow.extract(result);
            // Only the timestamp is set, so other keys, such as the autofocus and exposure states
            // that a device fills in, read as null.
            values.set(CaptureResult.SENSOR_TIMESTAMP, timestamp);
            if (callback != null)
                executor.execute(() -> callback.onCaptureCompleted(session, request, result));
            return frame;
        }

        private static void deliver(Surface target, long timestamp) {
            ImageReader reader;
            synchronized (readers) {
                reader = readers.get(target);
            }
            if (reader != null) {
                Reader shadow = Shadow.extract(reader);
                shadow.expose(timestamp);
                return;
            }
            SurfaceTexture texture = Window.handles.get((Long) ReflectionHelpers.getField(target, "mNativeObject"));
            TextureView view;
            synchronized (textures) {
                view = texture == null ? null : textures.get(texture);
            }
            // The TextureView is told of a new frame, but nothing is drawn into its texture, so
            // the preview shows no picture, unlike a camera that fills each frame.
            if (view != null) new Handler(Looper.getMainLooper()).post(() -> {
                TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
                if (listener != null && view.getSurfaceTexture() == texture)
                    listener.onSurfaceTextureUpdated(texture);
            });
        }
    }

    /** Holds the JPEG shots taken into it and hands them out as images, oldest first. */
    @Implements(ImageReader.class)
    public static class Reader extends ShadowImageReader {
        @RealObject private ImageReader reader;
        private final ArrayDeque<Image> queue = new ArrayDeque<>();

        @Implementation
        @Override
        protected Surface nativeGetSurface() {
            Surface surface = super.nativeGetSurface();
            synchronized (readers) {
                readers.put(surface, reader);
            }
            return surface;
        }

        /**
         * There is no limit on held images here; a real ImageReader throws IllegalStateException
         * once maxImages are acquired and not closed.
         */
        @Implementation
        protected synchronized Image acquireNextImage() {
            return queue.poll();
        }

        @Implementation
        protected synchronized Image acquireLatestImage() {
            Image latest = queue.pollLast();
            queue.clear();
            return latest;
        }

        private void expose(long timestamp) {
            // Only still captures have a JPEG reader; other formats get no picture.
            if (reader.getImageFormat() != ImageFormat.JPEG) return;
            byte[] jpeg = scene(reader.getWidth(), reader.getHeight(), shots.incrementAndGet());
            synchronized (this) {
                queue.add(new Picture(reader.getWidth(), reader.getHeight(), timestamp, jpeg));
            }
            ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(reader, "mListener");
            Executor executor = ReflectionHelpers.getField(reader, "mListenerExecutor");
            if (listener != null && executor != null) executor.execute(() -> listener.onImageAvailable(reader));
        }

        /** A person in front of a backdrop whose colour and number change with every shot. */
        private static byte[] scene(int width, int height, int shot) {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            float hue = (shot * 67) % 360;
            canvas.drawColor(android.graphics.Color.HSVToColor(new float[] {hue, .45f, .9f}));
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xfff1c8a0);
            canvas.drawCircle(width / 2f, height * .38f, height * .16f, paint);
            paint.setColor(android.graphics.Color.HSVToColor(new float[] {(hue + 180) % 360, .6f, .5f}));
            canvas.drawOval(width * .25f, height * .58f, width * .75f, height * 1.3f, paint);
            paint.setColor(0xff000000);
            paint.setTextSize(height * .18f);
            canvas.drawText(Integer.toString(shot), width * .05f, height * .2f, paint);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            bitmap.recycle();
            return jpeg.toByteArray();
        }
    }

    /** One JPEG shot as the image a reader hands out: a single plane holding the file. */
    private static final class Picture extends Image {
        private final int width, height;
        private final long timestamp;
        private final Plane plane;

        Picture(int width, int height, long timestamp, byte[] jpeg) {
            this.width = width;
            this.height = height;
            this.timestamp = timestamp;
            mIsImageValid = true;
            plane = new Plane() {
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
            };
        }

        @Override public int getFormat() { return ImageFormat.JPEG; }
        @Override public int getWidth() { return width; }
        @Override public int getHeight() { return height; }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return new Plane[] {plane}; }
        /**
         * Closing only marks the image invalid; no buffer goes back to the reader, since nothing
         * is counted against it.
         */
        @Override public void close() { mIsImageValid = false; }
    }

    /** Gets its SurfaceTexture when attached, as a hardware-drawn TextureView would. */
    @Implements(TextureView.class)
    public static class Texture extends ShadowTextureView {
        @RealObject private TextureView view;

        /**
         * Android creates a TextureView's SurfaceTexture and calls onSurfaceTextureAvailable on
         * its first hardware-accelerated draw, with the layer's size; this does both on attach,
         * with the view's current size, which is 0 by 0 if no layout has run yet.
         */
        @Implementation
        protected void onAttachedToWindow() {
            reflector(TextureViewReflector.class, view).onAttachedToWindow();
            if (view.getSurfaceTexture() != null) return;
            SurfaceTexture texture = new SurfaceTexture(false);
            ReflectionHelpers.setField(view, "mSurface", texture);
            synchronized (textures) {
                textures.put(texture, view);
            }
            TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
            if (listener != null) listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
        }
    }

    /**
     * A Surface made from a stand-in SurfaceTexture has no native window in native graphics
     * mode; it gets a handle of its own and stays valid until released.
     */
    @Implements(Surface.class)
    public static class Window extends ShadowNativeSurface {
        private static final Map<Long, SurfaceTexture> handles = new ConcurrentHashMap<>();
        private static final AtomicLong nextHandle = new AtomicLong(-1);

        @Implementation
        protected static long nativeCreateFromSurfaceTexture(SurfaceTexture texture) {
            long handle = nextHandle.getAndDecrement();
            handles.put(handle, texture);
            return handle;
        }

        @Implementation
        protected static boolean nativeIsValid(long handle) {
            return handles.containsKey(handle) || ShadowNativeSurface.nativeIsValid(handle);
        }

        @Implementation
        protected static void nativeRelease(long handle) {
            if (handles.remove(handle) == null) ShadowNativeSurface.nativeRelease(handle);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onAttachedToWindow();
    }

}
