/*
 * Builds a gift list query for Gift.aspx from page, app id and key. requestGift starts it with
 * GiftList as the reply type and a GiftTask that is told the page number.
 */
package cn.raltelio.market.request;

import android.content.Context;

import cn.raltelio.market.data.gift.GiftList;
import cn.raltelio.market.response.GiftTask;
import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;
import cn.raltelio.market.util.http.request.RequestManager;

public class GiftRequest extends ApiRequest {

    public GiftRequest(Class<? extends ApiResponse> responseClass, int page, long appId, String key) {
        this.responseClass = responseClass;
        path = "Gift.aspx";

        params.put("Page", "" + page);
        params.put("AppId", "" + appId);
        params.put("Key", "" + key);
    }

    public static void requestGift(Context context, int page, long appId, String key) {

        GiftRequest gift = new GiftRequest(GiftList.class, page, appId, key);
        GiftTask task = new GiftTask();
        // The task gets the same page number that the request sends, so both refer to one page.
        task.setPage(page);
        RequestManager.startTask(context, gift, task);
    }
}
