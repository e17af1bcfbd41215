/*
 * Static helpers that each wrap one platform constructor, building a route discovery preference
 * builder or a class loader; the three no-argument methods do nothing.
 */
package com.google.android.gms.common.util;

import android.media.RouteDiscoveryPreference;

import dalvik.system.DelegateLastClassLoader;

import java.util.List;

public final class zzc$$ExternalSyntheticApiModelOutline0 {

  public static RouteDiscoveryPreference.Builder m(List list, boolean activeScan) {
    return new RouteDiscoveryPreference.Builder(list, activeScan);
  }

  /**
   * The returned loader searches dexPath before the parent, reversing the usual parent-first
   * lookup order.
   */
  public static DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
    return new DelegateLastClassLoader(dexPath, parent);
  }

  public static void m() {}
  
  public static void m$1() {}

  public static void m$2() {}
}
