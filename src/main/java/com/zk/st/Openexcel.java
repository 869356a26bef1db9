/*
 * Reads one sheet of an .xls or .xlsx workbook into a vector of cells and a vector of merged
 * ranges, and writes sheets back out as .xls. .xls files go through jxl. .xlsx files are partly
 * unzipped under /sdcard/ST, and their worksheet, shared-string and workbook XML is parsed with
 * DOM. indexofsheet picks the sheet in both formats and must be set before readfile. Both readers
 * refill the shared fields textcont, tmcell, sheetname, columnCount and rowCount, and readfile and
 * returnmergedcell hand out copies of the two vectors.
 */
package com.zk.st;

import android.annotation.SuppressLint;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jxl.Cell;
import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class Openexcel {
	String[] sheetname;
	/**
	 * Both readers skip any cell whose zero-based column or row is 200 or more.
	 */
	private int NUM=200;//行列最大边界
    /**
     * Each holds one more than the largest kept index; a sheet with no kept cells still ends with
     * 1 and 1.
     */
    int  columnCount=0,rowCount=0;//行列数
    /**
     * Set by craetxls only after the workbook has been written and closed without an exception.
     */
    boolean ifwrite=false;
    /**
     * Zero-based: .xlsx reading opens sheet(indexofsheet+1).xml, and .xls reading calls jxl's
     * getSheet(indexofsheet).
     */
    int indexofsheet=0;
    String xlsxfile=null;//已解压的xlsx文件
    Vector<TextContent> textcont=new Vector<TextContent>();
    Vector<TextContentMergedCells> tmcell=new Vector<TextContentMergedCells>();
    TextView text=null;

    //解析xml时不加载外部实体
    private static final EntityResolver NO_EXTERNAL_ENTITY=new EntityResolver(){
        @Override
        public InputSource resolveEntity(String publicId,String systemId){
            // Each call builds a new InputSource, so the one static resolver can serve every
            // parser in the class.
            return new InputSource(new StringReader(""));
        }
    };
    
	@SuppressLint("SdCardPath")
	public Openexcel(){
		// craetxls writes into this folder and relies on it existing.
		new File("/sdcard/ST/export").mkdirs();
	}
	
	//读excel文件（xls或xlsx），filename为读取的文件的路径
    public Vector<TextContent> readfile(String filename){
    	// Picks the reader by suffix. A name ending in neither .xls nor .xlsx reads nothing and
    	// returns a copy of whatever the last read left. A name shorter than four characters, or
    	// four characters long without .xls, makes substring throw.
    	if(filename.substring(filename.length()-4).equals(".xls")){
        	readxls(filename);
        }
        else if(filename.substring(filename.length()-5).equals(".xlsx")){
        	readxlsx(filename);
        	// Only .xlsx needs this: readxls already adds cells column by column, while the XML
        	// lists them row by row.
        	recombine();
        }
        Vector<TextContent> tc=new Vector<TextContent>();
        for(int i=0;i<textcont.size();i++){
        	TextContent tcc=new TextContent();
        	tcc.x=textcont.get(i).x;
            tcc.y=textcont.get(i).y;
            // Each returned cell is a new object, so callers can change them without touching
            // textcont.
            tcc.con=new String(textcont.get(i).con);
            tc.add(tcc);
        }
        return tc;
    }
    
   
    public Vector<TextContentMergedCells> returnmergedcell(){
    	Vector<TextContentMergedCells> tmcell2=new Vector<TextContentMergedCells>();
    	for(int i=0;i<tmcell.size();i++){
    		TextContentMergedCells cell=new TextContentMergedCells();
    		cell.con=tmcell.get(i).con;
            cell.x1=tmcell.get(i).x1;
            cell.y1=tmcell.get(i).y1;
            cell.x2=tmcell.get(i).x2;
            cell.y2=tmcell.get(i).y2;
    		tmcell2.add(cell);
    	}
		return tmcell2;
    }
    
  //读xlsx，获得内容，放到textcont中
 	public void readxlsx(String filename){
 		// The archive is extracted when filename differs from the last one extracted. Another
 		// sheet of the same file parses the files already under /sdcard/ST.
 		if(!filename.equals(xlsxfile)){
			 try {
				unzip(filename);
			 } catch (Exception e2) {
				e2.printStackTrace();
				// Clearing xlsxfile forces the next call to extract again, and both vectors are
				// emptied so callers see no stale cells.
				xlsxfile=null;
				textcont.removeAllElements();
				tmcell.removeAllElements();
				return;
			 }
			 xlsxfile=filename;
		 }
		try {
			// Parse errors are only printed; if parsing fails before textcont is cleared, the
			// cells of the previous read remain.
			openxml();
		} catch (ParserConfigurationException e1) {
			e1.printStackTrace();
		} catch (SAXException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	} 
 	
 	@SuppressLint("SdCardPath")
	private void unzip(String zipFileName) throws Exception{
    	String outputDirectory="/sdcard/ST";
        // Entries whose canonical path would fall outside /sdcard/ST are passed over, as are all
        // files other than the ones selected below.
        try(ZipInputStream in=new ZipInputStream(new FileInputStream(zipFileName))){
        ZipEntry z;
        while((z=in.getNextEntry())!=null){
            String name=z.getName();
            if(z.isDirectory()){
                // Directory entry names end in a slash, which is cut off before the folder is
                // made.
                name=name.substring(0,name.length()-1);
    			File folder=new File(outputDirectory+File.separator+name);
    			if(!isInsideDirectory(outputDirectory,folder)){
    				continue;
    			}
    			folder.mkdirs();
            }
            else{
                // Only these two files and the worksheet entries are copied. The worksheet test
                // compares the first 19 characters with xl/worksheets/sheet and needs a name
                // longer than 20 characters, so at least two characters must follow the prefix.
                if(name.equals("xl/workbook.xml")||name.equals("xl/sharedStrings.xml")){
                	File file=new File(outputDirectory+File.separator+name);
                	if(!isInsideDirectory(outputDirectory,file)){
                		continue;
                	}
                	file.getParentFile().mkdirs();
                	file.createNewFile();
                	try(FileOutputStream out=new FileOutputStream(file)){
                	byte[] buffer=new byte[1024];
                	int ch=0;
                	// ZipInputStream.read returns -1 at the end of the current entry, so this loop
                	// copies exactly one file before getNextEntry moves on.
                	while((ch=in.read(buffer))!=-1){
                		out.write(buffer, 0, ch);
                		out.flush();
                	}
                	}
                }
                else
                	if(name.length()>20&&name.substring(0, 19).equals("xl/worksheets/sheet")){
                		File file=new File(outputDirectory+File.separator+name);
                		if(!isInsideDirectory(outputDirectory,file)){
                			continue;
                		}
                    	file.getParentFile().mkdirs();
                    	file.createNewFile();
                    	try(FileOutputStream out=new FileOutputStream(file)){
                    	byte[] buffer=new byte[1024];
                    	int ch=0;
                    	while((ch=in.read(buffer))!=-1){
                    		out.write(buffer, 0, ch);
                    		out.flush();
                    	}
                    	}
                	}
            }
        }
        }
    }

 	//判断目标路径是否位于输出目录之内
 	private static boolean isInsideDirectory(String baseDirectory,File target) throws IOException{
 		// Canonical paths resolve .. segments and symbolic links before the comparison. The
 		// separator is appended so that /sdcard/STX does not count as inside /sdcard/ST, while
 		// /sdcard/ST/xl does.
 		String basePath=new File(baseDirectory).getCanonicalPath();
 		String targetPath=target.getCanonicalPath();
 		return targetPath.equals(basePath)||targetPath.startsWith(basePath+File.separator);
 	}

     	public void openxml() throws ParserConfigurationException, SAXException, IOException{
     		DocumentBuilderFactory builderFactory=DocumentBuilderFactory.newInstance();
     		DocumentBuilder builder=builderFactory.newDocumentBuilder();
     		builder.setEntityResolver(NO_EXTERNAL_ENTITY);
     		// Sheet files are numbered from 1, so indexofsheet 0 opens sheet1.xml.
     		FileInputStream is=new FileInputStream("/sdcard/ST/xl/worksheets/sheet"+String.valueOf(indexofsheet+1)+".xml");
     		Document document=builder.parse(is);
     		Element element=document.getDocumentElement();
     		NodeList list=element.getElementsByTagName("sheetData");
     		Element sheetData=(Element)list.item(0);
     		list=sheetData.getElementsByTagName("row");
     		columnCount=0;
            rowCount=0;
            boolean ismc=false;//判断是否合并单元格
            textcont.removeAllElements();
     		for(int i=0;i<list.getLength();i++){
     			Element row=(Element)list.item(i);
     			NodeList list2=row.getElementsByTagName("c");
     			for(int j=0;j<list2.getLength();j++){
     				Element c=(Element)list2.item(j);
     				String r=c.getAttribute("r");//得到单元格坐标的变量
     				String v="";//得到单元格内容的变量
     				Attr t=c.getAttributeNode("t");
     				if(t!=null&&(t.getValue().equals("s")||t.getValue().equals("inlineStr"))){//如果内容是字符串
     					if(t.getValue().equals("s")){
     						// For t="s", the v text is an index into the shared strings and is
     						// looked up by position.
     						int l=Integer.valueOf(c.getElementsByTagName("v").item(0).getTextContent());
     						v=getStringofxml(l);
     					}	
     					else
     						if(t.getValue().equals("inlineStr")){
     							NodeList list3=c.getElementsByTagName("is");
     							Element iss=(Element)list3.item(0);
     							v=iss.getElementsByTagName("t").item(0).getTextContent();
     						}
     				}
     				else if(c.getElementsByTagName("v").getLength()>0){//如果内容是数字
     					v=c.getElementsByTagName("v").item(0).getTextContent();
     				}
     				else{//如果内容为空，为合并单元格
     					ismc=true;
     				}
     				if(!ismc){
     					// Turns a reference into a zero-based column and row: letters build a
     					// base-26 number and digits a decimal one. B3 gives x 2 and y 3, which
     					// become 1 and 2 after the decrements; AA10 gives column 26 and row 9.
     					char ch[]=r.toCharArray();
     					int x=0,y=0;
         				for(int k=0;k<ch.length;k++)
         					if(ch[k]>='A'){
         					   x=x*26+ch[k]-'A'+1;
         					}
         					else y=y*10+ch[k]-'0';
         				x--;
         				y--;
         				if(x<NUM&&y<NUM){
     	     				TextContent cc=new TextContent();
     	     				if(x>columnCount)
     	     					columnCount=x;
     	     				if(y>rowCount)
     	     					rowCount=y;
     	     				cc.x=x;
     	                    cc.y=y;
     	                    cc.con=v;
     	                    textcont.add(cc);
         				}
         					
     				}
     				// Reset for every cell so that one empty cell does not hide the cells after
     				// it.
     				ismc=false;
     			}
     		}
     		
     		// Merged ranges are read only after all the cells, since each range takes its text
     		// from the cell at its first corner.
     		tmcell.removeAllElements();
     		//读合并单元格信息,第一个<mergeCell ref="h8:g8"/>就是第一个合并单元格
 			list=element.getElementsByTagName("mergeCells");
 			Element mcell=(Element)list.item(0);
 			// With no mergeCells element, tmcell stays empty.
 			if(list.getLength()>0){
 	 			list=mcell.getElementsByTagName("mergeCell");
         		for(int i=0;i<list.getLength();i++){
         			Element mergecell=(Element)list.item(i);
         			String re=mergecell.getAttribute("ref");
         			String refs[]=re.split(":");
         			
         			//求ref[0]的x，y
         			char ch[]=refs[0].toCharArray();
         			int x1=0,y1=0;
         			for(int k=0;k<ch.length;k++)
     					if(ch[k]>='A'){
     					   x1=x1*26+ch[k]-'A'+1;
     					}
     					else y1=y1*10+ch[k]-'0';
         			x1--;
         			y1--;
         			
         			//求ref[1]的x，y
         			ch=refs[1].toCharArray();
         			int x2=0,y2=0;
         			for(int k=0;k<ch.length;k++)
     					if(ch[k]>='A'){
     					   x2=x2*26+ch[k]-'A'+1;
     					}
     					else y2=y2*10+ch[k]-'0';
         			x2--;
         			y2--;
         			
         			//得到合并单元格的信息
         			String con="";
         			// A first corner with no kept cell, such as an empty cell or one past the 200
         			// limit, leaves the text empty.
         			for(int j=0;j<textcont.size();j++){
         				if(textcont.get(j).x==x1&&textcont.get(j).y==y1){
     	     				con=textcont.get(j).con;
     	     				break;
     	     			}
         			}
     	     		
     	     		TextContentMergedCells tcm=new TextContentMergedCells();
     	     		tcm.y1=y1;
     	     		tcm.x1=x1;
     	     		tcm.y2=y2;
     	     		tcm.x2=x2;
     	     		tcm.con=con;
     	     		tmcell.add(tcm);
         		}
 	 		
 			}
     		// Turns the largest indexes into counts: with cells in columns 0 to 4, columnCount
     		// goes from 4 to 5.
     		columnCount++;
     		rowCount++;
     		getsheetname();
     	}
	public void getsheetname() throws ParserConfigurationException, SAXException, IOException{
		DocumentBuilderFactory builderFactory=DocumentBuilderFactory.newInstance();
		DocumentBuilder builder=builderFactory.newDocumentBuilder();
		builder.setEntityResolver(NO_EXTERNAL_ENTITY);
		FileInputStream is=new FileInputStream("/sdcard/ST/xl/workbook.xml");
		Document document=builder.parse(is);
		Element element=document.getDocumentElement();
		NodeList list=element.getElementsByTagName("sheets");
		element=(Element)list.item(0);
		list=element.getElementsByTagName("sheet");
		sheetname=new String[list.getLength()];
		for(int i=0;i<list.getLength();i++){
			element=(Element)list.item(i);
			// Names keep the order of the sheet elements in workbook.xml.
			sheetname[i]=element.getAttribute("name");
		}
	}
	
	/**
	 * Parses the whole shared-strings file on every call and returns the text of the first t
	 * element inside the l-th si element, counting from 0.
	 */
	public String getStringofxml(int l) throws ParserConfigurationException, SAXException, IOException{
		 DocumentBuilderFactory builderFactory=DocumentBuilderFactory.newInstance();
	     DocumentBuilder builder=builderFactory.newDocumentBuilder();
	     builder.setEntityResolver(NO_EXTERNAL_ENTITY);
	     FileInputStream is=new FileInputStream("/sdcard/ST/xl/sharedStrings.xml");
	     Document document=builder.parse(is);
	     Element element=document.getDocumentElement();
	     NodeList list=element.getElementsByTagName("si");
	     Element item=(Element)list.item(l);
	     return item.getElementsByTagName("t").item(0).getTextContent();
	}
	
	 //对读取到的字符内容重新排序
	 public void recombine(){
	     Vector<TextContent> tc=new Vector<TextContent>();
	     int len=textcont.size();
	     // Selection sort. Each pass finds the cell with the smallest column, and among equal
	     // columns the smallest row, then moves it from textcont to tc. Cells at (1,0), (0,2) and
	     // (0,1) come out as (0,1), (0,2) and (1,0).
	     for(int i=0;i<len;i++){
	     	int index=0;
	     	int x=textcont.get(index).x;
	     	int y=textcont.get(index).y;
	     	for(int j=0;j<textcont.size();j++){
	     		if(textcont.get(j).x<x){
	     			x=textcont.get(j).x;
	                y=textcont.get(j).y;
	                index=j;
	              }
	     		else
	     	      if(textcont.get(j).x==x&&textcont.get(j).y<y){
	     		 	x=textcont.get(j).x;
	                y=textcont.get(j).y;
	                index=j;
	     		 } 
	     	 }
	     	TextContent te=textcont.get(index);
	     	textcont.remove(index);
	     	tc.add(te);
	     } 
	     textcont=tc;
	 }
    
    //读xls ／filename为文件路径 
    public void readxls(String filename){
        try(InputStream is=new FileInputStream(filename)){
            Workbook book=Workbook.getWorkbook(is);
            
            // Names are set before the sheet is read, so a failure later in this method still
            // leaves them updated.
            sheetname=book.getSheetNames();

            Sheet sheet=book.getSheet(indexofsheet);
            int Rows=sheet.getRows();
            int Cols=sheet.getColumns();
            columnCount=0;
            rowCount=0;
            textcont.removeAllElements();
            
            // Columns form the outer loop, so cells are added column by column, and empty cells
            // are added as well.
            for(int i=0;i<Cols;i++){
            	for(int j=0;j<Rows;j++){
                    TextContent cc=new TextContent();
                    if(i<NUM&&j<NUM){
                        if(i>columnCount)
                            columnCount=i;
                        if(j>rowCount)
                            rowCount=j;
                        cc.x=i;
                        cc.y=j;
                        cc.con=sheet.getCell(i,j).getContents();
                        textcont.add(cc);
                    }
                }
            }
            
            columnCount++;
            rowCount++;
            tmcell.removeAllElements();
            // jxl gives each merged range its top-left and bottom-right cells directly. The text
            // comes from the kept cell at the top-left corner, or stays empty if there is none.
            Range[] rangeCells=sheet.getMergedCells();
            for (Range r:rangeCells) {
                TextContentMergedCells tcm=new TextContentMergedCells();
                Cell cellTop=r.getTopLeft();
                tcm.y1=cellTop.getRow();
                tcm.x1=cellTop.getColumn();
                Cell cellBottom=r.getBottomRight();
                tcm.y2=cellBottom.getRow();
                tcm.x2=cellBottom.getColumn();
                for (int i=0;i<textcont.size();i++) {
                    if(textcont.get(i).x==tcm.x1&&textcont.get(i).y==tcm.y1){
                        tcm.con=textcont.get(i).con;
                        break;
                    }
                }

                tmcell.add(tcm);
            }

            book.close();
        }catch(Exception e){
            // Any failure, including a bad sheet index, empties both vectors; sheetname and the
            // counts may still hold values set before the failure.
            System.out.println(e);
            textcont.removeAllElements();
            tmcell.removeAllElements();
        }
    }
    
    /**
     * Writes into /sdcard/ST/export, one sheet per name. sheetcont must hold at least as many
     * entries as sheetname, and its i-th entry fills the i-th sheet. Each cell becomes a text
     * Label at column x and row y.
     */
    public void craetxls(String filename,Vector<SheetContent> sheetcont,String[] sheetname){
		try (FileOutputStream os=new FileOutputStream("/sdcard/ST/export/"+filename)) {
			WritableWorkbook book=Workbook.createWorkbook(os);
			for(int i=0;i<sheetname.length;i++){
				WritableSheet sheet=book.createSheet(sheetname[i], i);
				for(int j=0;j<sheetcont.get(i).textcont.size();j++){
					TextContent cell=sheetcont.get(i).textcont.get(j);
					Label lab=new Label(cell.x,cell.y,cell.con);
					sheet.addCell(lab);
				}
			}
			book.write();
			book.close();
			ifwrite=true;
		} catch (WriteException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
}
