package com.talnerex.gaiav2;

public class Utils {
  // Debug logging is disabled.
  public static void logDebug(String tag, String message) {}
}
