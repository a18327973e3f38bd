/*
 * Connects a Qt activity to one USB HID device with fixed vendor and product IDs, and passes data
 * between that device and native code through the MyJavaNatives calls. startHidScan or an attach
 * broadcast asks for USB permission. The permission broadcast starts a timer that waits until
 * native code reports it is loaded; then openConnection claims the HID interface and runs run on a
 * new thread. That thread alternates 33 ms interrupt reads, which it joins into newline-ended
 * messages for native code, with writes of whatever native code returns, sent as HID SET_REPORT
 * control transfers. Device state is static and shared by the UI, timer, receiver and receive
 * threads. Transfers and cleanUpConnection hold the class lock, so closing never overlaps a
 * transfer.
 */
package org.elvavia.tool;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.qtproject.qt5.android.bindings.QtActivity;

///////////////////////////////////////////////////////////////////////////////
//
// *********************** DO NOT MODIFY!!! ************************************
// this class is used to implement low level HID interface
//
///////////////////////////////////////////////////////////////////////////////

public class AndroidHidClient extends QtActivity implements Runnable {

    // --------------------------------------------------
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Set by the constructor and used as the Context for the USB service, permission checks and
     * toasts.
     */
    private static AndroidHidClient      mInstance = null;
    private static UsbManager            mManager = null;
    /**
     * The device that permission was last granted for; a detach broadcast closes the connection
     * only when it names this device.
     */
    private static UsbDevice             mDevice = null;
    /**
     * Set by openConnection and cleared by cleanUpConnection or a failed claim; the receive loop
     * runs only while it is non-null.
     */
    private static UsbDeviceConnection   mDeviceConnection = null;
    private static UsbInterface          mInterface = null;
    /**
     * The interrupt IN endpoint that the receive thread reads; its max packet size sets the length
     * of each read buffer.
     */
    private static UsbEndpoint           mEndpointIn = null;
    private static PendingIntent         mPermissionIntent;

    private static Queue<byte[]>         mSendQueue;

    private static Thread                thread = null;
    /**
     * After a permission grant it polls every 500 ms until native code reports loaded; the poll
     * itself or cleanUpConnection cancels it.
     */
    private static Timer                 timer = null;

    /**
     * Mirrors the status last sent to native code, and makes checkForConnectedDevices skip
     * scanning while a device is open.
     */
    private static boolean               deviceConnected = false;

    /**
     * Matched against getProductId and getVendorId in checkForConnectedDevices; only the first
     * device that matches both is used.
     */
    private static final Integer PID = 4888;
    private static final Integer VID = 49665;

    /**
     * Payload bytes per outgoing report; with a length byte in front and two zero bytes after,
     * each report is 49 bytes.
     */
    private static final byte BLOCK_SIZE = 46;

    // --------------------------------------------------
    public AndroidHidClient()
    {
        mInstance = this;
    }

    /**
     * Digit table for bytesToHex, indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Init USB manager
        if ( mManager == null )
        {
            // mInstance is this activity, set in the constructor, so this is the activity's own
            // USB service.
            mManager = (UsbManager) mInstance.getSystemService( Context.USB_SERVICE );
        }

        // Permission intent
        mPermissionIntent = PendingIntent.getBroadcast( this, 0, new Intent( ACTION_USB_PERMISSION ), 0 );

        // Add intarest actions
        IntentFilter filter = new IntentFilter( ACTION_USB_PERMISSION );
        // One receiver handles three events: permission results, attaches that start a new scan,
        // and detaches that close the connection.
        filter.addAction( UsbManager.ACTION_USB_DEVICE_ATTACHED );
        filter.addAction( UsbManager.ACTION_USB_DEVICE_DETACHED );

        // Register connect/disconnect callbacks
        registerReceiver( mUsbReceiver, filter );

        // Init send queue
        mSendQueue = new PriorityQueue<>();

    }

    /**
     * It only asks for permission and does nothing while a device is connected; the connection
     * opens later, from the permission broadcast.
     */
    public void startHidScan()
    {
        checkForConnectedDevices();
    }

