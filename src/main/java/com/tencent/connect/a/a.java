/*
 * Reads an enable setting for an app id and passes it, through reflection, to the stored method f,
 * then reports events through the stored method d. All of it is gated by the static flag g, and
 * every reflection failure is printed and otherwise ignored.
 */
package com.tencent.connect.a;

import android.content.Context;

import com.tencent.open.d.c;

import java.lang.reflect.Method;

public class a {
  private static Class<?> b = null;
  private static Method d = null;

  private static Class<?> a = null;
  private static Method c_2 = null;
  private static Method f = null;
  private static Method e = null;

  private static boolean g = false;

  /**
   * Refreshes the enable switch through b first, then passes context, k and the kv array to d as
   * three arguments.
   */
  public static void a(Context context, com.tencent.connect.b.a appid, String k, String... kv) {
    if(g) {
      b(context, appid);
      try {
        d.invoke(b, context, k, kv);
      } catch(Exception ex) {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Returns true unless the lookup for the key Common_ta_enable reports false.
   */
  public static boolean a(Context context, com.tencent.connect.b.a appid) {
    boolean result = true;
    if(!c.a(context, appid.a()).b("Common_ta_enable")) {
      result = false;
    }
    return result;
  }

  public static void b(Context context, com.tencent.connect.b.a appid) {
    try {
      if(com.tencent.connect.a.a.a(context, appid)) {
        f.invoke(a, new Object[]{true});
      } else {
        f.invoke(a, new Object[]{false});
      }
    } catch(Exception ex) {
      ex.printStackTrace();
    }
  }
}
