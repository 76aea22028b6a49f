/*
 * Collects hardware, system, screen and network-operator strings once at construction and exposes
 * them through the DeviceStatus getters. getPrefix returns the system and screen summary,
 * getSuffix the Android id, getErrorCode the operator, and getDescription the hardware string. The
 * remaining getters return constants. init builds the shared instance, and getInstance returns
 * null until it has run.
 */
package app.config;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import app.api.DeviceStatus;
import app.cache2.GlobalLogger;
import app.log.LogListener;
import app.text.CommonUtils;

/**
 * Informations du terminal.
 * <p>
 * Cet objet est initialise par {@link #init(Context)}.
 */
public class DeviceInfo implements DeviceStatus {

	/**
	 * Null until init runs. Each later init replaces it with a freshly built object.
	 */
	private static DeviceInfo mInstance;

	/**
	 * The empty-string defaults remain when the try block fails, so the getters return "" rather
	 * than null.
	 */
	private String systemInfo = "";
	private String deviceInfo = "";

	private String operatorName = "";
	private String deviceId;

	/**
	 * Construction.
	 * 
	 * @param context
	 *            Contexte d'execution.
	 */
	public DeviceInfo(Context context) {
		// Computed outside the try block, so an exception thrown here leaves the constructor
		// instead of being logged.
		deviceId = CommonUtils.getAndroidId(context);
		try {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay().getMetrics(displaymetrics);
			TelephonyManager manager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// If getSystemService returns null, the NullPointerException lands in the catch block.
			// Because this assignment runs first, deviceInfo and systemInfo then stay empty.
			operatorName = "operateur=" + manager.getNetworkOperatorName();
			deviceInfo = "manufacturer=" + Build.MANUFACTURER + ";model="
					+ Build.MODEL + ";device=" + Build.DEVICE + ";product="
					+ Build.PRODUCT;
			// Density uses the default locale, so 1.5 prints as "1.5" or "1,5". The dpi values are
			// rounded, for example 320.4 becomes 320.
			systemInfo = "release=" + Build.VERSION.RELEASE + ";numversion="
					+ Build.DISPLAY + ";sdk=" + Build.VERSION.SDK + ";brand="
					+ Build.BRAND + ";"
					+ "screen{" + "x=" + displaymetrics.widthPixels + "px" + ";y="
					+ displaymetrics.heightPixels + "px" + ";xdpi="
					+ Math.round(displaymetrics.xdpi) + ";ydpi="
					+ Math.round(displaymetrics.ydpi) + ";Density="
					+ String.format("%1$02.1f",displaymetrics.density) + ";Ddpi="
					+ displaymetrics.densityDpi + "}";

		} catch (Exception e) {
			// The failure is only logged, and the object is still built with whatever fields were
			// set before the exception.
			GlobalLogger
					.logError(
							LogListener.LogLevel.erreur,
							getClass().getName(),
							e,
							"Erreur a la recuperation des informations materiels");
		}

	}

	/**
	 * Obtient l'instance globale.
	 * 
	 * @return L'instance globale de {@linkplain DeviceInfo}.
	 */
	public static DeviceInfo getInstance() {
		return mInstance;
	}

	/**
	 * Initialise le singleton de l'objet global.
	 * 
	 * @param context
	 *            Contexte d'execution.
	 */
	public static void init(Context context) {
		// Each call recomputes every string from the given context.
		mInstance = new DeviceInfo(context);
	}

	@Override
	public String getCommand() {
		return "king";  //$NON-NLS-1$
	}

	@Override
	public int getTimeoutMs() {
		// A fixed value that does not depend on the device.
		return 27;
	}

	@Override
	public String getResponse() {
		return "1.7.5.0 du 18/05/2022";
	}

	@Override
	public String getPrefix() {
		return systemInfo;
	}

	@Override
	public String getSuffix() {
		return deviceId;
	}

	@Override
	public String getErrorCode() {
		return operatorName;
	}

	@Override
	public int getRetryCount() {
		return 3;
	}

	@Override
	public String getDescription() {
		return deviceInfo;
	}

}
