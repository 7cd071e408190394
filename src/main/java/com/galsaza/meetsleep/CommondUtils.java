/*
 * Exposes native helpers to React Native JavaScript: screen orientation changes, sharing a local
 * image to WeChat chats or timeline, and checking whether location is enabled. Results go back
 * through JavaScript callbacks, with sharing answering "0" or "-1". Each module instance joins a
 * static list when initialized and leaves it when destroyed, so the static handleWXResp can emit
 * WeChat responses as "WeChat_Resp" events on every live instance. Sharing checks the path,
 * decodes the bitmap, creates the WeChat handle on first use, then sends an image message with a
 * thumbnail.
 */
package com.galsaza.meetsleep;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class CommondUtils extends ReactContextBaseJavaModule {
    private ReactApplicationContext reactContext;
    /**
     * Shared by all instances; it holds only modules between initialize and
     * onCatalystInstanceDestroy, so events never target a torn-down context.
     */
    private static ArrayList<CommondUtils> modules = new ArrayList<>();
    private IWXAPI wxapi = null;
    /** The app's WeChat AppID, a setting: replace this placeholder with the one WeChat gave the app. */
    static final String WX_APP_ID = "wx_app_id_placeholder";
    /** Thumbnail side in pixels: WeChat refuses thumbData over 64 KB. */
    private static final int THUMB_SIZE = 100;

    public CommondUtils(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    @NonNull
    public String getName() {
        return "CommondUtils";
    }


    @Override
    public void initialize() {
        super.initialize();
        modules.add(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (wxapi != null) {
            wxapi = null;
        }
        modules.remove(this);
    }


    /**
     * Static so code with no module reference can forward a response; with no registered module
     * the event is dropped.
     */
    public static void handleWXResp(WritableMap resp) {
        for (CommondUtils module : modules) {
            module.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("WeChat_Resp", resp);
        }
    }

    @ReactMethod
    public void changeAppScreenToLandScape() {
        reactContext.getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @ReactMethod
    public void changeAppScreenToPortrait() {
        reactContext.getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @ReactMethod
    public void shareToWxFriend(@Nullable String imgPath, Callback callback) {
        // An empty or null path is rejected before any file access, giving the same "-1" as a
        // failed decode.
        if (imgPath == null || imgPath.length() == 0) {
            callback.invoke("-1");
            return;
        }
        shareImageToWx(imgPath, SendMessageToWX.Req.WXSceneSession, callback);
    }

    @ReactMethod
    public void shareToWxTimeline(@Nullable String imgPath, Callback callback) {
        if (imgPath == null || imgPath.length() == 0) {
            callback.invoke("-1");
            return;
        }
        shareImageToWx(imgPath, SendMessageToWX.Req.WXSceneTimeline, callback);
    }

    /** Answers "0" when the request is handed to WeChat, "-1" when it is not. */
    private void shareImageToWx(String imgPath, int scene, Callback callback) {
        // Returns null for a missing or undecodable file, which is answered with "-1" before any
        // WeChat handle is created.
        Bitmap bmp = BitmapFactory.decodeFile(imgPath);
        if (bmp == null) {
            callback.invoke("-1");
            return;
        }
        // Created and registered once per module instance; destruction clears it, so the next
        // share creates it again.
        if (wxapi == null) {
            wxapi = WXAPIFactory.createWXAPI(reactContext, WX_APP_ID, false);
            wxapi.registerApp(WX_APP_ID);
        }
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bmp));
        // Scaling ignores aspect ratio, so a 1080x1920 photo becomes a stretched 100x100
        // thumbnail.
        msg.thumbData = Bitmap2Bytes(Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Millisecond timestamp makes the transaction differ between shares sent at different
        // times.
        req.transaction = "img" + System.currentTimeMillis();
        req.message = msg;
        req.scene = scene;
        // Reports only whether sendReq accepted the request, not whether the user finished
        // sharing.
        callback.invoke(wxapi.sendReq(req) ? "0" : "-1");
    }

    public byte[] Bitmap2Bytes(Bitmap bm) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect on the bytes.
        bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return baos.toByteArray();
    }

    @ReactMethod
    public void isLocationEnabled(Callback callback) {
        // API 28 and up read the overall location switch; older versions check only the GPS
        // provider, so network-only location reports false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager lm = (LocationManager) this.reactContext.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isLocationEnabled();
            callback.invoke(gps_enabled);
        } else {
            LocationManager lm = (LocationManager) this.reactContext.getSystemService(Context.LOCATION_SERVICE);
            boolean gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            callback.invoke(gps_enabled);
        }
    }
}
