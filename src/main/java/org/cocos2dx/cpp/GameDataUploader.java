/*
 * Sends pay and active statistics as JSON requests, one synchronous round trip through
 * JsonHttpClient.send per call, and reports the outcome as a boolean. Both methods fill their
 * request with a device id, the given channel, the package name and the game id. Neither method
 * throws: every failure, including a null response, ends in false.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.desktop.request.GameActiveRequest;
import com.desktop.request.GamePayRequest;
import com.desktop.response.GameResponse;
import com.kyo.codec.JsonHttpClient;

/**
 * 该类用来统计信息。<br/>
 * 需要写在java层的一些信息发送
 *
 */
public final class GameDataUploader {

    /**
     * Both endpoint URLs are built from this root when the class loads, so changing it moves both
     * uploads.
     */
    static final String upload_get_root_path = "http://stats.example:54104/desktop";
    static final String gamePayUrl = upload_get_root_path + "/game_pay";
    static final String gameActiveUrl = upload_get_root_path + "/game_active";

    /**
     * Prefers the SIM subscriber id and falls back to the secure ANDROID_ID setting when that id
     * is null or empty, so the id's source can differ between devices.
     */
    private static String getDeviceId(Context context) {
        String deviceId;
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (TextUtils.isEmpty(deviceId = tm.getSubscriberId())) {
            deviceId = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }

    /**
     * 直接发一次支付数据。
     * 
     * @return 是否发送成功
     *
     */
    public static boolean uploadGamePayData(Context context, String channel,
            String gameId, int price) {
        // Any exception from building or sending the request is caught below, so this method
        // returns false instead of throwing.
        try {
            GamePayRequest request = new GamePayRequest();
            request.setDeviceId(getDeviceId(context));
            request.setChannel(channel);
            request.setPackageName(context.getPackageName());
            request.setGameId(gameId);
            // The pay type is fixed at 3 for every upload, and the price is passed through from
            // the caller unchanged.
            request.setPayType(3);
            request.setPrice(price);

            GameResponse response = JsonHttpClient.send(gamePayUrl, request,
                    GameResponse.class);

            if (response == null) {
                Log.e("uploader", "uploadGamePayData, response == null");
                return false;
            } else {
                Log.d("uploader", "uploadGamePayData, response:" + response);
                int retCode = response.getRetCode();
                // Only a return code of exactly 200 counts as success; any other code falls
                // through to the final false.
                if (retCode == 200) {
                    return true;
                }
            }

        } catch (Exception e) {
            Log.e("uploadGamePayData", "---uploadActiveData---e:" + e);
        }
        return false;
    }

    /**
     * 直接发一次用户活跃数据。 <br/>
     * 
     * @return 是否发送成功
     *
     */
    public static boolean uploadActiveData(Context context, String channel,
            String gameId) {
        // Same flow as the pay upload, without pay type or price: true only for a non-null
        // response whose return code is 200.
        try {
            GameActiveRequest request = new GameActiveRequest();
            request.setDeviceId(getDeviceId(context));
            request.setChannel(channel);
            request.setPackageName(context.getPackageName());
            request.setGameId(gameId);

            GameResponse response = JsonHttpClient.send(gameActiveUrl, request,
                    GameResponse.class);

            if (response == null) {
                Log.e("uploader", "uploadActiveData, response == null");
                return false;
            } else {
                Log.d("uploader", "uploadActiveData, response:" + response);
                int retCode = response.getRetCode();
                if (retCode == 200) {
                    return true;
                }
            }

        } catch (Exception e) {
            Log.e("uploadActiveData", "---uploadActiveData---e:" + e);
        }
        return false;
    }
}
