/*
 * Application subclass that keeps a static reference to itself once onCreate runs.
 */
package fr.evvolia.king;

import android.app.Application;

public class KingApplication extends Application {
	private static KingApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}
}
