/*
 * Tests GPS collection driven by the EnableGps and DisableGps notes and by the answer to the
 * location permission request. When permissions are missing, EnableGps asks for coarse and fine
 * location under request code 2. Once they are granted, locations simulated on the shadow
 * LocationManager arrive as GpsLocationChanged data with lat, long, alt and time, and DisableGps
 * removes the listener. Further tests cover two refusals, a coarse-only grant, and a device with
 * no providers, which posts GpsLocationFailed.
 */
package com.mz.jix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;

public class LocationTest extends AppTest
{
    /**
     * The request is compared as an ordered list, so coarse has to come before fine, as the
     * activity asks.
     */
    static final String[] kBoth = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    final Application app = RuntimeEnvironment.getApplication();
    final LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * This shadow lets the tests inject fixes and inspect the update listeners that are
     * registered.
     */
    final ShadowLocationManager locations = shadowOf(manager);

    @Test
    public void enableGpsAsksThenSendsLocationsUntilDisabled()
    {
        MainActivity main = start();
        List<Object> changed = observe("GpsLocationChanged");

        EventManager.onNativeNote("EnableGps", null);
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        assertEquals(Arrays.asList(kBoth), Arrays.asList(request.requestedPermissions));

        // Granting on the application shadow before the result callback means the activity's own
        // permission checks see both as held; in the result array 0 is granted and -1 denied.
        shadowOf(app).grantPermissions(kBoth);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0, 0});
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        location.setAltitude(35);
        location.setTime(1700000000000L);
        locations.simulateLocation(location);
        idle();
        // The last posted event holds the simulated fix; altitude comes back as the double 35.0
        // and time as a long.
        HashMap<?, ?> data = (HashMap<?, ?>) changed.get(changed.size() - 1);
        assertEquals(48.85, data.get("lat"));
        assertEquals(2.35, data.get("long"));
        assertEquals(35.0, data.get("alt"));
        assertEquals(1700000000000L, data.get("time"));

        EventManager.onNativeNote("DisableGps", null);
        idle();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void permissionAnswersDecideWhetherToCollect()
    {
        MainActivity main = start();

        // Both permissions refused and none held, so no update listener is registered.
        main.onRequestPermissionsResult(2, kBoth, new int[] {-1, -1});
        assertTrue(locations.getLocationUpdateListeners().isEmpty());

        // fine refused with coarse held: collected at coarse accuracy
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only one listener is registered, even though fine was refused.
        main.onRequestPermissionsResult(2, kBoth, new int[] {0, -1});
        assertEquals(1, locations.getLocationUpdateListeners().size());
    }

    @Test
    public void noUsableProviderPostsTheFailure()
    {
        MainActivity main = start();
        List<Object> failed = observe("GpsLocationFailed");
        shadowOf(app).grantPermissions(kBoth);
        // Removing every provider leaves nothing to register, so collection fails even with both
        // permissions held.
        for (String provider : manager.getAllProviders()) {
            locations.removeProvider(provider);
        }

        // permissions held: collected at once
        EventManager.onNativeNote("EnableGps", null);
        idle();
        // No request is made because both permissions are already granted.
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertEquals("Failed to register the coarse and fine providers", ((HashMap<?, ?>) failed.get(0)).get("error"));
    }
}
