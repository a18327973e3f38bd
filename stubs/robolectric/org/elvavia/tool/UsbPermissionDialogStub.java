// Stand-in for Android's USB permission dialog. A Robolectric shadow of UsbManager on top of
// Robolectric's ShadowUsbManager, which keeps serving the device list and openDevice:
// requestPermission answers the way Android does, by sending the given PendingIntent with
// EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, granted or denied as the setting `userGrants` says.
package org.elvavia.tool;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class UsbPermissionDialogStub extends ShadowUsbManager {

    /** The user's answer to the dialog. */
    public static volatile boolean userGrants = true;

    @Implementation
    protected void requestPermission( UsbDevice device, PendingIntent pi )
    {
        if ( userGrants )
        {
            grantPermission( device );
        }
        Intent answer = new Intent()
                .putExtra( UsbManager.EXTRA_DEVICE, device )
                .putExtra( UsbManager.EXTRA_PERMISSION_GRANTED, userGrants );
        try
        {
            pi.send( RuntimeEnvironment.getApplication(), 0, answer );
        }
        catch ( PendingIntent.CanceledException e )
        {
            throw new IllegalStateException( e );
        }
    }

    public static void reset()
    {
        userGrants = true;
        ShadowUsbManager.reset();
    }
}
