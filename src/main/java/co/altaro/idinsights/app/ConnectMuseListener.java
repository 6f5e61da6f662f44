/*
 * Callbacks for a connected Muse headband, a visibility flag and a list refresh.
 */
package co.altaro.idinsights.app;

import com.choosemuse.libmuse.Muse;

public interface ConnectMuseListener {
    void onHeadbandConnect(Muse muse);

    void updateable(boolean show);

    void refreshList();
}
