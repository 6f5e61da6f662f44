package co.altaro.idinsights.server;

import android.content.Context;
import android.provider.Settings;

public class UniqueDeviceInfo {

    // The id the server knows this device by (sent as device_id): the device's ANDROID_ID
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

}
