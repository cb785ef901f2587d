/*
 * Serializable progress record for one cartoon, identified by cartoonId.
 */
package com.meltalia.data;

import java.io.Serializable;

public class SkipInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public int cartoonId;
	public long currentLength; // 进度条
	public long totalLength; // 进度条总长度
}
