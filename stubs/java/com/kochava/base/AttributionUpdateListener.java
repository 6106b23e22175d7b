// Stand-in for Kochava's attribution listener (the tracker is not served by any registry).
package com.kochava.base;

public interface AttributionUpdateListener
{
    void onAttributionUpdated(String attribution);
}
