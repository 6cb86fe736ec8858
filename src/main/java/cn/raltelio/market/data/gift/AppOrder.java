package cn.raltelio.market.data.gift;

import java.io.Serializable;

public class AppOrder extends AppInfo implements Serializable, Comparable {
	private int priority;// 优先级
	private int level;
	private long sizeA;
	private long sizeB;
	private long counter;
	private long timeA;
	private long timeB;
	private boolean starred;
	private boolean flagI;
	private long timeC;
	private boolean flagK;
	private boolean flagL;
	private int countM;
	private int countN;

	public int getCountN() {
		return countN;
	}

	public int getCountM() {
		return countM;
	}

	public boolean isFlagL() {
		return flagL;
	}

	public boolean isFlagK() {
		return flagK;
	}

	public long getTimeC() {
		return timeC;
	}

	public boolean isFlagI() {
		return flagI;
	}

	/**
	 * 先按 flagK 排序，再按优先级（2 优先），最后按 timeC 从大到小排序
	 */
	public int compareOrder(AppOrder order) {
		// The rules apply in order. First, flagK false comes before true. Next, when the
		// priorities differ, the side with priority 2 comes first. Otherwise the larger timeC
		// comes first. Differing priorities where neither is 2, such as 1 and 3, fall through to
		// timeC; a 2 beats a 3 as it beats a 1. The initial -1 is always overwritten.
		int comp = -1;
		if (!this.flagK && order.isFlagK()) {
			comp = -1;
		} else if (this.flagK && !order.isFlagK()) {
			comp = 1;
		} else if (this.priority != order.getPriority()
				&& this.priority == 2) {
			comp = -1;
		} else if (this.priority != order.getPriority()
				&& order.getPriority() == 2) {
			comp = 1;
		} else {
			if (this.timeC - order.getTimeC() > 0) {
				comp = -1;
			} else if (this.timeC - order.getTimeC() < 0) {
				comp = 1;
			} else {
				comp = 0;
			}
		}
		return comp;
	}

	public int getPriority() {
		return priority;
	}

	public long getSizeA() {
		return sizeA;
	}

	public long getSizeB() {
		return sizeB;
	}

	public long getTotalSize() {
		return sizeB + sizeA;
	}

	public boolean isStarred() {
		return starred;
	}

	public int getLevel() {
		return level;
	}

	public long getCounter() {
		return counter;
	}

	public long getTimeB() {
		return timeB;
	}

	public long getTimeA() {
		return timeA;
	}

	public void setFlagL(boolean flagL) {
		this.flagL = flagL;
	}

	/**
	 * Throws ClassCastException when given anything other than an AppOrder.
	 */
	@Override
	public int compareTo(Object appOrder) {
		return compareOrder((AppOrder) appOrder);
	}

	public void setFlagK(boolean flagK) {
		this.flagK = flagK;
	}

	public void setFlagI(boolean flagI) {
		this.flagI = flagI;
	}

	public void setTimeC(long timeC) {
		this.timeC = timeC;
	}

	public void setStarred(boolean starred) {
		this.starred = starred;
	}

	public void setCountN(int countN) {
		this.countN = countN;
	}

	public void setSizeA(long sizeA) {
		this.sizeA = sizeA;
	}

	public void setCountM(int countM) {
		this.countM = countM;
	}

	public void setSizeB(long sizeB) {
		this.sizeB = sizeB;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Adds to the current value, whereas setCounter replaces it.
	 */
	public void addCounter(long counter) {
		this.counter += counter;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setCounter(long counter) {
		this.counter = counter;
	}

	public void setTimeB(long timeB) {
		this.timeB = timeB;
	}

	public void setTimeA(long timeA) {
		this.timeA = timeA;
	}

}