    @Override
    public void onDestroy()
    {
        // Closes the USB connection and unregisters the receiver before the activity goes away. A
        // null connection also makes the receive thread leave its loop.
        cleanUpConnection();
        unregisterReceiver( mUsbReceiver );
        super.onDestroy();
    }

    // ********************************************************************
    // Permisions
    private static final int STORAGE_PERMISSION_CODE = 101;

    /**
     * Reports true at once when read access is already held; otherwise the answer comes through
     * onRequestPermissionsResult with request code 101.
     */
    public void checkReadPermission()
    {
        if (ContextCompat.checkSelfPermission( mInstance, Manifest.permission.READ_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_DENIED)
        {
            // Requesting the permission
            ActivityCompat.requestPermissions( mInstance, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, STORAGE_PERMISSION_CODE );
        }
        else
        {
            MyJavaNatives.callNativePermissionResult( true );
        }
    }

    /**
     * Same flow as checkReadPermission, but for write access; it uses the same request code and
     * the same result callback.
     */
    public void checkWritePermission()
    {
        if (ContextCompat.checkSelfPermission( mInstance, Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_DENIED)
        {
            // Requesting the permission
            ActivityCompat.requestPermissions( mInstance, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, STORAGE_PERMISSION_CODE );
        }
        else
        {
            MyJavaNatives.callNativePermissionResult( true );
        }
    }

    // This function is called when user accept or decline the permission.
    // Request Code is used to check which permission called this function.
    // This request code is provided when user is prompt for permission.
    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        if ( requestCode == STORAGE_PERMISSION_CODE)
        {
            // Only the first result is checked, which matches the single permission requested; an
            // empty result array counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                MyJavaNatives.callNativePermissionResult( true );
                Toast.makeText( mInstance, "Storage Permission Granted", Toast.LENGTH_SHORT ).show();
            }
            else
            {
                MyJavaNatives.callNativePermissionResult( false );
                Toast.makeText( mInstance, "Storage Permission Denied", Toast.LENGTH_SHORT ).show();
            }
        }
    }

    // ********************************************************************
    // Safe connection closing. Synchronized on the class, as the receive thread's transfers are,
    // so the connection is never closed in the middle of a transfer.
    private static synchronized void cleanUpConnection()
    {
        // Stop timer in schedule
        if ( timer != null )
        {
            // Cancelling stops an open that is still waiting for native code; purge drops the
            // cancelled task.
            timer.cancel();
            timer.purge();
        }

        // Stop receive thread
        if ( mDeviceConnection != null )
        {
            mDeviceConnection.releaseInterface( mInterface );
            mDeviceConnection.close();
            // Clearing the field is what ends the receive thread, because its loop and its locked
            // transfers test for null.
            mDeviceConnection = null;
        }
    }

    // ********************************************************************
    // Get list of all connected USB devices and request permission for the first one matching VID and PID
    private final void checkForConnectedDevices()
    {
        // A second attach event while connected therefore does not ask for permission again.
        if ( !deviceConnected )
        {
            HashMap< String, UsbDevice > deviceList = mManager.getDeviceList();
            Iterator< UsbDevice> deviceIterator = deviceList.values().iterator();

            while ( deviceIterator.hasNext() )
            {
                UsbDevice device = deviceIterator.next();

                // Select VID/PID
                if ( device.getVendorId() == VID && device.getProductId() == PID )
                {
                    // The request is asynchronous; the answer arrives as the permission broadcast
                    // handled by mUsbReceiver, and no connection is opened here.
                    mManager.requestPermission( device, mPermissionIntent );
                    MyJavaNatives.callNativeSetInfo(" [JNI] Device detected!!! Requesting permission...");
                    break;
                }
            }
        }
    }

