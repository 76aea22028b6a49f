package stubs.devices;

/**
 * Test side of the V4L2 USB camera stand-in (stubs/native/evvolia-cam.c): what the stand-in's
 * cameras hold, read back through the same library that lantanix.CameraKing_V4L2 drives.
 */
public final class UsbCameras {

    static {
        System.loadLibrary("evvolia-cam");
    }

    private UsbCameras() {
    }

    /** Seconds of video the dashcam of this camera keeps; 0 while it does not record. */
    public static native int keptSeconds(int cameraId);
}
