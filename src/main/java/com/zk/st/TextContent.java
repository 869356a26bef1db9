/*
 * One cell's text with its zero-based column x and row y, as filled by Openexcel.
 */
package com.zk.st;

public class TextContent {
	//储存单元格中信息
	String con="";
	int x=0,y=0;
	public TextContent(){}

}
