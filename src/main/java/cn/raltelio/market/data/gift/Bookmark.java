/*
 * A plain serializable pair of an id and a name; name stays null until setName is called.
 */
package cn.raltelio.market.data.gift;

import java.io.Serializable;

/**
 * 书签类
 *
 */
public class Bookmark implements Serializable {
	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
