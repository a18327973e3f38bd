// The start: Android is the host, and Robolectric plays it here. This example does the Qt side's
// part and no more. Robolectric creates AndroidHidClient as Android does, the stand-in HID device
// is attached, startHidScan() is called as the native side does, the device sends a message over
// several reports, the native side queues data longer than one report, and the device is detached.
// The stand-ins print each step. Run: mvn -q test -Dtest=StartExample
package org.elvavia.tool;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void run() throws Exception
    {
        AndroidHidClient activity = Robolectric.setupActivity( AndroidHidClient.class );
        UsbManager usbManager = (UsbManager) activity.getSystemService( Context.USB_SERVICE );
        UsbDevice device = HidDeviceStub.hidDevice();
        shadowOf( usbManager ).addOrUpdateUsbDevice( device, false );

        activity.startHidScan();
        shadowOf( Looper.getMainLooper() ).idle();
        NativeLibraryStub.await( "connection status: true", 5000 );

        HidDeviceStub.sendMessage( "Hello from the HID device, in more than one report\n".getBytes( StandardCharsets.UTF_8 ), 20 );
        NativeLibraryStub.await( "received: Hello from the HID device, in more than one report\n", 5000 );

        NativeLibraryStub.dataToSend.add( ( "Data from the native side, longer than one output report, so it goes out"
                + " as two reports of 46 bytes and one with the rest." ).getBytes( StandardCharsets.UTF_8 ) );
        for ( byte[] report : HidDeviceStub.awaitOutputReports( 3, 5000 ) )
        {
            System.out.println( "device received a report of " + report.length + " bytes, payload length " + report[0]
                    + ": " + new String( report, 1, report[0], StandardCharsets.UTF_8 ) );
        }

        shadowOf( usbManager ).removeUsbDevice( device );
        activity.sendBroadcast( new Intent( UsbManager.ACTION_USB_DEVICE_DETACHED ).putExtra( UsbManager.EXTRA_DEVICE, device ) );
        shadowOf( Looper.getMainLooper() ).idle();
        NativeLibraryStub.await( "connection status: false", 5000 );
    }
}
