package com.talnerex.airoha;

import com.facebook.react.bridge.Promise;

import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Promises waiting for an SDK answer, by request key. Answers come in the order of the requests, so
 * pop returns the oldest promise waiting under the key, or null when none waits.
 */
class EqPromises {
  private final HashMap<Integer, ArrayDeque<Promise>> mPromises = new HashMap<>();

  void push(int key, Promise promise) {
    mPromises.computeIfAbsent(key, k -> new ArrayDeque<>()).add(promise);
  }

  Promise pop(int key) {
    ArrayDeque<Promise> waiting = mPromises.get(key);
    return waiting == null ? null : waiting.poll();
  }

  void clear() {
    mPromises.clear();
  }
}
