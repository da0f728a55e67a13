/*
 * Gives each subclass a sharedData field set to the shared singleton.
 */
package com.talnerex.gaiav2;

public class BaseJavaModule {
    public SharedDataJavaModule sharedData;

    public BaseJavaModule() {
        sharedData = SharedDataJavaModule.getInstance();
    }
}
