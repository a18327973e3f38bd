// Stand-in for the USB HID device. create() makes a UsbDevice with the given vendor, product,
// interfaces and endpoints through android-all's hidden constructors. As a Robolectric shadow of
// UsbDeviceConnection it plays the device's side of the transfers: bulkTransfer on an IN endpoint
// gives the next input report queued in `inputReports`, waiting up to the timeout and leaving the
// buffer as it is when none comes; controlTransfer keeps each output report (HID SET_REPORT of
// type output) in `outputReports`; claimInterface answers from the setting `claimSucceeds`; close
// sets `closedDuringTransfer` when a transfer on the connection is still running.
package org.elvavia.tool;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDeviceConnection.class)
public class HidDeviceStub {

    public static final BlockingQueue<byte[]> inputReports = new LinkedBlockingQueue<>();
    private static final List<byte[]> outputReports = new ArrayList<>();
    public static volatile boolean claimSucceeds = true;
    public static volatile boolean closedDuringTransfer = false;
    public static final AtomicInteger transfersRunning = new AtomicInteger();

    private static final AtomicInteger deviceNumber = new AtomicInteger();

    public static UsbDevice create( int vendorId, int productId, UsbInterface... interfaces )
    {
        UsbConfiguration configuration = new UsbConfiguration( 1, "HID", 0x80, 50 );
        configuration.setInterfaces( interfaces );
        String name = "/dev/bus/usb/001/" + deviceNumber.incrementAndGet();
        return new UsbDevice.Builder( name, vendorId, productId, 0, 0, 0, "Stub", "HID device", "1.0",
                new UsbConfiguration[] { configuration }, "1", false, false, false, false, false )
                .build( new IUsbSerialReader.Default() );
    }

    public static UsbInterface usbInterface( int interfaceClass, UsbEndpoint... endpoints )
    {
        UsbInterface usbInterface = new UsbInterface( 0, 0, "HID", interfaceClass, 0, 0 );
        usbInterface.setEndpoints( endpoints );
        return usbInterface;
    }

    /** An endpoint of 64-byte packets; address bit 7 set for IN. */
    public static UsbEndpoint endpoint( int address, int type )
    {
        return new UsbEndpoint( address, type, 64, 1 );
    }

    /** The device of the app: vendor 49665, product 4888, one HID interface with an interrupt IN endpoint. */
    public static UsbDevice hidDevice()
    {
        return create( 49665, 4888, usbInterface( UsbConstants.USB_CLASS_HID,
                endpoint( 0x81, UsbConstants.USB_ENDPOINT_XFER_INT ) ) );
    }

    /** Queues input reports of the message, each with its payload length in byte 0. */
    public static void sendMessage( byte[] message, int payloadPerReport )
    {
        for ( int start = 0; start < message.length; start += payloadPerReport )
        {
            int length = Math.min( payloadPerReport, message.length - start );
            byte[] report = new byte[ 64 ];
            report[0] = (byte) length;
            System.arraycopy( message, start, report, 1, length );
            inputReports.add( report );
        }
    }

    /** Waits up to the timeout for the device to have received that many output reports; gives those it has. */
    public static synchronized List<byte[]> awaitOutputReports( int count, long timeoutMillis ) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        for ( long left = timeoutMillis; outputReports.size() < count && left > 0; left = end - System.currentTimeMillis() )
        {
            HidDeviceStub.class.wait( left );
        }
        return new ArrayList<>( outputReports );
    }

    public static synchronized void reset()
    {
        inputReports.clear();
        outputReports.clear();
        claimSucceeds = true;
        closedDuringTransfer = false;
    }

    @Implementation
    protected void close()
    {
        if ( transfersRunning.get() > 0 )
        {
            closedDuringTransfer = true;
        }
    }

    @Implementation
    protected boolean claimInterface( UsbInterface intf, boolean force )
    {
        return claimSucceeds;
    }

    @Implementation
    protected int bulkTransfer( UsbEndpoint endpoint, byte[] buffer, int length, int timeout )
    {
        if ( endpoint.getDirection() != UsbConstants.USB_DIR_IN )
        {
            return -1;
        }
        transfersRunning.incrementAndGet();
        try
        {
            byte[] report = inputReports.poll( timeout, TimeUnit.MILLISECONDS );
            if ( report == null )
            {
                return -1;
            }
            int count = Math.min( length, report.length );
            System.arraycopy( report, 0, buffer, 0, count );
            return count;
        }
        catch ( InterruptedException e )
        {
            Thread.currentThread().interrupt();
            return -1;
        }
        finally
        {
            transfersRunning.decrementAndGet();
        }
    }

    @Implementation
    protected int controlTransfer( int requestType, int request, int value, int index, byte[] buffer, int length, int timeout )
    {
        // Host to device, class, interface; SET_REPORT; report type 2 (output).
        if ( requestType != 0x21 || request != 0x09 || ( value >> 8 ) != 2 )
        {
            return -1;
        }
        synchronized ( HidDeviceStub.class )
        {
            outputReports.add( Arrays.copyOf( buffer, length ) );
            HidDeviceStub.class.notifyAll();
        }
        return length;
    }
}
