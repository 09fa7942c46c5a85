// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves: only what the
// game calls. The vibrator is the phone's own device; this stand-in has none and does nothing.
package com.nokia.mid.ui;

public class DeviceControl
{
    public static void startVibra(int frequency, long duration)
    {
    }
}
