package org.elvavia.tool;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
public class AndroidHidClientTest {

    /**
     * Milliseconds; the one limit for every wait here: line waits, timer thread joins and output
     * report waits.
     */
    private static final long TIMEOUT = 5000;
    /**
     * NativeLibraryStub adds "info:" with no space, so the space after the colon is part of the
     * activity's own text.
     */
    private static final String DETECTED = "info: [JNI] Device detected!!! Requesting permission...";
    private static final String OPENING = "info: [JNI] Trying to open connection...";
    private static final String CONNECTED = "connection status: true";
    private static final String DISCONNECTED = "connection status: false";

    private ActivityController<AndroidHidClient> controller;
    private AndroidHidClient activity;
    private ShadowUsbManager usb;

    @Before
    public void createActivity()
    {
        // The stubs keep their settings and recorded lines in static fields, so they go back to
        // defaults before the activity is built and can call them.
        NativeLibraryStub.reset();
        UsbPermissionDialogStub.reset();
        HidDeviceStub.reset();
        // setup() runs the activity through create, start and resume, so its broadcast receiver is
        // already registered when a test begins.
        controller = Robolectric.buildActivity( AndroidHidClient.class ).setup();
        activity = controller.get();
        usb = shadowOf( (UsbManager) activity.getSystemService( Context.USB_SERVICE ) );
    }

    private void idle()
    {
        // Runs the work queued on the main looper, such as broadcast delivery and the
        // PendingIntent that the permission stub sends.
        shadowOf( Looper.getMainLooper() ).idle();
    }

    private void await( String line ) throws InterruptedException
    {
        // The failure message lists every line shown so far, to tell which step was missed.
        assertTrue( "waited for: " + line + " in " + NativeLibraryStub.lines(), NativeLibraryStub.await( line, TIMEOUT ) );
    }

    private UsbDevice scan( UsbDevice device ) throws InterruptedException
    {
        // A new grant replaces the static timer that the last grant's task cancels, so that task
        // is let finish first.
        for ( Thread thread : Thread.getAllStackTraces().keySet() )
        {
            if ( thread.getName().startsWith( "Timer-" ) ) thread.join( TIMEOUT );
        }
        // Added without permission, so the activity has to ask for it and UsbPermissionDialogStub
        // answers as userGrants says.
        usb.addOrUpdateUsbDevice( device, false );
        activity.startHidScan();
        // Delivers the permission answer to the activity's receiver; the connection itself then
        // comes up on another thread.
        idle();
        return device;
    }

    private UsbDevice connect() throws InterruptedException
    {
        UsbDevice device = scan( HidDeviceStub.hidDevice() );
        awaitReceiving();
        return device;
    }

    /** Connected, and the receive thread is in its loop: a detach now is not one of its first steps. */
    private void awaitReceiving() throws InterruptedException
    {
        await( CONNECTED );
        // "ready\n" is 6 bytes and fits one report of 63; seeing it received proves the receive
        // thread has been through a transfer.
        HidDeviceStub.sendMessage( "ready\n".getBytes( UTF_8 ), 63 );
        await( "received: ready\n" );
    }

    private void broadcast( String action, UsbDevice device )
    {
        activity.sendBroadcast( new Intent( action ).putExtra( UsbManager.EXTRA_DEVICE, device ) );
        idle();
    }

    private void detach( UsbDevice device ) throws InterruptedException
    {
        usb.removeUsbDevice( device );
        broadcast( UsbManager.ACTION_USB_DEVICE_DETACHED, device );
        // Waits for the false connection status that the activity reports when it closes.
        await( DISCONNECTED );
    }

    private static long count( String line )
    {
        // Counts exact matches only, to check a step ran once and not again.
        return NativeLibraryStub.lines().stream().filter( line::equals ).count();
    }

