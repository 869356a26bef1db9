/*
 * A merged range from corner (x1,y1) to corner (x2,y2), using zero-based columns and rows, with
 * the text at the first corner.
 */
package com.zk.st;

public class TextContentMergedCells {
	//储存合并单元格信息
	String con="";//内容
	int x1=0,y1=0,x2=0,y2=0;
	
	public TextContentMergedCells(){}
	
	
}
