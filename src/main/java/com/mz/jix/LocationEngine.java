/*
 * Delivers device location to the rest of the app as EventManager notes. The single instance
 * registers observers for an enable note and a disable note. The enable note only calls
 * ActivityDelegate. collectAndSendLocationInfo registers _listener with the location service:
 * first by criteria, then through a best-provider fallback. It posts a failure note if neither
 * works, then pushes any last known fix through the same listener. The listener turns each
 * Location into a lat/long/alt/time map and posts it. The _listening flag is shared by
 * registration and removal, so at most one registration is live.
 */
package com.mz.jix;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.HashMap;

public class LocationEngine {

	/**
	 * Creates the instance on first call. The two observers are registered in the constructor, so
	 * they are registered once per instance.
	 */
	@NonNull
	public final static LocationEngine instance()
	{
		if (_instance == null){
			_instance = new LocationEngine();
		}
		return _instance;
	}

	/**
	 * Field initializers run before this body, so _locationService is already set when it is
	 * logged here.
	 */
	private LocationEngine()
	{
		Core.logd("Location service: " + _locationService);
		_listener = new IxLocationListener();

		EventManager.instance().registerObserver(kEnableGpsNote, new EnableLocationObserver());
		EventManager.instance().registerObserver(kDisableGpsNote, new DisableLocationObserver());
	}

	private static LocationEngine _instance;

	@NonNull
	private final LocationListener _listener;
	/**
	 * True only while _listener is registered with the location service. It stops double
	 * registration and makes removal a no-op otherwise.
	 */
	private boolean _listening;

	private final static String kEnableGpsNote = "EnableGps";
	private final static String kDisableGpsNote = "DisableGps";
	private final static String kGpsLocationChanged = "GpsLocationChanged";
	private final static String kGpsLocationFailed = "GpsLocationFailed";

	/**
	 * Minimum time between updates in milliseconds, so one minute. It is passed with a minimum
	 * distance of 0, so time alone throttles updates.
	 */
	private final static long kMinimumUpdateTime = 60000;

	private final LocationManager _locationService =
			(LocationManager)Core.getApp().getSystemService(Context.LOCATION_SERVICE);

	/**
	 * When this returns false, the criteria-based request and the "fused" last-known lookup are
	 * skipped, and only the best-provider path below runs.
	 */
	private boolean allowFusedProvider()
	{
		// The fused provider is not used on Genymotion emulators.
		return !Build.MANUFACTURER.contains("Genymotion");
	}

	/**
	 * Returns null instead of throwing when permission is missing or the provider is rejected. A
	 * null provider from getBestProvider reaches here, and any IllegalArgumentException it raises
	 * is logged and yields null.
	 */
	@Nullable
	private Location lastKnownLocation(@Nullable String provider)
	{
		try{
			return _locationService.getLastKnownLocation(provider);
		}catch(SecurityException sex){
			Core.logw("Not permitted to get last known location from provider: " + provider);
		}catch(IllegalArgumentException iaex){
			Core.logw("Unknown location provider: " + provider);
		}
		return null;
	}

	/**
	 * Registers nothing itself; the enable note is handed to ActivityDelegate.
	 */
	@UiThread
	private void enableLocationListening()
	{
		ActivityDelegate.requestLocationInfo();
	}

