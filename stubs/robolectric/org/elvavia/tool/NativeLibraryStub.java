// Stand-in for the app's native library (the Qt side), which implements MyJavaNatives and is not
// here. A Robolectric shadow of MyJavaNatives: it prints each call the activity makes, one line
// each, as the app would show it, and keeps the lines for a test to read.
// callNativeGetLoadedStatus answers from the setting `loaded`; callNativeGetDataToSend hands out
// the outgoing data queued in `dataToSend`, one item a call, null when there is none.
package org.elvavia.tool;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MyJavaNatives.class)
public class NativeLibraryStub {

    public static volatile boolean loaded = true;
    public static final Queue<byte[]> dataToSend = new ConcurrentLinkedQueue<>();
    private static final List<String> lines = new ArrayList<>();

    private static synchronized void show( String line )
    {
        System.out.println( line );
        lines.add( line );
        NativeLibraryStub.class.notifyAll();
    }

    /** The lines shown so far. */
    public static synchronized List<String> lines()
    {
        return new ArrayList<>( lines );
    }

    /** Waits up to the timeout for the line to be shown; true once it is. */
    public static synchronized boolean await( String line, long timeoutMillis ) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMillis;
        for ( long left = timeoutMillis; !lines.contains( line ); left = end - System.currentTimeMillis() )
        {
            if ( left <= 0 ) return false;
            NativeLibraryStub.class.wait( left );
        }
        return true;
    }

    public static synchronized void reset()
    {
        loaded = true;
        dataToSend.clear();
        lines.clear();
    }

    @Implementation
    protected static boolean callNativeGetLoadedStatus()
    {
        show( "loaded status: " + loaded );
        return loaded;
    }

    @Implementation
    protected static void callNativeSetInfo( String info ) { show( "info:" + info ); }

    @Implementation
    protected static void callNativeSetAdvancedInfo( String advInfo ) { show( "advanced info:" + advInfo ); }

    @Implementation
    protected static void callNativeReceivedHidAndroid( byte[] msg )
    {
        show( "received: " + new String( msg, StandardCharsets.UTF_8 ) );
    }

    @Implementation
    protected static byte[] callNativeGetDataToSend() { return dataToSend.poll(); }

    @Implementation
    protected static void callNativeSetConnectionStatus( boolean status ) { show( "connection status: " + status ); }

    @Implementation
    protected static void callNativePermissionResult( boolean result ) { show( "permission result: " + result ); }
}
