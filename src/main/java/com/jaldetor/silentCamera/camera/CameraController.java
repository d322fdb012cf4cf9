/*
 * Drives one Camera2 device as a live preview on a caller-supplied SurfaceTexture, with zoom,
 * tap-to-focus, torch and exposure controls on the running session. Opening flows from openCamera
 * through choosePreviewSize and cameraManager.openCamera, then onOpened, createPreviewSession and
 * finally onConfigured, which starts the repeating preview request. A one-permit semaphore spans
 * each open and close sequence so a reopen waits until the old device and its background thread
 * are gone. Every control method edits the shared requestBuilder and reissues it as the repeating
 * request, so settings made earlier stay in force.
 */
package com.jaldetor.silentCamera.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

public class CameraController {
    /**
     * Shared single instance; openCamera checks and closes through this field rather than through
     * this.
     */
    public static CameraController instance = new CameraController();
    /**
     * Held from openCamera until the session is configured or setup fails, and from closeCamera
     * until onClosed.
     */
    private Semaphore cameraLock = new Semaphore(1);
    private String cameraId;
    private CameraManager cameraManager;
    private CameraCharacteristics characteristics;
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder requestBuilder;
    public Size previewSize;
    private SurfaceTexture surfaceTexture;
    /**
     * Kept so switchCamera can reopen with the same surface size.
     */
    private int previewWidth, previewHeight;
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private boolean focusing;
    /**
     * Starts at 1 and only takes its real value, the maximum digital zoom times ten, in
     * readMaxZoom during openCamera.
     */
    public float zoomLevel = 1f;
    /**
     * Despite the name, a step count from 0 up to zoomLevel, not a value out of 100.
     */
    public int zoomPercent = 1;
    public boolean usingFrontCamera;
    private CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // Runs on the background handler; building the session needs the device, so it must be
            // stored first.
            cameraDevice = camera;
            createPreviewSession();
        }

        @Override
        public void onClosed(CameraDevice camera) {
            // Clearing this makes isCameraOpen false and turns a later closeCamera into a no-op.
            cameraDevice = null;
            stopBackgroundThread();
            // Returns the permit that closeCamera acquired and kept, after the thread is let go,
            // so that a waiting reopen does not have its new thread stopped here.
            cameraLock.release();
            super.onClosed(camera);
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Release before closeCamera, which acquires the permit, unless the open sequence
            // already gave it back. Setting cameraDevice lets closeCamera pass its null check.
            if (cameraLock.availablePermits() == 0) cameraLock.release();
            cameraDevice = camera;
            closeCamera();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            // Same recovery as a disconnect: free the permit if still held, then close through the
            // usual path so onClosed runs.
            if (cameraLock.availablePermits() == 0) cameraLock.release();
            cameraDevice = camera;
            closeCamera();
        }
    };
    private CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            captureSession = session;
            try {
                // Continuous-picture autofocus is the resting mode that tap-to-focus later returns
                // to.
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                // Ends the open sequence begun in openCamera, letting a waiting close or reopen go
                // ahead.
                cameraLock.release();
            } catch (Exception e) {
                e.printStackTrace();
                cameraLock.release();
            }
        }
        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            // Releases without a session, so captureSession stays null and the control methods
            // return early.
            cameraLock.release();
        }
    };


    private void startBackgroundThread() {
        backgroundThread = new HandlerThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }
    private void stopBackgroundThread() {
        if (backgroundThread == null) return;
        try {
            // quitSafely lets messages already queued run before the looper stops.
            backgroundThread.quitSafely();
            // onClosed runs on this thread, which cannot wait for its own end.
            if (Thread.currentThread() != backgroundThread) backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (final InterruptedException e) {
            Log.e("mr", "stopBackgroundThread");
        }
    }
    private void readMaxZoom() {
        // Scaled by ten so zoom moves in tenths: a 4x maximum gives zoomLevel 40.
        zoomLevel = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) * 10;
    }
    /**
     * The crop shrinks by the same offset on every side, so it stays centred, down to the array
     * divided by the maximum digital zoom when zoomPercent reaches zoomLevel. Example: active
     * 4000x3000, zoomLevel 40 (4x), zoomPercent 20 gives cropW 1000, maxOffsetX 1500, offsetX 750
     * and a crop of 748..3252.
     */
    private void applyZoomCrop() {
        if (characteristics == null || captureSession == null) return;
        Rect activeRect = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        int cropW = (int) (activeRect.width() * 10 / zoomLevel);
        int cropH = (int) (activeRect.height() * 10 / zoomLevel);
        int maxOffsetX = (activeRect.width() - cropW) / 2;
        int maxOffsetY = (activeRect.height() - cropH) / 2;
        int offsetX = (int) (maxOffsetX * zoomPercent / zoomLevel);
        int offsetY = (int) (maxOffsetY * zoomPercent / zoomLevel);
        // Clears the two low bits, rounding offsets down to a multiple of 4, e.g. 750 becomes 748.
        offsetX &= ~3; offsetY &= ~3;
        try {
            Rect cropRegion = new Rect(offsetX, offsetY, activeRect.width() - offsetX, activeRect.height() - offsetY);
            requestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);
            captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
        } catch (Exception ignored) {}
    }
    /**
     * Returns the first camera whose lens faces the requested way; the loop variable shadows the
     * field.
     */
    private String findCameraId(int facing) {
        try {
            for (String cameraId : cameraManager.getCameraIdList())
                if (cameraManager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING) == facing)
                    return cameraId;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        // Reached when no camera matches or the list cannot be read, giving a fixed id per
        // direction.
        return facing == CameraCharacteristics.LENS_FACING_BACK ? "0" : "1";
    }
    private void createPreviewSession() {
        try {
            // The buffer size must match the chosen preview size before the Surface is wrapped, or
            // the stream is scaled.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface surface = new Surface(surfaceTexture);
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(surface);
            cameraDevice.createCaptureSession(Arrays.asList(surface), sessionStateCallback, backgroundHandler);
        } catch (CameraAccessException | IllegalStateException e) {
            Log.e("mr","createCameraPreviewSession");
            // The permit is returned here because no session callback will run to release it.
            cameraLock.release();
        }
    }
    /**
     * A maximum of zero or an absent key means the device ignores AF regions.
     */
    private boolean hasAfRegions() {
        Integer afRegionsSupport = characteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        return afRegionsSupport != null && afRegionsSupport >= 1;
    }
    /**
     * Maps 0..100 to 0..zoomLevel; with zoomLevel 40, percent 50 gives 20 and percent 100 gives
     * 40.
     */
    public void setZoomPercent(int percent) {
        zoomPercent = (int) (percent * zoomLevel / 100);
        applyZoomCrop();
    }
    private int computeDisplayRotation(Context context) {
        int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_0) rotation = 0;
        else if (rotation == Surface.ROTATION_90) rotation = 90;
        else if (rotation == Surface.ROTATION_180) rotation = 180;
        else if (rotation == Surface.ROTATION_270) rotation = 270;
        // Adding 360 keeps the result non-negative; sensor 90 with display 270 gives 180, with
        // display 0 gives 90.
        return (getSensorOrientation() - rotation + 360) % 360;
    }


    @SuppressLint("MissingPermission")
    public void openCamera(Context context, int width, int height, SurfaceTexture surfaceTexture) {
        // closeCamera keeps the permit, so the acquire below blocks until onClosed has released
        // it.
        if (CameraController.instance.isCameraOpen()) CameraController.instance.closeCamera();
        previewWidth = width;
        previewHeight = height;
        this.surfaceTexture = surfaceTexture;
        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Returns before acquiring, so no permit is held when there is no camera.
            if (cameraManager.getCameraIdList().length == 0) return;
            
            cameraLock.acquire();
            // Only the first open picks the back camera; later opens reuse the id, which
            // switchCamera may have changed.
            if (cameraId == null) cameraId = findCameraId(CameraCharacteristics.LENS_FACING_BACK);
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
            choosePreviewSize(context, width, height);
            readMaxZoom();
            startBackgroundThread();
            // The callbacks run on the new background thread; the permit stays held until the
            // session callbacks release it.
            cameraManager.openCamera(cameraId, deviceStateCallback, backgroundHandler);
        } catch (Exception e) {
            // Any failure between acquire and openCamera gives the permit back so a later open is
            // not stuck.
            cameraLock.release();
            e.printStackTrace();
        }
    }
    public boolean isCameraOpen()  { return cameraDevice != null; }
    /**
     * Unboxes the characteristic, so openCamera must have set characteristics first.
     */
    public int getSensorOrientation() {
        return characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }
    /**
     * Cancels autofocus, starts a one-shot scan over a 100x100 square of the active array at the
     * touch point, and restores continuous autofocus three seconds later.
     */
    public void focusOnTouch(View view, MotionEvent event) {
        Rect activeArraySize = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

        // The touch is turned into a fraction of the view, then scaled to sensor pixels, so a tap
        // at the view centre on a 4000x3000 array lands at 2000,1500.
        float touchPreviewX = event.getX() / view.getWidth();
        float touchPreviewY = event.getY() / view.getHeight();
        float cameraX = activeArraySize.width() * touchPreviewX;
        float cameraY = activeArraySize.height() * touchPreviewY;
        int width = 100;
        int height = 100;
        // Centres the square on the touch; at 2000,1500 the square starts at 1950,1450, and the
        // clamp keeps taps near the top or left edge at 0.
        int sensorX = (int) cameraX - (width / 2);
        int sensorY = (int) cameraY - (height / 2);
        sensorX = Math.max(sensorX, 0);
        sensorY = Math.max(sensorY, 0);
        // A weight of 999 is near the 1000 top of the metering weight range.
        MeteringRectangle focusArea = new MeteringRectangle(sensorX, sensorY, width, height, 999);

        try {
            // Stops the continuous preview so the cancel and trigger captures below are not mixed
            // with repeating frames.
            captureSession.stopRepeating();
            CameraCaptureSession.CaptureCallback listener = new CameraCaptureSession.CaptureCallback() {
                @Override
                public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
                    super.onCaptureCompleted(session, request, result);
                    focusing = false;

                    // On completion of a request tagged FOCUS_TAG the trigger is cleared and
                    // preview resumes, so START is not resent with every repeating frame.
                    if (request.getTag() == "FOCUS_TAG") {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                        try {
                            captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
                        } catch (CameraAccessException e) { }
                    }
                }

                @Override
                public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
                    super.onCaptureFailed(session, request, failure);
                    focusing = false;
                }
            };

            // The first capture cancels any running scan with autofocus off, so the following
            // START begins from idle.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraCharacteristics.CONTROL_AF_TRIGGER_CANCEL);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CameraCharacteristics.CONTROL_AF_MODE_OFF);
            captureSession.capture(requestBuilder.build(), listener, backgroundHandler);

            if (hasAfRegions()) { // focus on the touched area
                requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, new MeteringRectangle[]{ focusArea });
            }
            // AF_MODE_AUTO runs a single scan when triggered, unlike the continuous mode set at
            // configure time.
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraCharacteristics.CONTROL_AF_TRIGGER_START);
            requestBuilder.setTag("FOCUS_TAG");

            // The same listener handles both captures; each completion or failure clears focusing.
            captureSession.capture(requestBuilder.build(), listener, backgroundHandler);

            Looper mainLooper = Looper.getMainLooper();
            Handler mainHandler = new Handler(mainLooper);
            // Runs on the main thread after three seconds; the null checks skip it if the camera
            // has been closed since.
            mainHandler.postDelayed(() -> {
                try {
                    if (requestBuilder != null && captureSession != null) {
                        requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        captureSession.setRepeatingRequest(requestBuilder.build(), null, backgroundHandler);
                    }
                } catch (CameraAccessException e) {
                    e.printStackTrace();
                }
            }, 3000);

        } catch (Exception ignored) {}
    }
    /**
     * Toggles between back and front by comparing the current id with the back id, then reopens
     * with the stored surface and size.
     */
    public void switchCamera(Context context) {
        if (findCameraId(CameraCharacteristics.LENS_FACING_BACK).equals(cameraId)) {
            cameraId = findCameraId(CameraCharacteristics.LENS_FACING_FRONT);
            usingFrontCamera = true;
        } else {
            cameraId = findCameraId(CameraCharacteristics.LENS_FACING_BACK);
            usingFrontCamera = false;
        }
        openCamera(context, previewWidth, previewHeight, surfaceTexture);
    }
    /**
     * Torch mode keeps the flash lit through every repeating preview frame; with no session the
     * call does nothing.
     */
    public void setFlashEnabled(boolean enabled) {
        if (captureSession == null) return;
        try {
            requestBuilder.set(CaptureRequest.FLASH_MODE, enabled ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
        } catch (Exception e) { e.printStackTrace(); }
    }
    /**
     * Each call moves zoom one step, in when the fingers spread and out when they close, within
     * 0..zoomLevel; the return is meant to be passed back as pinchedDist on the next move.
     */
    public float handlePinchZoom(MotionEvent event, float pinchedDist) {
        float newPinchedDist = getPinchDistance(event);
        if (newPinchedDist < pinchedDist) {
            if (zoomPercent > 0) zoomPercent--;
        } else {
            if (zoomPercent < zoomLevel) zoomPercent++;
        }
        applyZoomCrop();
        return newPinchedDist;
    }
    public void setExposureCompensation(int progress) {
        if (captureSession == null) return;
        // Progress 4 gives no compensation, 0 gives -4 and 8 gives +4, in the device's
        // compensation steps.
        int evComp = progress - 4;
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, evComp);
            captureSession.setRepeatingRequest(requestBuilder.build(), null, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }
    /**
     * Straight-line distance between the first two pointers, so the event must carry at least two.
     */
    public float getPinchDistance(MotionEvent event) {
        float xDistance = event.getX(0) - event.getX(1);
        float yDistance = event.getY(0) - event.getY(1);
        return (float)Math.sqrt(xDistance * xDistance + yDistance * yDistance);
    }
    /**
     * Closes the session and then the device; the permit taken here is released in onClosed, not
     * in this method.
     */
    public void closeCamera() {
        if (cameraDevice == null) return;
        try {
            // Waits for any open still in progress to finish its session setup before closing.
            cameraLock.acquire();
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
        } catch (InterruptedException e) {
            cameraLock.release();
        }
    }
    /**
     * Picks the narrowest output size that is at least as wide as the surface and close to its
     * aspect ratio, falling back to the nearest width.
     */
    private void choosePreviewSize(Context context, int requiredWidth, int requiredHeight) {
        StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        List<Size> sizes = Arrays.asList(map.getOutputSizes(SurfaceTexture.class));

        int displayRotation = computeDisplayRotation(context);
        // At 90 or 270 degrees the sensor is turned against the display, so width and height are
        // swapped before comparing with sensor sizes.
        boolean dimensionsAsGiven = displayRotation == 0 || displayRotation == 180;
        int surfaceWidth = dimensionsAsGiven ? requiredWidth : requiredHeight;
        int surfaceHeight = dimensionsAsGiven ? requiredHeight : requiredWidth;

        // demanded aspect ratio of the preview based on the screen size
        float demandedRatio = (float)surfaceWidth / surfaceHeight;
        // Ratios within 0.4 pass: for a 16:9 demand of 1.78, a 4:3 size at 1.33 passes and a 1:1
        // size at 1.0 does not.
        final float tolerance = 0.4f;
        float minDiff = Float.MAX_VALUE;

        Size optimal = null;
        // Sorting by width with a strict less-than below means ties keep the narrower, earlier
        // size.
        sizes.sort((l, r) -> l.getWidth() - r.getWidth());
        for (Size size : sizes) {
            float sizeRatio = (float)size.getWidth() / size.getHeight();
            float aspectRatioError = Math.abs(sizeRatio - demandedRatio);
            int oppositeResolutionError = size.getWidth() - surfaceWidth;
            // Example: surface 1920x1080 with sizes 1280x720, 1920x1080 and 3840x2160 gives
            // 1920x1080, error 0; 1280x720 is dropped for being narrower.
            if (aspectRatioError > tolerance) continue; // aspect ratio is too far from desired
            if (oppositeResolutionError < 0) continue; // resolution is too low for preview

            float resolutionError = Math.abs(oppositeResolutionError);
            if (resolutionError < minDiff) {
                minDiff = resolutionError;
                optimal = size;
            }
        }
        // Reached when no size passes both checks, then only width distance counts and aspect
        // ratio is ignored.
        if (optimal == null) { // fall back to the size whose width is closest
            minDiff = Float.MAX_VALUE;
            for (Size size : sizes) {
                float resolutionError = Math.abs(size.getWidth() - surfaceWidth);
                if (resolutionError < minDiff) {
                    minDiff = resolutionError;
                    optimal = size;
                }
            }
        }
        // Stays null only when the map lists no SurfaceTexture sizes.
        previewSize = optimal;
    }
}
