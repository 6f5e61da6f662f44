/*
 * Callback receiving an OfflineNavigation step plus a Bundle of extra values.
 */
package co.altaro.idinsights.app;

import android.os.Bundle;

public interface OfflineNavigationListener {
    void from(OfflineNavigation fromWhere, Bundle bundle);
}
