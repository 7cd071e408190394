/*
 * Creates one instance each of CommondUtils, EDFMoudle and JPushModule on the React context it is
 * given, and registers no view managers.
 */
package com.galsaza.meetsleep;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Hands the app's native modules to React Native: the host lists this package in getPackages(). */
public class NativeModulesPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds new instances, and ReactHostExample keeps this list order, which
        // ModulesTest checks by module name.
        return Arrays.<NativeModule>asList(new CommondUtils(reactContext), new EDFMoudle(reactContext),
                new JPushModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
