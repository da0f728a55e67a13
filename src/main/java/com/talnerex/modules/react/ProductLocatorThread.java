/*
 * Acts as the ServiceConnection for the locator's bind, not as a thread. On connect, it takes the
 * service object from the binder of whichever service class connected, stores it in the module's
 * mService and calls threadStarted. Disconnects are passed to threadStopped.
 */
package com.talnerex.modules.react;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.qualcomm.gaiacontrol.services.GAIABREDRService;
import com.qualcomm.gaiacontrol.services.GATTBLEService;

class ProductLocatorThread implements ServiceConnection {

    final ProductLocatorModule mModule;

    ProductLocatorThread(ProductLocatorModule module) {mModule = module;}

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Only the first connection while mService is empty is handled, so later
        // onServiceConnected calls neither replace the service nor restart the connect.
        if (mModule.mService == null) {
            if (componentName.getClassName().equals(GATTBLEService.class.getName()))
                mModule.mService = ((GATTBLEService.LocalBinder) iBinder).getService();
            else if (componentName.getClassName().equals(GAIABREDRService.class.getName()))
                 mModule.mService = ((GAIABREDRService.LocalBinder) iBinder).getService();
            mModule.threadStarted();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        mModule.threadStopped();
    }


}