	/**
	 * Example: with fineLocationEnabled false, the criteria ask for coarse accuracy. If the
	 * criteria request succeeds, _listening becomes true and the fallback block is skipped. The
	 * cached fix then comes from the "fused" provider.
	 */
	@SuppressWarnings({ "MissingPermission" })
	@UiThread
	public void collectAndSendLocationInfo(boolean fineLocationEnabled)
	{
		if (_listening) {
			// Don't register twice, that'll just take a battery.
			Core.logw("LocationEngine: removing already registered listener");
			disableLocationListening();
		}
		String provider = null;
		Criteria criteria = new Criteria();
		criteria.setAccuracy(fineLocationEnabled ?
				Criteria.ACCURACY_FINE : Criteria.ACCURACY_COARSE);

		Location lastLocation = null;
		// The "fused" last-known fix is read even if the request above threw.
		if (allowFusedProvider()) {
			try {
				_locationService.requestLocationUpdates(
						kMinimumUpdateTime, 0, criteria, _listener, null);
				_listening = true;
			} catch (SecurityException ex) {
				Core.logw("LocationEngine does not have permission to enable");
			} catch (IllegalArgumentException ex) {
				Core.logw("LocationEngine: no provider for the criteria");
			}
			lastLocation = lastKnownLocation("fused");
		}
		// Fall back to the best available provider
		if (!_listening) {
			// Enabled providers are tried first; only if none match is a disabled provider
			// accepted.
			provider = _locationService.getBestProvider(criteria, true);
			if (provider == null) {
				provider = _locationService.getBestProvider(criteria, false);
			}
			if (provider != null){
				try {
					_locationService.requestLocationUpdates(
							provider, kMinimumUpdateTime, 0, _listener, null);
					_listening = true;
				} catch (SecurityException ex) {
					Core.logw("LocationEngine does not have permission to enable");
				}
			}
		}

		// With fineLocationEnabled true, the error text reads "Failed to register the coarse and
		// fine providers".
		if (!_listening) {
			HashMap<String, Object> noteData = new HashMap<>();
			noteData.put("error", "Failed to register the coarse " +
					(fineLocationEnabled ? "and fine providers" : "provider"));
			EventManager.instance().postIxNote(kGpsLocationFailed, noteData);
		}

		if (lastLocation == null) {
			// This lookup order is the reverse of the registration fallback: the best provider
			// including disabled ones is tried first, then enabled ones only.
			lastLocation = lastKnownLocation(_locationService.getBestProvider(criteria, false));
			if (lastLocation == null) {
				lastLocation = lastKnownLocation(_locationService.getBestProvider(criteria, true));
			}
		}

		// Sends a cached fix straight away as a location note, without waiting up to a minute for
		// a live update. This can happen even after the failure note was posted.
		if (lastLocation != null) {
			_listener.onLocationChanged(lastLocation);
		}
	}

	@UiThread
	private void disableLocationListening()
	{
		if (_listening) {
			try {
				_locationService.removeUpdates(_listener);
			}catch(SecurityException ex) {
				Core.logw("LocationEngine: lacking permission to unregister from location updates");
			}finally{
				_listening = false;
			}
		}
	}

	private class EnableLocationObserver extends EventObserver {

		@Override
		public void onIxEvent(String noteName, Object data)
		{
			Core.logd("LocationEngine.EnableLocationObserver.onIxEvent event=" + noteName);

			enableLocationListening();
		}
	}

	private class DisableLocationObserver extends EventObserver {

		@Override
		public void onIxEvent(String noteName, Object data) {
			Core.logd("LocationEngine.DisableLocationObserver.onIxEvent event=" + noteName);

			disableLocationListening();
		}
	}

	private class IxLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location)
		{
			Core.logd(String.format(Core.getCurrentLocale(),
					"LocationEngine: onLocationChanged {provider: %1$s; accuracy: %2$f}",
					location.getProvider(), location.getAccuracy()));
			// Time is the fix time in milliseconds since the epoch, and altitude is 0.0 when the
			// fix has none. Accuracy and provider are only logged, not sent.
			HashMap<String, Object> data = new HashMap<>();
			data.put("lat", location.getLatitude());
			data.put("long", location.getLongitude());
			data.put("alt", location.getAltitude());
			data.put("time", location.getTime());

			EventManager.instance().postIxNote(kGpsLocationChanged, data);
			Core.logd("LocationEngine: send gps location info to ix : " + data.toString());
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			// Status and provider changes are only logged; no note is posted for them.
			Core.logd("LocationEngine: location status changed : provider=" + provider + ", status = " + status);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Core.logd("LocationEngine: location provider enabled: provider=" + provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Core.logd("LocationEngine: location provider disabled: provider=" + provider);
		}
	}
}
