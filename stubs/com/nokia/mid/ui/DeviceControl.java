// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the phone's lights and
// vibrator are a device, so these calls do nothing here.
package com.nokia.mid.ui;

public class DeviceControl {
  /**
   * Does nothing in this stub, unlike Nokia's, which sets the lights.
   */
  public static void setLights(int light, int level) {
  }

  public static void startVibra(int frequency, long duration) {
  }
}
