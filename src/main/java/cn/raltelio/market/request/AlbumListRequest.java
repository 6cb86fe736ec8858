/*
 * Requests one page of the album list from AlbumList.aspx in the given sort order; a null sort is
 * sent as the text "null".
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AlbumListRequest extends ApiRequest {

	public AlbumListRequest(Class<? extends ApiResponse> responseClass, String sort, int page) {
		this.responseClass = responseClass;
		path = "AlbumList.aspx";
		
		params.put("Sort", "" + sort);
		params.put("Page", "" + page);
	}
}
