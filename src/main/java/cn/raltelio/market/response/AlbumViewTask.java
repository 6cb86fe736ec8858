/*
 * Request task for one album's details, holding an album id fixed at construction and read through
 * getAlbumId.
 */
package cn.raltelio.market.response;

import cn.raltelio.market.util.http.request.RequestTask;

/**
 * 专题详情
 */
public class AlbumViewTask extends RequestTask {

	private long albumId;
	
	/**
	 * The album id is stored as given; it is not validated.
	 */
	public AlbumViewTask(long albumId){
		this.albumId = albumId;
	}
	
	public long getAlbumId(){
		return this.albumId;
	}
}
