/*
 * Holds the fields shared by API replies and fills them from a JSON object string. parseJson
 * assigns a field only when its key is present and not JSON null, so a missing key leaves the
 * field at its default: zero, null, or "" for author. The "Data" value is handed over last, as
 * text, to setData, which does nothing here; subclasses parse their own payload there after all
 * common fields are already set. The setters let callers adjust page, row count, class, app and
 * love values after parsing.
 */
package cn.raltelio.market.util.http.request;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述: 表示Api返回的数据
 */
public class ApiResponse implements Serializable{

	private int code;

	private String message;

	private int pageIndex;

	private int rowCount;

	private long classId;
	
	private String titles;
	
	private long appId;
	
	private String title;
	
	private String cover;
	
	private String content;
	
	private String postDate;
	
	private int love;
	
	private int hits;
	
	private int messageTotal;
	
	/**
	 * Defaults to "", so getAuthor never returns null unless the reply sends an Author value that
	 * parses to one.
	 */
	private String author = "";

	public String getTitle() {
		return title;
	}

	public String getCover() {
		return cover;
	}

	public int getLove() {
		return love;
	}

	public int getHits() {
		return hits;
	}

	public String getContent() {
		return content;
	}

	public String getPostDate() {
		return postDate;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getRowCount() {
		return rowCount;
	}

	public long getClassId() {
		return classId;
	}
	
	public String getTitles() {
		return titles;
	}

	public String getAuthor() {
		return author;
	}

	public int getMessageTotal() {
		return messageTotal;
	}

	public void setAppId(long appId){
		this.appId = appId;
	}
	
	public long getAppId() {
		return appId;
	}
	
	public void setLove(int love){
		this.love = love;
	}

	/**
	 * 解析Data字段，由子类实现
	 */
	public void setData(String Data) throws JSONException{
		
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}
	
	/**
	 * Throws JSONException when jsonStr is not a JSON object or a present key has an unusable
	 * type, e.g. "Code":"abc" fails getInt; fields assigned before the failing key keep their new
	 * values. The numeric text "5" is coerced and accepted.
	 */
	public void parseJson(String jsonStr) throws JSONException{
		JSONObject jsonObj = new JSONObject(jsonStr);
		
		if(!jsonObj.isNull("Code")){
			this.code = jsonObj.getInt("Code");
		}
		if(!jsonObj.isNull("Message")){
			this.message = jsonObj.getString("Message");
		}
		
		if(!jsonObj.isNull("PageIndex")){
			this.pageIndex = jsonObj.getInt("PageIndex");
		}
		
		if(!jsonObj.isNull("RowCount")){
			this.rowCount = jsonObj.getInt("RowCount");
		}
		
		if(!jsonObj.isNull("ClassId")){
			this.classId = jsonObj.getLong("ClassId");
		}
		
		if(!jsonObj.isNull("Titles")){
			this.titles = jsonObj.getString("Titles");
		}
		
		if(!jsonObj.isNull("AppId")){
			this.appId = jsonObj.getLong("AppId");
		}
		
		if(!jsonObj.isNull("Title")){
			this.title = jsonObj.getString("Title");
		}
		
		if(!jsonObj.isNull("Cover")){
			this.cover = jsonObj.getString("Cover");
		}
		
		if(!jsonObj.isNull("Content")){
			this.content = jsonObj.getString("Content");
		}
		
		if(!jsonObj.isNull("PostDate")){
			this.postDate = jsonObj.getString("PostDate");
		}
		
		if(!jsonObj.isNull("Love")){
			this.love = jsonObj.getInt("Love");
		}
		
		if(!jsonObj.isNull("Hits")){
			this.hits = jsonObj.getInt("Hits");
		}
		
		if(!jsonObj.isNull("Author")){
			this.author = jsonObj.getString("Author");
		}
		
		if(!jsonObj.isNull("MessageTotal")){
			this.messageTotal = jsonObj.getInt("MessageTotal");
		}
		
		// getString turns a nested array or object into its JSON text, so {"Data":[1,2]} passes
		// "[1,2]" to setData for a subclass to parse again.
		if(!jsonObj.isNull("Data")){
			this.setData(jsonObj.getString("Data"));
		}
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public void setClassId(long classId) {
		this.classId = classId;
	}
	
}
