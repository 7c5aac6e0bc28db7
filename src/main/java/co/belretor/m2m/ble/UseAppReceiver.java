/*
 * Starts PanelDisableUseAppService on ACTION_DISABLE_USE_APP and stops it on
 * ACTION_ENABLE_USE_APP, using the context given at construction. Any other action is ignored.
 */
package co.belretor.m2m.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import co.belretor.m2m.utils.PanelDisableUseAppService;

public class UseAppReceiver extends BroadcastReceiver {

    final Context service;
    public UseAppReceiver(Context service){
        super();
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the literal keeps a null action from throwing.
        if("ACTION_DISABLE_USE_APP".equals(intent.getAction()))
        {
            service.startService(new Intent(service, PanelDisableUseAppService.class));
        }else if("ACTION_ENABLE_USE_APP".equals(intent.getAction()))
        {
            try {
                // Exceptions from stopping the service are printed and not passed on.
                service.stopService(new Intent(service, PanelDisableUseAppService.class));
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
