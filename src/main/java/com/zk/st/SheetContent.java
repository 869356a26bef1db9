/*
 * Holds one sheet's cells; craetxls writes each SheetContent's textcont as one sheet, and the
 * constructor creates all three vectors empty.
 */
package com.zk.st;

import java.util.Vector;

public class SheetContent {
	//表格类，每个excel有多个表，每个表中有多个单元格，将每个表放入表数组中
	//表格中的所有单元格
	Vector<TextContent> textcont;
	Vector<Integer> textlocx,textlocy;
	int x,y;
	public SheetContent(){
		textlocx=new Vector<Integer>();
		textlocy=new Vector<Integer>();
		textcont=new Vector<TextContent>();
	}
}
