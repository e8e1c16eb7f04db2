// Stand-in for the host library's registrar interface, which loads this plug-in.
package com.pushwoosh.internal.registrar;

public interface PushRegistrar {
    void init();

    void checkDevice(String appId) throws Exception;

    void registerPW();

    void unregisterPW();
}