    @Test
    public void startRegistersForPermissionAttachAndDetach()
    {
        List<ShadowApplication.Wrapper> receivers = shadowOf( RuntimeEnvironment.getApplication() ).getRegisteredReceivers();
        // One receiver serves all three actions.
        assertEquals( 1, receivers.size() );
        IntentFilter filter = receivers.get( 0 ).getIntentFilter();
        assertTrue( filter.hasAction( "com.android.example.USB_PERMISSION" ) );
        assertTrue( filter.hasAction( UsbManager.ACTION_USB_DEVICE_ATTACHED ) );
        assertTrue( filter.hasAction( UsbManager.ACTION_USB_DEVICE_DETACHED ) );
    }

    @Test
    public void scanPassesOverOtherDevicesAndSkipsWhileConnected() throws Exception
    {
        UsbDevice hid = HidDeviceStub.hidDevice();
        // Vendor 1 with product 4888, then vendor 49665 with product 1; both carry the right HID
        // interface, so only the IDs set them apart, and no line at all means neither was taken.
        UsbDevice otherVendor = HidDeviceStub.create( 1, 4888, hid.getInterface( 0 ) );
        UsbDevice otherProduct = HidDeviceStub.create( 49665, 1, hid.getInterface( 0 ) );
        usb.addOrUpdateUsbDevice( otherVendor, false );
        usb.addOrUpdateUsbDevice( otherProduct, false );
        activity.startHidScan();
        idle();
        assertTrue( NativeLibraryStub.lines().isEmpty() );

        UsbDevice device = connect();
        // A scan while connected adds no detection line, so the count stays at 1.
        activity.startHidScan();
        assertEquals( 1, count( DETECTED ) );
        detach( device );
    }

    @Test
    public void deniedOpensNothingGrantedOpensOnce() throws Exception
    {
        UsbPermissionDialogStub.userGrants = false;
        UsbDevice device = scan( HidDeviceStub.hidDevice() );
        // A denial shows the permission action as advanced info and opens nothing.
        assertEquals( 1, count( "advanced info: [JNI] com.android.example.USB_PERMISSION" ) );

        UsbPermissionDialogStub.userGrants = true;
        activity.startHidScan();
        idle();
        awaitReceiving();
        // Each of the two scans detects the device, but only the granted one opens it.
        assertEquals( 2, count( DETECTED ) );
        assertEquals( 1, count( OPENING ) );
        detach( device );
    }

    @Test
    public void connectionWaitsUntilNativeSideIsLoaded() throws Exception
    {
        NativeLibraryStub.loaded = false;
        UsbDevice device = scan( HidDeviceStub.hidDevice() );
        // While the native side says it is not loaded, nothing opens.
        await( "loaded status: false" );
        assertEquals( 0, count( OPENING ) );

        NativeLibraryStub.loaded = true;
        // No new scan is started here, so the connection comes from the activity asking for the
        // loaded status again.
        awaitReceiving();
        detach( device );
    }

    @Test
    public void connectFaultsReachNativeSide() throws Exception
    {
        // No HID interface: nothing opens.
        UsbDevice storage = scan( HidDeviceStub.create( 49665, 4888, HidDeviceStub.usbInterface( UsbConstants.USB_CLASS_MASS_STORAGE,
                HidDeviceStub.endpoint( 0x81, UsbConstants.USB_ENDPOINT_XFER_INT ) ) ) );
        await( "advanced info: [JNI][ERR] Not HID interface" );
        usb.removeUsbDevice( storage );

        // Claim failed: no thread, no connection.
        HidDeviceStub.claimSucceeds = false;
        UsbDevice device = scan( HidDeviceStub.hidDevice() );
        await( "info: [JNI][ERR] Interface claim failed" );
        usb.removeUsbDevice( device );

        // No IN endpoint: the connection opens, and the thread ends at once.
        HidDeviceStub.claimSucceeds = true;
        // 0x01 has bit 7 clear and is OUT; 0x82 is IN but bulk, so no interrupt IN endpoint
        // exists.
        UsbDevice outOnly = scan( HidDeviceStub.create( 49665, 4888, HidDeviceStub.usbInterface( UsbConstants.USB_CLASS_HID,
                HidDeviceStub.endpoint( 0x01, UsbConstants.USB_ENDPOINT_XFER_INT ),
                HidDeviceStub.endpoint( 0x82, UsbConstants.USB_ENDPOINT_XFER_BULK ) ) ) );
        await( "info: [JNI][ERR] No INPUT USB endpoints found" );
        await( "info: [JNI][ERR] Input endpoint null" );
        await( DISCONNECTED );
        // The storage device never got a claim and the second device's claim failed, so the
        // out-only device gives the only success line.
        assertEquals( 1, count( "info: [JNI] Interface was successfully claimed" ) );
        detach( outOnly );
    }

