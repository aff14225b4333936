/*
 * Wraps the system Wi-Fi manager taken from the application context. The constructor caches it,
 * isWiFiEnabled fetches it again and refreshes the cached field, and enableWiFi and disableWiFi
 * switch the radio through whichever manager is cached.
 */
package utils;

import android.content.Context;
import android.net.wifi.WifiManager;

public class Utils {
    private Context mContext;
    private WifiManager wifimanager;

    public Utils(Context context) {
        this.mContext = context;
        wifimanager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    //checking wifi status
    public boolean isWiFiEnabled(){
        wifimanager = (WifiManager)mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifimanager != null)
            return wifimanager.isWifiEnabled();

        // A missing manager reports Wi-Fi as off.
        return false;
    }

    public void enableWiFi(){

        // Does nothing when the device has no Wi-Fi manager.
        if (wifimanager != null){
            wifimanager.setWifiEnabled(true);
        }
    }

    public void disableWiFi(){
        if (wifimanager != null){
            wifimanager.setWifiEnabled(false);
        }

    }

}
