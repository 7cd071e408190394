/*
 * Drives the native modules through ReactHostExample under Robolectric, calling their React
 * methods as JavaScript would and reading the callbacks' answers and the emitted events. It covers
 * screen orientation, the location switch, the WeChat response broadcast and image sharing, the
 * time entry of a sleep JSON file, and JPush registration. Each answer row starts with the
 * Callback parameter's name, then its values.
 */
package com.galsaza.meetsleep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ModulesTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own host with
     * initialized modules and an empty events list.
     */
    private final ReactHostExample host = new ReactHostExample();

    @Test
    public void javaScriptFindsEachModuleByName() {
        List<String> names = new ArrayList<>();
        host.modules.forEach(module -> names.add(module.getName()));
        // List.of compares in order, so this also pins the order that createNativeModules returns.
        assertEquals(List.of("CommondUtils", "EDFMoudle", "JPushModule"), names);
    }

    @Test
    public void screenTurnsToLandscapeAndPortrait() throws Exception {
        host.call("CommondUtils", "changeAppScreenToLandScape");
        // The module must reach the activity the host resumed, since the requested orientation is
        // read back from it.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
        host.call("CommondUtils", "changeAppScreenToPortrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.getRequestedOrientation());
    }

    @Test
    public void isLocationEnabledAnswersTheSwitch() throws Exception {
        LocationManager lm = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        // The Robolectric shadow flips the location switch that the module reads, so the same call
        // answers false and then true.
        shadowOf(lm).setLocationEnabled(false);
        assertArrayEquals(new Object[] {"callback", false}, host.call("CommondUtils", "isLocationEnabled").get(0));
        shadowOf(lm).setLocationEnabled(true);
        assertArrayEquals(new Object[] {"callback", true}, host.call("CommondUtils", "isLocationEnabled").get(0));
    }

    @Test
    public void weChatResponseReachesEveryLiveContextOnly() {
        // A second live context, so the static handleWXResp has two hosts to reach.
        ReactHostExample other = new ReactHostExample();
        JavaOnlyMap resp = JavaOnlyMap.of("errCode", 0);
        CommondUtils.handleWXResp(resp);
        assertArrayEquals(new Object[] {"WeChat_Resp", resp}, host.events.get(0));
        assertArrayEquals(new Object[] {"WeChat_Resp", resp}, other.events.get(0));

        // modules.get(0) is CommondUtils by the package's order; destroying it takes this host out
        // of the broadcast, so only the other host gets the second response: 1 event here, 2
        // there.
        host.modules.get(0).onCatalystInstanceDestroy();
        CommondUtils.handleWXResp(resp);
        assertEquals(1, host.events.size());
        assertEquals(2, other.events.size());
    }

    @Test
    public void imageIsSharedToChatAndMoments() throws Exception {
        File image = folder.newFile("shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 400 by 300 image; the width of 400 is checked after sending to show the full image
            // goes out, while the thumbnail only has to decode.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
        String[] methods = {"shareToWxFriend", "shareToWxTimeline"};
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(new Object[] {"callback", "0"}, host.call("CommondUtils", methods[i], image.getPath()).get(0));
            // The share starts an activity in WeChat's package, and the request is rebuilt from
            // that Intent's extras to check the scene and the image data.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.tencent.mm", intent.getComponent().getPackageName());
            SendMessageToWX.Req req = new SendMessageToWX.Req(intent.getExtras());
            assertEquals(scenes[i], req.scene);
            byte[] sent = ((WXImageObject) req.message.mediaObject).imageData;
            assertEquals(400, BitmapFactory.decodeByteArray(sent, 0, sent.length).getWidth());
            assertNotNull(BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length));
        }
        // An empty path answers "-1" through the same callback.
        assertArrayEquals(new Object[] {"callback", "-1"}, host.call("CommondUtils", "shareToWxFriend", "").get(0));
    }

    @Test
    public void parseMSDataTimeAnswersTheTimeEntry() throws Exception {
        File json = folder.newFile("sleep.json");
        // The time entry, op_code 0, is not the first item, so the parse has to search the array
        // for it.
        Files.writeString(json.toPath(), "[{\"op_code\":1,\"data\":[5,6,7]},{\"op_code\":0,\"data\":[1700000000,1700003600]}]");
        Object[] answer = host.call("EDFMoudle", "parseMSDataTime", json.getPath()).get(0);
        assertEquals("onSuccess", answer[0]);
        assertEquals(1700000000, ((ReadableMap) answer[1]).getInt("startTime"));
        assertEquals(1700003600, ((ReadableMap) answer[1]).getInt("endTime"));
    }

    @Test
    public void parseMSDataTimeAnswersMinusOneWithoutATime() throws Exception {
        File json = folder.newFile("notime.json");
        Files.writeString(json.toPath(), "[{\"op_code\":1,\"data\":[5,6,7]}]");
        // A file with no op_code 0 entry answers onError with code "-1"; a missing file and
        // truncated JSON also give "-1".
        assertArrayEquals(new Object[] {"onError", "-1", "没有读取时间数据"},
                host.call("EDFMoudle", "parseMSDataTime", json.getPath()).get(0));
        assertEquals("-1", host.call("EDFMoudle", "parseMSDataTime", "/no/such.json").get(0)[1]);
        Files.writeString(json.toPath(), "[{\"op_code\":0,\"data\":[1,");
        assertEquals("-1", host.call("EDFMoudle", "parseMSDataTime", json.getPath()).get(0)[1]);
    }

    @Test
    public void jPushRegistersAndKeepsItsId() throws Exception {
        host.call("JPushModule", "initJPush");
        Object[] id = host.call("JPushModule", "getRegistrationID").get(0);
        assertFalse(((String) id[1]).isEmpty());
        // Initializing again keeps the registration ID answered before.
        host.call("JPushModule", "initJPush");
        assertArrayEquals(id, host.call("JPushModule", "getRegistrationID").get(0));

        // The static sendEvent reaches the host's context and arrives as one event: its name, then
        // its data.
        JPushModule.sendEvent("notification", "hello");
        assertArrayEquals(new Object[] {"notification", "hello"}, host.events.get(0));
    }
}
