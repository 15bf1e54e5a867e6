/*
 * Reports the platform target as the fixed string "forge" for shared code.
 */
package architectury_inject_wmb_common_17cf13ab22e64bc5b305d18d40c6ac94_95bb5bf3ec3d24fdf0a60f2cf47ff37d03867a1775c8d05e52bb81c26a0da354wmbcommon12SNAPSHOTdevjar;

public final class PlatformMethods {
   public static String getCurrentTarget() {
      return "forge";
   }
}
