/*
 * Reports a hit on one album to Count.aspx with Act=AlbumHits, sending the album id as decimal
 * text.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AlbumHitsRequest extends ApiRequest {

	public AlbumHitsRequest(Class<? extends ApiResponse> responseClass, long albumId) {
		this.responseClass = responseClass;
		path = "Count.aspx";
		
		params.put("Act", "AlbumHits");
		params.put("AlbumId", "" + albumId);
	}
	
}
