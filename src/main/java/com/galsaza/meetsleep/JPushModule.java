/*
 * Bridges the JPush SDK to React Native: JavaScript can start the SDK and read the device
 * registration ID, and native code can send string events to JavaScript through sendEvent. All
 * three use the context stored when the module is constructed.
 */
package com.galsaza.meetsleep;

import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class JPushModule extends ReactContextBaseJavaModule {
    /**
     * Static so that sendEvent, which runs without an instance, can reach the most recently
     * constructed module's context; before the first construction it is null.
     */
    private static ReactApplicationContext reactContext;

    public JPushModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "JPushModule";
    }

    @ReactMethod
    private void initJPush(){
        JPushInterface.setDebugMode(true);
        JPushInterface.init(reactContext);
    }

    @ReactMethod
    private void getRegistrationID(Callback callBack){
        String id = JPushInterface.getRegistrationID(reactContext);
        callBack.invoke(id);
    }

    //与RN交互 发送事件
    public static void sendEvent(String eventName, String params) {
        // With a null context this throws; the Throwable is only logged, so the event is dropped.
        try{
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, params);
        }catch(Throwable e){
            Log.e("sendEvent error:",e.getMessage());
        }
    }
}
