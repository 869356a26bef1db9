/*
 * Reads one sheet of the workbook named by the book property with Openexcel, then prints the sheet
 * names, cells and merged ranges. It then writes that sheet back as a one-sheet .xls under
 * /sdcard/ST/export/, named after the book.
 */
package com.zk.st;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Vector;

/**
 * Reads a sheet of a workbook and writes its cells to /sdcard/ST/export/. Run with
 * mvn -q test -Dtest=OpenexcelExample -Dbook=FILE [-Dsheet=N].
 */
@RunWith(RobolectricTestRunner.class)
public class OpenexcelExample {

    @Test
    public void run() {
        String book = System.getProperty("book");
        Openexcel excel = new Openexcel();
        // The sheet index must be set before readfile, because readfile reads only that sheet.
        excel.indexofsheet = Integer.parseInt(System.getProperty("sheet", "0"));
        SheetContent sheet = new SheetContent();
        sheet.textcont = excel.readfile(book);
        System.out.println("sheets: " + String.join(", ", excel.sheetname));
        for (TextContent cell : sheet.textcont)
            System.out.println("cell " + cell.x + "," + cell.y + ": " + cell.con);
        for (TextContentMergedCells cell : excel.returnmergedcell())
            System.out.println("merged " + cell.x1 + "," + cell.y1 + " to " + cell.x2 + "," + cell.y2 + ": " + cell.con);

        // A trailing .xls or .xlsx is swapped for .xls, so report.xlsx becomes report.xls.
        String name = new File(book).getName().replaceFirst("\\.xlsx?$", "") + ".xls";
        Vector<SheetContent> sheets = new Vector<SheetContent>();
        sheets.add(sheet);
        // sheetname is filled by readfile, so indexing it with indexofsheet names the sheet just
        // read.
        excel.craetxls(name, sheets, new String[] {excel.sheetname[excel.indexofsheet]});
        System.out.println("wrote /sdcard/ST/export/" + name + ", ifwrite: " + excel.ifwrite);
    }
}
