/*
 * Wraps a Vector of TextContentMergedCells that starts empty.
 */
package com.zk.st;

import java.util.Vector;

public class MultiTcmerged {
	//储存合并单元格信息
	Vector<TextContentMergedCells> tcmerged=new Vector<TextContentMergedCells>();
	
	public MultiTcmerged(){
	}
	
	
}
