/*
 * Hosts the app's SurfaceView and forwards lifecycle, surface, touch, activity-result and
 * permission callbacks to ActivityDelegate. If the native library failed to load, onCreate hands
 * off to Core.handleNativeLoadFailure and returns before the view is set up. The later lifecycle
 * methods then return early. The delegate is started only on the first surfaceChanged, through a
 * Runnable posted on _handler. That start builds launch options from the intent, applies
 * environment variables and then sets the static splashShown. Until splashShown is set, the
 * lifecycle methods do not forward to the delegate, because startDelegate calls onStart and
 * onResume itself.
 */
package com.mz.jix;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.system.ErrnoException;
import android.system.Os;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.CrashReporter;
import com.mz.jix.report.Device;
import com.mz.jix.report.JavaReporter;

import java.util.HashMap;
import java.util.Iterator;

import org.fmod.FMOD;
import org.json.JSONException;
import org.json.JSONObject;

// Main activity interfaces with the delegates through here, it's the actual code
// called by the system.
public class MainActivity extends AppCompatActivity implements SurfaceHolder.Callback
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Core receives this activity and the display-sleep setting before anything else,
		// including the native load check.
		Core.setActivity(this);
		Core.setDisplaySleepEnabled(false);

		Core.logr("lifecycle: main act: on create");

		getReferrerData();

		// On native load failure nothing below runs. _surfaceView stays null, no surface callbacks
		// are added, and FMOD is never initialized.
		if (!LibLoader.loaded()) {
			try {
				Core.handleNativeLoadFailure(this, LibLoader.nativeLoadFailure().throwable);
			} catch (Exception ex) {
				// Report failures while handling the native load failure.
				Core.logd("jreporter: report native load failure");
				JavaReporter reporter = JavaReporter.instance();
				reporter.setCrashedInfo(ex);
				reporter.send(true);
			}
			return;
		}
		// The view and its surface callbacks are set up before FMOD and the delegate are
		// initialized.
		setupView();
		FMOD.init(this);
		CrashReporter.instance().checkpoint("Lifecycle", "main act: onCreate");
		ActivityDelegate.onCreate(this);

		// Report an unexpected landscape orientation and switch back to portrait.
		int orientation = getResources().getConfiguration().orientation ;
		if (orientation == kOppositeOrientation) {
			try {
				// The exception exists only to be handed to the reporter. Its message is "Opposite
				// Orientation: 2 (...)" with the requested orientation in the parentheses.
				throw new IllegalStateException(String.format(
						"Opposite Orientation: %d (%d)", orientation, getRequestedOrientation()));
			}catch (Exception ex) {
				JavaReporter reporter = JavaReporter.instance();
				reporter.setCrashedInfo(ex);
				reporter.send(false);
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
			}
		}
		Point point = new Point();
		// getRealSize reports the full display without subtracting system decorations. This
		// differs from the surface size that startDelegate records.
		getWindowManager().getDefaultDisplay().getRealSize(point);
		Device.setRealDeviceSize(point.x, point.y);

		checkGooglePlay();
	}

	@Override
	protected void onDestroy() {
		Core.logr("lifecycle: main activity: on destroy");
		super.onDestroy();

		if (!LibLoader.loaded()) {
			return;
		}

		CrashReporter.instance().setCrashData("Lifecycle", "main act: onDestroy");

		// Drops any pending posted Runnables, such as a delegate start or a hide-system-UI
		// request, so none of them runs after destroy.
		if (_handler != null) {
			_handler.removeCallbacksAndMessages(null);
			_handler = null;
		}

		IAPController.shutdown();
		FMOD.close();
	}

	@Override
	public void onBackPressed() {
		ActivityDelegate.onBackPressed();
	}

	@Override
	protected void onStart() {
		// Activity Life Cycle
		// Start comes before surfaceCreated
		Core.logr("lifecycle: main act on start");
		super.onStart();

		if (!LibLoader.loaded()) {
			Core.logd("lifecycle: nat load failure mode: started with no native calls");
			return;
		}

		CrashReporter.instance().setCrashData("Lifecycle", "main act: onStart");
		// The start mark is set here and again in onResume, while onPause sets the end mark.
		CrashReporter.instance().markAppStart();

		// Before the delegate has started, startDelegate makes its own onStart and onResume calls,
		// so nothing is forwarded here.
		if (splashShown) {
			ActivityDelegate.onStart(this);
		}
	}

	@Override
	protected void onNewIntent( Intent newIntent ) {
		super.onNewIntent(newIntent);
		// The activity's intent is not replaced here, so startDelegate still reads the launching
		// intent; later intents reach the delegate only through this call.
		ActivityDelegate.checkIntentForExtraData(newIntent);
	}

	@Override
	protected void onPause() {
		Core.logr("lifecycle: main act on pause");

		super.onPause();

		if (!LibLoader.loaded()) {
			return;
		}

		CrashReporter.instance().setCrashData("Lifecycle", "main act: onPause");
		CrashReporter.instance().markAppEnd();

		if (splashShown) {
			ActivityDelegate.onPause(this);
		}
	}

	@Override
	protected void onResume() {
		Core.logr("lifecycle: main act on resume");
		super.onResume();

		if (!LibLoader.loaded()) {
			Core.logw("splash: not starting main activity due to native load failure");
			return;
		}

		CrashReporter.instance().setCrashData("Lifecycle", "main act: onResume");
		CrashReporter.instance().markAppStart();

		if (splashShown) {
			ActivityDelegate.onResume(this);
		}
	}

	@Override
	protected void onStop() {
		Core.logr("lifecycle: main act on stop");
		super.onStop();

		if (!LibLoader.loaded()) {
			return;
		}

		CrashReporter.instance().setCrashData("Lifecycle", "main act: onStop");

		if (splashShown) {
			ActivityDelegate.onStop(this);
		}
	}

	@Override
	protected void onRestart() {
		Core.logr("lifecycle: main act on restart");
		super.onRestart();

		if (!LibLoader.loaded()) {
			return;
		}

		CrashReporter.instance().setCrashData("Lifecycle", "main act: onRestart");

		if (splashShown) {
			ActivityDelegate.onRestart(this);
		}
	}

	// SurfaceHolder.Callback interface
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Core.logr("lifecycle: surfaceChanged");
		// The surface is read from _surfaceView's holder; this is the holder the callback was
		// registered on in setupView.
		Surface surface = _surfaceView.getHolder().getSurface();
		if (splashShown) {
			ActivityDelegate.surfaceOnChanged(this, surface, format, width, height);
		}else{
			// The first surface change starts the delegate, which then
			// forwards the surface change itself.
			startDelegate(surface, format, width, height);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Core.logr("lifecycle: surfaceCreated");
		Surface surface = _surfaceView.getHolder().getSurface();
		// Unlike the lifecycle methods, surface creation and destruction are forwarded even before
		// splashShown is set.
		ActivityDelegate.surfaceOnCreated(this, surface);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Core.logr("lifecycle: surfaceDestroyed");
		ActivityDelegate.surfaceOnDestroyed(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return InputDispatcher.instance().processTouchEvent(event);
	}

	/**
	 * The start runs on a later turn of the main looper, not inside the surface callback.
	 * splashShown is static, so it stays true across activity re-creation in the same process. A
	 * new activity's first surfaceChanged then forwards to the delegate instead of starting it
	 * again.
	 */
	protected void startDelegate(final Surface surface, final int format, final int width, final int height)
	{
		final MainActivity act = this;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				// A surface change posted before this start ran only forwards itself.
				if (splashShown) {
					ActivityDelegate.surfaceOnChanged(act, surface, format, width, height);
					return;
				}
				Core.logd("lifecycle: main act: starting delegate");
				// Launch URL
				HashMap<String, String> options = new HashMap<String, String>();
				// The launch URI, if any, goes into the options under "launchUrl".
				Uri launchUrl = getIntent().getData();
				if (launchUrl != null) {
					String urlString = launchUrl.toString();
					Core.logr("onStart: Got launch url: " + urlString);
					options.put(kLaunchOptionsURLKey, urlString);
				} else {
					Core.logr("onStart: Unable to get intent data to get launchUrl");
				}

				// Command line args & environment variables
				Bundle extraData = act.getIntent().getExtras();
				if (extraData != null) {
					// If the extras lack the arguments entry, the args option is "[]".
					String commandLineArgumentString = extraData.getString(kExtrasArgumentsKey, "[]");
					Core.logr(String.format("Activity received command line arguments: %s", commandLineArgumentString));
					options.put(kLaunchOptionsArgsKey, commandLineArgumentString);

					// Any environment variables to process?
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						new EnvironmentVariableProcessor().processEnvironmentVariables(extraData);
					}
				}
				// The order matters: the surface size is recorded before appStart, and the
				// delegate gets onStart and onResume before the first surface change. The flag is
				// set last, so the lifecycle methods begin forwarding only after this sequence.
				Device.setSurfaceSize(width, height);
				ActivityDelegate.appStart(Core.getApp(), options);
				ActivityDelegate.onStart(act);
				ActivityDelegate.onResume(act);
				ActivityDelegate.surfaceOnChanged(act, surface, format, width, height);
				splashShown = true;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Core.logd("lifecycle: MainActivity.onActivityResult("
				+ requestCode + "," + resultCode + "," + data);
		super.onActivityResult(requestCode, resultCode, data);
		ActivityDelegate.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(
			int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The system UI is hidden again after the permission dialog; the hide is posted, so it
		// runs after the delegate has been notified.
		HideSystemUI();
		ActivityDelegate.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onWindowFocusChanged( boolean hasFocus )
	{
		super.onWindowFocusChanged( hasFocus );

		if ( hasFocus )
		{
			HideSystemUI();
		}
	}

	/**
	 * A resolvable error shows a notification. A missing Play Services install only does so when
	 * Core says the app expects Play Services. Example: SERVICE_MISSING with no expectation shows
	 * nothing, while SERVICE_VERSION_UPDATE_REQUIRED is shown either way. A failure to show is
	 * reported, not thrown.
	 */
	protected void checkGooglePlay()
	{
		int availability = Core.getGooglePlayServicesAvailability();
		if (availability != ConnectionResult.SUCCESS) {
			GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
			if (apiAvailability.isUserResolvableError(availability)) {
				// A missing Play Services install is only reported when the app expects it.
				if (Core.expectsGooglePlayServices() ||
						availability != ConnectionResult.SERVICE_MISSING) {
					try {
						apiAvailability.showErrorNotification(this, availability);
					}catch (Exception ex){
						JavaReporter reporter = JavaReporter.instance();
						reporter.setCrashedInfo(ex);
						reporter.send(false);
					}
				}
			}
		}
	}

	/**
	 * Returns early if the view was already set up, so callbacks and listeners are added once.
	 * Cutouts are prepared before the layout is inflated.
	 */
	protected void setupView() {
		if (_surfaceView != null) {
			return;
		}

		ActivityDelegate.prepareCutouts(this);
		setContentView(R.layout.splashdialog);
		_surfaceView = findViewById(R.id.surface);
		listenAndCacheCutouts(_surfaceView);

		_surfaceView.getHolder().addCallback(this);

		// Hide the system UI again after every layout pass
		_surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				HideSystemUI();
			}
		});

		HideSystemUI();
	}

	/**
	 * Posted rather than run directly, so the hide happens after the current callback or layout
	 * pass finishes.
	 */
	private void HideSystemUI() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				ActivityDelegate.hideSystemUI(_surfaceView);
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.P)
	private static void listenAndCacheCutouts(View view)
	{
		// Display cutouts exist only on API 28 and above; on older versions no listener is set.
		// The insets are returned unchanged, so normal inset handling continues.
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
		{
			view.setOnApplyWindowInsetsListener(new android.view.View.OnApplyWindowInsetsListener()
			{
				@Override
				public WindowInsets onApplyWindowInsets(View view, WindowInsets insets)
				{
					Device.setDisplayCutout(insets.getDisplayCutout());
					return insets;
				}
			});
		}
	}

	protected void getReferrerData()
	{
		// Hook for subclasses; does nothing by default.
	}

	/**
	 * Bound to the looper of the thread that constructs the activity. onDestroy sets it to null.
	 */
	private Handler _handler = new Handler();
	private SurfaceView _surfaceView;

	/**
	 * Static, so it belongs to the process, not to one activity instance.
	 */
	private static Boolean splashShown = false;

	private static final String kLaunchOptionsURLKey = "launchUrl";
	private static final String kLaunchOptionsArgsKey = "args";
	private static final String kExtrasArgumentsKey = "arguments";
	private static final String kExtrasEnvironmentKey = "environment";
	/**
	 * Landscape counts as unexpected; onCreate reports it and switches to user portrait.
	 */
	private static final int kOppositeOrientation = Configuration.ORIENTATION_LANDSCAPE;

	/**
	 * Reads the "environment" extra as a JSON object, defaulting to "{}", and sets each key as a
	 * process environment variable, overwriting existing values. A value that cannot be set is
	 * logged and the loop moves on. A JSONException, whether from bad input or from one value, is
	 * caught outside the loop: it ends the loop and keeps any variables already set.
	 */
	public class EnvironmentVariableProcessor
	{
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private void processEnvironmentVariables(Bundle extraData)
		{
			String environmentVariableString = extraData.getString(kExtrasEnvironmentKey, "{}");
			Core.logr(String.format("Activity received environment variables: %s", environmentVariableString));
			JSONObject envJson;
			try {
				envJson = new JSONObject(environmentVariableString);
				Iterator<String> envIter = envJson.keys();
				while(envIter.hasNext()) {
					String key = envIter.next();
					try{
						String value = envJson.getString(key);
						Os.setenv(key, value, true);
					}catch(ClassCastException ex){
						Core.loge(String.format("Failed casting environment variable to string: '%s'",
								ex.getMessage()));
					}catch(ErrnoException ex){
						Core.loge(String.format("Failed to set environment variable '%s': %s",
								key, ex.getMessage()));
					}
				}
			} catch (JSONException ex) {
				Core.loge(String.format("Failed to decode environment variables: %s",
						ex.getMessage()));
			}
		}
	}
}
