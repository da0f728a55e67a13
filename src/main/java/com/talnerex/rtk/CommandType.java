package com.talnerex.rtk;

/**
 * The kinds of headset commands whose promises CommandPromises keeps apart.
 */
public enum CommandType {
  EQ
}
