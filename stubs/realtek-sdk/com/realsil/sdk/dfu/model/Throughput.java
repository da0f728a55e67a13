// Stand-in for the Realtek SDK (not served by any registry): only the members this project calls.
package com.realsil.sdk.dfu.model;

/** Handed with process states; this stand-in measures none and hands null. */
public class Throughput {
}
