/*
 * Sends a LoveAlbum action for one album to Post.aspx, carrying only the album id and no user
 * field.
 */
package cn.raltelio.market.request;

import cn.raltelio.market.util.http.request.ApiRequest;
import cn.raltelio.market.util.http.request.ApiResponse;

public class AlbumLoveRequest extends ApiRequest {

	public AlbumLoveRequest(Class<? extends ApiResponse> responseClass, long albumId) {
		this.responseClass = responseClass;
		path = "Post.aspx";
		
		params.put("Act", "LoveAlbum");
		params.put("AlbumId", "" + albumId);
	}
}