    // ********************************************************************
    // Get HID interface for open connection
    private final UsbInterface  findHidInterface( UsbDevice device )
    {
        if ( device != null )
        {
            // Returns the first interface whose class is HID; any later interfaces are ignored.
            for ( int i = 0; i < device.getInterfaceCount(); i++ )
            {
                UsbInterface ui = device.getInterface(i);
                if ( ui.getInterfaceClass() == UsbConstants.USB_CLASS_HID )
                {
                    return ui;
                }
            }
            MyJavaNatives.callNativeSetAdvancedInfo(" [JNI][ERR] Not HID interface");
            return null;
        }

        MyJavaNatives.callNativeSetAdvancedInfo(" [JNI][ERR] Device null");
        return null;
    }

    // ********************************************************************
    // Trying to open connection with specified device
    private final void openConnection( UsbDevice device )
    {
        MyJavaNatives.callNativeSetInfo(" [JNI] Trying to open connection...");

        if ( device == null )
        {
            MyJavaNatives.callNativeSetAdvancedInfo(" [JNI][ERR] Device null");
            return;
        }

        if (mManager == null ) {
            MyJavaNatives.callNativeSetAdvancedInfo(" [JNI][ERR] Manager null");
            return;
        }

        // Get interface (device class will always be HID = 3 => usually the only one we have)
        mInterface = findHidInterface( device );

        // No HID interface
        if ( mInterface == null ) {
            return;
        }

        // Get endpoints
        mEndpointIn = null;
        MyJavaNatives.callNativeSetAdvancedInfo(" [JNI] Number of endpoints: " + mInterface.getEndpointCount());

        // Find input endpoint
        for ( int i = 0; i < mInterface.getEndpointCount(); i++ )
        {
            UsbEndpoint usbEndpoint = mInterface.getEndpoint( i );
            // Keeps the last interrupt IN endpoint found; no OUT endpoint is looked for, because
            // writes go through control transfers.
            if ( usbEndpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT )
            {
                if ( usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN )
                {
                    mEndpointIn = usbEndpoint;
                }
            }
        }
        // The connection is still opened without an IN endpoint; the receive thread then exits at
        // once and reports disconnected.
        if ( mEndpointIn == null ) { MyJavaNatives.callNativeSetInfo(" [JNI][ERR] No INPUT USB endpoints found"); }

        // Get connection
        mDeviceConnection = mManager.openDevice( device );

        // Connection failed
        if ( mDeviceConnection == null )
        {
            MyJavaNatives.callNativeSetInfo(" [JNI][ERR] Device connection null");
            return;
        }

        // Claim interface
        boolean successfullyClaimed = mDeviceConnection.claimInterface( mInterface, true );

        // claimInterface was called with force true, which detaches a kernel driver holding the
        // interface; on failure the opened connection is closed and cleared, so the loop never
        // starts.
        if ( successfullyClaimed )
        {
            MyJavaNatives.callNativeSetInfo(" [JNI] Interface was successfully claimed");

            // Connected before the thread starts, so a thread that ends at once (no IN endpoint)
            // leaves the status false.
            setDeviceConnection( true );

            // Start receive thread
            thread = new Thread( this );
            // run executes on this new thread, while openConnection itself runs on the timer's
            // thread.
            thread.start();
        }
        else
        {
            MyJavaNatives.callNativeSetInfo(" [JNI][ERR] Interface claim failed");
            mDeviceConnection.close();
            mDeviceConnection = null;
        }
    }

