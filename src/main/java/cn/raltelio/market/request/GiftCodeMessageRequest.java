/*
 * Asks Post.aspx, through Act=GetGiftCodeMessage, for the message attached to a gift code, keyed
 * by user id and gift id.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class GiftCodeMessageRequest extends ApiRequest {

    public GiftCodeMessageRequest(Class<? extends ApiResponse> responseClass, String userId, int giftId) {
        this.responseClass = responseClass;
        path = "Post.aspx";

        params.put("Act", "GetGiftCodeMessage");
        params.put("UserId", "" + userId);
        params.put("GiftId", "" + giftId);
    }
}
