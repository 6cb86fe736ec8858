/*
 * Requests one page of an album's contents from AlbumView.aspx, identified by album id and page
 * number.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AlbumViewRequest extends ApiRequest {

	public AlbumViewRequest(Class<? extends ApiResponse> responseClass, long albumId, int page) {
		this.responseClass = responseClass;
		path = "AlbumView.aspx";

		
		params.put("AlbumId", "" + albumId);
		params.put("Page", "" + page);
	}
}