    @Test
    public void receiveJoinsPayloadsUntilNewlineAndPassesOverBadLengths() throws Exception
    {
        UsbDevice device = connect();
        byte[] zero = new byte[ 64 ];
        // Byte 0 stays 0, a report with no payload; the copy below claims 64 bytes, more than the
        // 63 after byte 0. Both are queued first and must be passed over, so no 'z' reaches the
        // message.
        Arrays.fill( zero, 1, 64, (byte) 'z' );
        byte[] tooLong = zero.clone();
        tooLong[0] = 64;
        HidDeviceStub.inputReports.add( zero );
        HidDeviceStub.inputReports.add( tooLong );
        HidDeviceStub.sendMessage( "first part, ".getBytes( UTF_8 ), 63 );
        // 12 bytes go in one report, then 14 bytes in reports of 5, 5 and 4; the message is shown
        // only when the newline arrives, which the next assert checks.
        HidDeviceStub.sendMessage( "then the rest\n".getBytes( UTF_8 ), 5 );
        await( "received: first part, then the rest\n" );
        assertEquals( 0, count( "received: first part, " ) );
        detach( device );
    }

    @Test
    public void sendSplitsDataIntoReportsOf46AndTheRest() throws Exception
    {
        UsbDevice device = connect();
        byte[] data = new byte[ 100 ];
        // Bytes 1 to 100: 100 = 46 + 46 + 8, so three output reports of 49 bytes, each with its
        // payload length in byte 0.
        for ( int i = 0; i < data.length; i++ ) data[i] = (byte) ( i + 1 );
        NativeLibraryStub.dataToSend.add( data );
        List<byte[]> reports = HidDeviceStub.awaitOutputReports( 3, TIMEOUT );
        assertEquals( 3, reports.size() );
        // The last report holds data[92..99] after its length byte, and the bytes after them stay
        // zero.
        byte[] last = new byte[ 49 ];
        last[0] = 8;
        System.arraycopy( data, 92, last, 1, 8 );
        for ( int i = 0; i < 2; i++ )
        {
            assertEquals( 49, reports.get( i ).length );
            assertEquals( 46, reports.get( i )[0] );
            assertArrayEquals( Arrays.copyOfRange( data, i * 46, i * 46 + 46 ), Arrays.copyOfRange( reports.get( i ), 1, 47 ) );
        }
        assertArrayEquals( last, reports.get( 2 ) );

        // An exact multiple of 46 leaves no last report.
        NativeLibraryStub.dataToSend.add( Arrays.copyOf( data, 92 ) );
        NativeLibraryStub.dataToSend.add( new byte[] { 7 } );
        // 92 = 2 * 46 gives reports 3 and 4 with 46 each; report 5 then carries the single byte,
        // so no empty report came between them.
        reports = HidDeviceStub.awaitOutputReports( 6, TIMEOUT );
        assertEquals( 46, reports.get( 4 )[0] );
        assertEquals( 1, reports.get( 5 )[0] );
        detach( device );
    }

