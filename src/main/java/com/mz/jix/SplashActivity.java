/*
 * Shows a splash image read from the app assets, then starts MainActivity after a one-second delay
 * and finishes itself. Each lifecycle callback logs its name and, once the native library is
 * loaded, writes a CrashReporter entry; start and resume mark app start, pause marks app end. If
 * the native library failed to load, onCreate hands the failure to Core and returns before any
 * layout is set. Later callbacks then return early, so MainActivity is never started. The delayed
 * forward lives in _handler: each resume replaces it and back press cancels it.
 */
package com.mz.jix;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import com.mz.jix.libload.LibLoader;
import com.mz.jix.report.CrashReporter;
import com.mz.jix.report.JavaReporter;

import java.io.IOException;
import java.io.InputStream;

public class SplashActivity extends AppCompatActivity
{
	private static final String kSplashImageName = "splash@2x.png";
	/**
	 * Delay in milliseconds before forwarding, so 1000 gives one second of splash.
	 */
	private static final int kSplashWaitTime = 1000;
	private static final String TAG = "jix";
	
	/**
	 * Holds the pending forward to MainActivity; null before the first resume and after back
	 * press.
	 */
	private Handler _handler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Core.logr("lifecycle: splash create");

		super.onCreate(savedInstanceState);
		
		// Error: Native library didn't load
		if(!LibLoader.loaded()) {
			// If failure handling itself throws, the exception is reported through JavaReporter
			// instead of escaping onCreate.
			try {
                Core.handleNativeLoadFailure(this, LibLoader.nativeLoadFailure().throwable);
            } catch(Exception e) {
                JavaReporter r = JavaReporter.instance();
                r.setCrashedInfo(e);
                r.send(true);
            }
			// Returning here skips setContentView and the crash checkpoint; the other callbacks
			// test loaded() again for the same reason.
			return;
		}
		
	    setContentView(R.layout.splashdialog);
	    	    
	    // Init/app-start crash reporting
		CrashReporter.instance().checkpoint("Lifecycle", "spl act: onCreate");

	    
	    // Splash Image
		try {
		    InputStream istr = getAssets().open(kSplashImageName);
		    Bitmap bitmap = BitmapFactory.decodeStream(istr);
		    istr.close();
		    ImageView image = findViewById(R.id.splash);

		    // decodeStream gives null for data it cannot decode, and findViewById gives null when
		    // the layout has no splash view; either way the splash stays blank and startup goes
		    // on.
		    if(bitmap == null || image == null) {
				CrashReporter.instance().appendCrashData("lifecycle", "ERROR: splash load failed");
		    	Core.loge("SplashActivity - Failed to load ");
		    } else
		    	image.setImageBitmap(bitmap);
		}
		catch(IOException ex) {
            // A missing or unreadable asset is recorded with its stack trace, and the splash
            // continues without an image.
            CrashReporter.instance().checkpoint("Caught Java Exception",
                    Log.getStackTraceString(ex));
			Core.loge(ex.getMessage());
		}

		// Always portrait mode
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onStart() {
        Core.logr("lifecycle: splash start");

		super.onStart();
		
		if(!LibLoader.loaded())
			return;
			
		CrashReporter.instance().appendCrashData("Lifecycle", "spl act: onStart");
		// Called in both onStart and onResume, so a plain resume still marks a start after an
		// earlier pause.
		CrashReporter.instance().markAppStart();
	}

	@Override
	protected void onResume() {
        Core.logr("lifecycle: splash resume");

		super.onResume();
		
		if(!LibLoader.loaded()) {
			Core.logw("splash: not starting main activity due to native load failure");

			return;
		}
			
		CrashReporter.instance().appendCrashData("Lifecycle", "spl act: onResume");
		CrashReporter.instance().markAppStart();

		// Forward to main after a short delay, once: the wait of an earlier resume is dropped
		if (_handler != null)
			_handler.removeCallbacksAndMessages(null);
		// Created in onResume, so the Runnable runs on the main thread.
		_handler = new Handler();
		final Activity activity = this;
		_handler.postDelayed(new Runnable() { 
			@Override
			public void run() {
				Intent i = new Intent(activity, com.mz.jix.MainActivity.class);
				startActivity(i);
				// Must follow startActivity for these animations to apply to this transition.
				SplashActivity.this.overridePendingTransition(R.anim.act_in, R.anim.act_out);
				// Removes the splash from the back stack, so backing out of MainActivity does not
				// return here.
				finish();
		 	} 
		}, kSplashWaitTime);
	}
	
	@Override
	public void onBackPressed() {
        Core.logr("lifecycle: splash back press");

		super.onBackPressed();
        // Cancels a forward still waiting, so MainActivity does not open after the user has left.
        if (_handler != null) {
            _handler.removeCallbacksAndMessages(null);
            _handler = null;
        }
		finish();
	}

	@Override
	protected void onPause() {
        Core.logr("lifecycle: splash pause");

		super.onPause();
		
		if(!LibLoader.loaded())
			return;
			
		CrashReporter.instance().appendCrashData("Lifecycle", "spl act: onPause");
		// Pairs with the markAppStart in onStart and onResume.
		CrashReporter.instance().markAppEnd();
	}

	@Override
	protected void onStop() {
        Core.logr("lifecycle: splash stop");

		super.onStop();
		
		if(!LibLoader.loaded())
			return;

		CrashReporter.instance().appendCrashData("Lifecycle", "spl act: onStop");
	}
	
	@Override
	protected void onDestroy() {
        Core.logr("lifecycle: splash destroy");

		super.onDestroy();
		
		if(!LibLoader.loaded())
            return;

        CrashReporter.instance().appendCrashData("Lifecycle", "spl act: onDestroy");
	}
}
