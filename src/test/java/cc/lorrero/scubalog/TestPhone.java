package cc.lorrero.scubalog;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The phone's part for tests: storage mounted, permissions granted, background tasks run in line. */
public final class TestPhone {
	private TestPhone() {
	}

	public static void prepare() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Starts the app from its main screen, as the launcher does, and lets its start-up tasks finish. */
	public static SCUBALog startApp() {
		prepare();
		SCUBALog main = Robolectric.buildActivity(SCUBALog.class).setup().get();
		ShadowLooper.idleMainLooper();
		return main;
	}
}