    @Test
    public void attachScansAgainAndDetachCloses() throws Exception
    {
        UsbDevice device = HidDeviceStub.hidDevice();
        usb.addOrUpdateUsbDevice( device, false );
        broadcast( UsbManager.ACTION_USB_DEVICE_ATTACHED, device );
        awaitReceiving();

        // Another device's detach leaves the connection open.
        broadcast( UsbManager.ACTION_USB_DEVICE_DETACHED, HidDeviceStub.create( 1, 1 ) );
        // 11 bytes in reports of 6 and 5.
        HidDeviceStub.sendMessage( "still open\n".getBytes( UTF_8 ), 6 );
        await( "received: still open\n" );

        // The device goes while the receive thread waits in a transfer.
        for ( long end = System.currentTimeMillis() + TIMEOUT; HidDeviceStub.transfersRunning.get() == 0 && System.currentTimeMillis() < end; )
        {
            Thread.yield();
        }
        detach( device );
        await( "advanced info: [JNI] Exit data receive thread" );
        // HidDeviceStub sets the flag when close runs while a transfer is still running; the test
        // passes only if the receive thread left its transfer before the close.
        assertFalse( "closed while the receive thread was in a transfer", HidDeviceStub.closedDuringTransfer );
    }

    @Test
    public void destroyClosesConnection() throws Exception
    {
        connect();
        // Destroying the activity with the device still attached also reports the closed status.
        controller.destroy();
        await( DISCONNECTED );
    }

    @Test
    public void storagePermissionGrantedAnswersAtOnce()
    {
        // Only READ is granted: the read check answers true without a request, while the write
        // check asks for WRITE and shows nothing.
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.READ_EXTERNAL_STORAGE );
        activity.checkReadPermission();
        assertNull( shadowOf( activity ).getLastRequestedPermission() );
        // Read access is not write access.
        activity.checkWritePermission();
        assertArrayEquals( new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                shadowOf( activity ).getLastRequestedPermission().requestedPermissions );

        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
        activity.checkWritePermission();
        // One true from the read check and one from the second write check; the first write check
        // only made the request.
        assertEquals( Arrays.asList( "permission result: true", "permission result: true" ), NativeLibraryStub.lines() );
    }

    @Test
    public void storagePermissionRequestedAndAnswerReachesNativeSide()
    {
        String[] storage = { Manifest.permission.READ_EXTERNAL_STORAGE };
        activity.checkReadPermission();
        ShadowActivity.PermissionsRequest request = shadowOf( activity ).getLastRequestedPermission();
        // Nothing reaches the native side until the answer comes back with request code 101.
        assertEquals( 101, request.requestCode );
        assertArrayEquals( storage, request.requestedPermissions );
        assertEquals( Collections.emptyList(), NativeLibraryStub.lines() );

        activity.onRequestPermissionsResult( 101, storage, new int[] { PackageManager.PERMISSION_GRANTED } );
        assertEquals( "Storage Permission Granted", ShadowToast.getTextOfLatestToast() );
        activity.onRequestPermissionsResult( 101, storage, new int[] { PackageManager.PERMISSION_DENIED } );
        assertEquals( "Storage Permission Denied", ShadowToast.getTextOfLatestToast() );
        // Request code 7 is not the activity's, so it adds no line.
        activity.onRequestPermissionsResult( 7, storage, new int[] { PackageManager.PERMISSION_GRANTED } );
        // A request while one is pending gets an empty answer from Android at once.
        activity.checkWritePermission();
        assertEquals( Arrays.asList( "permission result: true", "permission result: false", "permission result: false" ),
                NativeLibraryStub.lines() );
    }

    @Test
    public void bytesToHexGivesTwoUppercaseDigitsAByte()
    {
        // 0x80 and 0xFF come out as unsigned values with uppercase digits, and an empty array
        // gives an empty string.
        assertEquals( "0AFF807F00", AndroidHidClient.bytesToHex( new byte[] { 0x0A, (byte) 0xFF, (byte) 0x80, 0x7F, 0 } ) );
        assertEquals( "", AndroidHidClient.bytesToHex( new byte[ 0 ] ) );
    }
}