    // ********************************************************************
    // Convert bytes to HEX string
    public static final String bytesToHex( byte[] bytes )
    {
        // Two hex digits per byte, high nibble first: 0xAB gives v 171, 171 >>> 4 is 10 for 'A'
        // and 171 & 0x0F is 11 for 'B'; masking with 0xFF turns -1 into 255, "FF", instead of a
        // negative index.
        char[] hexChars = new char[ bytes.length * 2 ];
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[ j * 2 ] = hexArray[ v >>> 4 ];
            hexChars[ j * 2 + 1 ] = hexArray[ v & 0x0F ];
        }
        return new String( hexChars );
    }

    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive( Context context, Intent intent )
        {
            String action = intent.getAction();

            MyJavaNatives.callNativeSetAdvancedInfo(" [JNI] " + action);

            // If we get permission broadcast...
            if ( ACTION_USB_PERMISSION.equals( action ) )
            {
                // Locks the receiver object, not the class, so this block does not exclude
                // transfers or cleanUpConnection.
                synchronized ( this )
                {
                    // Get attached device
                    final UsbDevice device = intent.getParcelableExtra( UsbManager.EXTRA_DEVICE );

                    // Permission granted
                    if ( intent.getBooleanExtra( UsbManager.EXTRA_PERMISSION_GRANTED, false ) )
                    {
                        // Kept so that only this device's detach closes the connection.
                        mDevice = device;
                        try
                        {
                            // Each grant creates a new Timer and stores it in the field, and that
                            // Timer is the one cleanUpConnection cancels.
                            timer = new Timer();
                            // The task starts at once and repeats 500 ms after each run, so
                            // openConnection never calls an unloaded native side.
                            timer.schedule( new TimerTask()
                            {
                                @Override
                                public void run()
                                {
                                    // Wait until the native side is loaded before opening the connection
                                    if ( MyJavaNatives.callNativeGetLoadedStatus() )
                                    {
                                        // Runs on the timer's thread; cancelling from inside the
                                        // task stops further runs after this one.
                                        openConnection( device );
                                        timer.cancel();
                                        timer.purge();
                                    }
                                }
                            }, 0, 500);
                        }
                        catch ( Exception e ) { }
                    }
                }
            }
            else if ( UsbManager.ACTION_USB_DEVICE_ATTACHED.equals( action ) )
            {
                checkForConnectedDevices();
            }
            else if ( UsbManager.ACTION_USB_DEVICE_DETACHED.equals( action ) )
            {
                // A detach of any other device leaves the current connection open.
                if ( intent.getParcelableExtra( UsbManager.EXTRA_DEVICE ).equals( mDevice ) )
                {
                    cleanUpConnection();
                }
            }
        }
    };

    // ********************************************************************
    // Set status of connection
    private final void setDeviceConnection( boolean status )
    {
        // Notifies native code only on a change, so repeated true or repeated false calls send
        // nothing.
        if ( deviceConnected != status )
        {
            deviceConnected = status;
            MyJavaNatives.callNativeSetConnectionStatus( deviceConnected );
        }
    }

    // ********************************************************************
    // RECEIVE THREAD
    @Override
    public void run()
    {
        // Buffer for outgoing data
        byte[] sendData;

        // Debug
        MyJavaNatives.callNativeSetAdvancedInfo(" [JNI] Enter data receive thread");

        // These checks only log; the loop condition below is then false at once, and the thread
        // ends by reporting disconnected.
        if (mEndpointIn == null)
        {
            MyJavaNatives.callNativeSetInfo(" [JNI][ERR] Input endpoint null");
        }
        if (mDeviceConnection == null)
        {
            MyJavaNatives.callNativeSetInfo(" [JNI][ERR] Device connection null");
        }

        // Kept across packets, so a message split over several reports is joined until a newline
        // arrives.
        ByteArrayOutputStream receivedBuffer = new ByteArrayOutputStream();

        // Thread loop
        while( (mEndpointIn != null) && (mDeviceConnection != null) )
        {
            // Incoming message buffer
            byte[] incomingDataByte = new byte[ mEndpointIn.getMaxPacketSize() ];

            // Should receive any data. The connection is read again under the lock, as it may have
            // been closed since the loop check.
            synchronized ( AndroidHidClient.class )
            {
                if ( mDeviceConnection == null ) { break; }
                // A read that gets nothing within 33 ms leaves the new buffer all zeros, so its
                // first byte fails the length check below; the timeout also bounds how long
                // outgoing data waits.
                mDeviceConnection.bulkTransfer( mEndpointIn, incomingDataByte, incomingDataByte.length, 33 );
            }

            // First byte holds the payload length
            if ( incomingDataByte.length > 1 && incomingDataByte[0] > 0 && incomingDataByte[0] < incomingDataByte.length )
            {
                // Example: with a 64-byte packet whose first byte is 10, bytes 1 to 10 are copied;
                // a first byte of 64 or more, or a value of 128 or more read as a negative signed
                // byte, is dropped.
                byte[] proccessedBytes = new byte[ incomingDataByte[0] ];
                System.arraycopy( incomingDataByte, 1, proccessedBytes, 0, incomingDataByte[0] );

                try
                {
                    receivedBuffer.write(proccessedBytes);
                }
                catch (IOException e)
                {
                    receivedBuffer.reset();
                }

                // toString is used only to search for a newline; native code receives the raw
                // bytes, including the newline and anything after it in the same packet.
                if ( receivedBuffer.toString().contains( "\n" ) )
                {
                    MyJavaNatives.callNativeReceivedHidAndroid( receivedBuffer.toByteArray() );
                    receivedBuffer.reset();
                }
            }

            // Polled once per loop pass after the read; null means nothing to send.
            sendData = MyJavaNatives.callNativeGetDataToSend();

            if ( sendData != null )
            {
                byte leftBytes;
                int blockIterator;

                // Example: 100 bytes give 2 full blocks, at offsets 0 and 46, plus 8 leftover
                // bytes sent from offset 92; leftBytes fits in a byte because it is below 46.
                int numberOfBlocks = sendData.length / BLOCK_SIZE;
                leftBytes = (byte) (sendData.length % BLOCK_SIZE);

                for ( blockIterator = 0; blockIterator < numberOfBlocks; blockIterator++ )
                {
                    byte[] trasmitBuffer = new byte[BLOCK_SIZE + 3];
                    trasmitBuffer[0] = BLOCK_SIZE;
                    System.arraycopy(sendData, (blockIterator * BLOCK_SIZE), trasmitBuffer, 1, BLOCK_SIZE);
                    synchronized ( AndroidHidClient.class )
                    {
                        if ( mDeviceConnection != null )
                        {
                            // bmRequestType 0x21, bRequest 0x09 and wValue 0x0200 form a HID class
                            // SET_REPORT to the interface for output report ID 0.
                            mDeviceConnection.controlTransfer(0x21, 0x09, 0x0200, 0x0000, trasmitBuffer, BLOCK_SIZE + 3, 0x00);
                        }
                        else
                        {
                            // Ends the block loop if the connection closed partway through a
                            // message; the leftover step below then finds no connection and sends
                            // nothing.
                            break;
                        }
                    }
                }

                if (leftBytes > 0)
                {
                    byte[] trasmitBuffer = new byte[BLOCK_SIZE + 3];
                    trasmitBuffer[0] = leftBytes;
                    System.arraycopy(sendData, (blockIterator * BLOCK_SIZE), trasmitBuffer, 1, leftBytes);
                    synchronized ( AndroidHidClient.class )
                    {
                        if ( mDeviceConnection != null )
                        {
                            mDeviceConnection.controlTransfer(0x21, 0x09, 0x0200, 0x0000, trasmitBuffer, BLOCK_SIZE + 3, 0x00);
                        }
                    }
                }
            }
        }
        MyJavaNatives.callNativeSetAdvancedInfo(" [JNI] Exit data receive thread");
        // Reached once the connection or the endpoint is gone, so native code sees the disconnect
        // after cleanUpConnection or after an open without an IN endpoint.
        setDeviceConnection( false );
    }
}
