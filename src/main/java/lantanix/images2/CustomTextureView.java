/*
 * Turns two-finger pinch gestures on a Camera2 preview into digital zoom. configure supplies the
 * characteristics, capture session, request builder and handler, reads the maximum digital zoom,
 * applies either zoom 1 or the kept zoom, and records the view diagonal. onTouchEvent derives a
 * target zoom from how far the finger spacing has changed since the pinch began. applyZoom turns
 * that target into a centered sensor crop, restarts the repeating request and reports the change
 * to the optional ZoomListener.
 */
package lantanix.images2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;

public class CustomTextureView extends TextureView {

	public interface ZoomListener {
		void onZoomChanged( CustomTextureView customCameraView, float zoomFactor, Rect cropRegion );
	}

	private ZoomListener zoomListener;
	protected float         zoomLevel = 1f;
	protected CameraCharacteristics cameraCharacteristics;
	protected CameraCaptureSession  captureSession;
	protected CaptureRequest.Builder captureRequestBuilder;
	protected Rect                   cropRegion;
	protected Handler                handler;
	protected float                  maxZoom;
	private   float                  viewDiagonal;
	private   boolean                initialized      = false;
	/**
	 * -1 marks that no pinch baseline has been recorded yet.
	 */
	private   float                  lastPinchDistance = -1f;
	protected float                  pinchStartZoom;

	public CustomTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Crops the active array to a centered rectangle of size 1/zoom; for a 4000x3000 array at zoom
	 * 2, temp is 0.5, xRect 2000 and yRect 1500, so the crop is (1000, 750, 3000, 2250).
	 */
	private void applyZoom( float zoomLevel ) throws CameraAccessException {
		Rect sensorSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
		this.zoomLevel = zoomLevel;
		float temp = 1f / this.zoomLevel;
		int xRect      = sensorSize.width() - Math.round(sensorSize.width() * temp);
		int yRect      = sensorSize.height() - Math.round(sensorSize.height() * temp);

		cropRegion = new Rect(xRect / 2, yRect / 2, sensorSize.width() - xRect / 2, sensorSize.height() - yRect / 2);
		captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, cropRegion);

		captureSession.setRepeatingRequest(captureRequestBuilder.build(), new CameraCaptureSession.CaptureCallback() {
			@Override
			public void onCaptureCompleted( CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result ) {
				super.onCaptureCompleted(session, request, result);
				Log.i("zae", "onCaptureCompleted: ");
			}
		}, handler);

		if (zoomListener != null) {
			zoomListener.onZoomChanged(this, this.zoomLevel, cropRegion);
		}
	}

	private float spanBetweenPointers( MotionEvent event ) {
		return distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
	}

	private float distance( float x0, float y0, float x1, float y1 ) {
		final float sumSq = (x0 - x1) * (x0 - x1) + (y0 - y1) * (y0 - y1);
		return (float) Math.sqrt(sumSq);
	}

	/**
	 * Maps finger travel linearly onto zoom, so spreading across the whole view diagonal adds
	 * maxZoom; with a diagonal of 1000 px and maxZoom 4, a 250 px change adds 1.
	 */
	private float zoomForDistance( float dist ) {
		return this.maxZoom * dist / viewDiagonal;
	}

	public void configure( CameraCharacteristics cameraCharacteristics, CameraCaptureSession captureSession, CaptureRequest.Builder captureRequestBuilder, Handler handler, boolean reset_zoom ) {
		this.cameraCharacteristics = cameraCharacteristics;
		this.captureSession = captureSession;
		this.captureRequestBuilder = captureRequestBuilder;
		this.handler = handler;

		this.maxZoom = cameraCharacteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
		try {
			if (reset_zoom) {
				applyZoom(1f);
			}
			else {
				applyZoom(zoomLevel);
			}
		} catch (CameraAccessException e) {
			e.printStackTrace();
		}
		// Uses the view's size at the time configure runs, and zoomForDistance divides by this
		// value.
		viewDiagonal = distance(0, 0, getWidth(), getHeight());

		// when the capture session is fully configured
		initialized = true;
	}

	public float getMaximumZoomLevel(){
		return (maxZoom);
	}

	public float getZoomLevel(){
		return (zoomLevel);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent( MotionEvent event ) {
		// Exceptions, including CameraAccessException from applyZoom, are printed, and the event
		// is still reported as consumed.
		try {
			// Lifting to a single finger clears the baseline, so the next pinch starts fresh from
			// the current zoom.
			if (event.getPointerCount() == 1) {
				lastPinchDistance = -1f;
				pinchStartZoom = -1f;
			}
			else if (event.getPointerCount() == 2) {

				float newPinchDistance = spanBetweenPointers(event);
				// The baseline is not moved during a pinch, so delta is always measured from the
				// gesture's start and applied to pinchStartZoom; widening adds zoom up to maxZoom,
				// narrowing removes it down to 1.
				if (lastPinchDistance != -1f) {
					float delta = Math.abs(newPinchDistance - lastPinchDistance);
					float newZoom;
					if (newPinchDistance > lastPinchDistance) {
						newZoom = pinchStartZoom + zoomForDistance(delta);
						if (newZoom > maxZoom) {
							newZoom = maxZoom;
						}
					}
					else {
						newZoom = pinchStartZoom - zoomForDistance(delta);
						if (newZoom < 1f) {
							newZoom = 1f;
						}
					}
					// Rounds to one decimal (1.96 becomes 2.0), and the request is only
					// resubmitted when this rounded value differs from the current zoom.
					newZoom = (float) Math.round(newZoom * 10f) / 10f;
					if (newZoom != zoomLevel) {
						applyZoom(newZoom);
					}
				}
				else {
					// The first two-finger event only records the starting spacing and zoom.
					lastPinchDistance = newPinchDistance;
					pinchStartZoom = zoomLevel;
				}
			}
			return true;
		} catch ( Exception e ) {
			e.printStackTrace();

		}
		return true;
	}

	public void setZoomListener( ZoomListener zoomListener ) {
		this.zoomListener = zoomListener;
	}
}
