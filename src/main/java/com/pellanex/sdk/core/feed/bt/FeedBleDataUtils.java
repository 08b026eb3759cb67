/*
 * Case data that comes over BLE (command 75): the bytes after the data type are one framed case
 * message, decoded by ScreenCaseDataParser and logged.
 */
package com.pellanex.sdk.core.feed.bt;

import bm.Logger;

import com.pellanex.sdk.core.device.bt.entity.BleData;
import com.welmedex.ai.casecmd.ParseResult;
import com.welmedex.ai.casecmd.ScreenCaseDataParser;

import java.util.Arrays;

public class FeedBleDataUtils {
    private static final String TAG = "FeedBleDataUtils";

    public static void parseCmdBtEcase(BleData bleData) {
        byte[] datas = bleData.getBlePayload().getDatas();
        ParseResult result = new ScreenCaseDataParser().parse(Arrays.copyOfRange(datas, Math.min(1, datas.length), datas.length));
        Logger.i(TAG, "case data--" + result);
    }
}
