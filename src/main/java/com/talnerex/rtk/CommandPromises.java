package com.talnerex.rtk;

import android.os.SystemClock;

import com.facebook.react.bridge.Promise;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Promises waiting for the headset's answer, by command type and key. Answers come in the order
 * the commands were sent, so pop settles the oldest promise waiting under that key.
 */
public class CommandPromises {
  private static class Pending {
    final CommandType type;
    final int key;
    final Promise promise;
    final long since = SystemClock.elapsedRealtime();

    Pending(CommandType type, int key, Promise promise) {
      this.type = type;
      this.key = key;
      this.promise = promise;
    }
  }

  private final List<Pending> mPending = new ArrayList<>();

  public synchronized void pushEq(int key, Promise promise) {
    mPending.add(new Pending(CommandType.EQ, key, promise));
  }

  public Promise popEq(int key) {
    return pop(CommandType.EQ, key);
  }

  /**
   * @return The oldest promise waiting under the type and key, or null when none waits.
   */
  public synchronized Promise pop(CommandType type, int key) {
    for (Iterator<Pending> it = mPending.iterator(); it.hasNext(); ) {
      Pending pending = it.next();
      if (pending.type == type && pending.key == key) {
        it.remove();
        return pending.promise;
      }
    }
    return null;
  }

  /**
   * Drops every waiting promise without settling it.
   */
  public synchronized void clear() {
    mPending.clear();
  }

  /**
   * Rejects and drops the promises that have waited longer than the timeout (ms).
   */
  public synchronized void removeIfTimeout(long timeout) {
    long now = SystemClock.elapsedRealtime();
    for (Iterator<Pending> it = mPending.iterator(); it.hasNext(); ) {
      Pending pending = it.next();
      if (now - pending.since > timeout) {
        it.remove();
        pending.promise.reject(new Exception("Command timed out"));
      }
    }
  }
}
