/*
 * Declares the native entry points through which AndroidHidClient reports status and errors, hands
 * over received messages, polls for outgoing data and checks that native code is loaded.
 */
package org.elvavia.tool;

///////////////////////////////////////////////////////////////////////////////
//
// *********************** DO NOT MODIFY!!! ************************************
// this class is used to implement low level HID interface
//
///////////////////////////////////////////////////////////////////////////////

class MyJavaNatives
{
    public static native boolean    callNativeGetLoadedStatus();
    public static native void       callNativeSetInfo( String info );
    public static native void       callNativeSetAdvancedInfo( String advInfo );
    public static native void       callNativeReceivedHidAndroid( byte[] msg );
    /**
     * The receive loop in AndroidHidClient treats a null return as nothing to send.
     */
    public static native byte[]     callNativeGetDataToSend();
    public static native void       callNativeSetConnectionStatus( boolean status );
    public static native void       callNativePermissionResult( boolean result );
}
