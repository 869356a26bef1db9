/*
 * Robolectric tests of Openexcel. They read the chosen sheet of an .xls built with jxl and of an
 * .xlsx built by hand as a zip of XML entries, checking cells, merged ranges and sheet names. They
 * also write sheets to an .xls under /sdcard/ST/export and read it back. Each readfile call
 * replaces the cells, merged ranges and sheet names from the one before, and indexofsheet picks
 * the sheet it reads.
 */
package com.zk.st;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

@RunWith(RobolectricTestRunner.class)
public class OpenexcelTest {

    /**
     * Holds the source workbooks; JUnit removes them after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Starts each test with nothing under /sdcard/ST, as on a new device. */
    @Before
    public void clearLibraryFolder() throws Exception {
        Path root = Paths.get("/sdcard/ST");
        if (Files.exists(root)) {
            try (Stream<Path> paths = Files.walk(root)) {
                // Reverse order visits children before their folders, so each folder is already
                // empty when it is deleted; failed deletes are ignored.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /** Cells as "x,y,text". */
    private static List<String> cells(Vector<TextContent> cells) {
        // x is the column and y the row, both counted from 0, as C1 read as 2,0 shows.
        return cells.stream().map(c -> c.x + "," + c.y + "," + c.con).collect(Collectors.toList());
    }

    /** Merged ranges as "x1,y1:x2,y2 text". */
    private static List<String> merged(Openexcel excel) {
        return excel.returnmergedcell().stream().map(m -> m.x1 + "," + m.y1 + ":" + m.x2 + "," + m.y2 + " " + m.con)
                .collect(Collectors.toList());
    }

    /** An .xlsx with only file entries, as most tools write them. */
    private File xlsx(String name, String... entries) throws Exception {
        File file = folder.newFile(name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries alternate between entry name and content, so an odd count throws at
            // entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        return file;
    }

    /**
     * Builds worksheet XML with the rows inside sheetData and the merges element after it, left
     * empty when there are none.
     */
    private static String sheet(String rows, String merges) {
        return "<worksheet><sheetData>" + rows + "</sheetData>" + merges + "</worksheet>";
    }

    /**
     * An .xls read lists every cell of the used 2×2 range, blanks included, ordered by column then
     * row. The merged range carries the text of its top-left cell. Reading sheet 1 next gives its
     * own cell and no merged ranges.
     */
    @Test
    public void readsASheetOfAnXls() throws Exception {
        File file = folder.newFile("book.xls");
        WritableWorkbook book = Workbook.createWorkbook(file);
        WritableSheet first = book.createSheet("First", 0);
        first.addCell(new Label(0, 0, "title"));
        first.addCell(new Label(1, 1, "b2"));
        first.mergeCells(0, 0, 1, 0);
        book.createSheet("Second", 1).addCell(new Label(0, 0, "other"));
        book.write();
        book.close();

        Openexcel excel = new Openexcel();
        assertEquals(List.of("0,0,title", "0,1,", "1,0,", "1,1,b2"), cells(excel.readfile(file.getPath())));
        assertEquals(List.of("0,0:1,0 title"), merged(excel));
        assertArrayEquals(new String[] {"First", "Second"}, excel.sheetname);
        excel.indexofsheet = 1;
        assertEquals(List.of("0,0,other"), cells(excel.readfile(file.getPath())));
        assertEquals(List.of(), merged(excel));
    }

    /**
     * In the .xlsx, t="s" values index the shared strings (0 is head, 1 is far), and inline
     * strings come from is/t. Numbers are kept as text, and a cell with only a style is left out.
     * AB12 gives column 27 (A=0, Z=25, AA=26) and row 11. The test expects the cell in row 201 to
     * be left out, and cells come ordered by column then row.
     */
    @Test
    public void readsASheetOfAnXlsx() throws Exception {
        String workbook = "<workbook><sheets><sheet name=\"First\"/><sheet name=\"Second\"/></sheets></workbook>";
        File book = xlsx("book.xlsx",
                "xl/workbook.xml", workbook,
                "xl/sharedStrings.xml", "<sst><si><t>head</t></si><si><t>far</t></si></sst>",
                "xl/worksheets/sheet1.xml", sheet(
                        "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" s=\"1\"/><c r=\"C1\"><v>42</v></c></row>"
                        + "<row r=\"2\"><c r=\"A2\" t=\"inlineStr\"><is><t>inline</t></is></c></row>"
                        + "<row r=\"12\"><c r=\"AB12\" t=\"s\"><v>1</v></c></row>"
                        + "<row r=\"201\"><c r=\"A201\"><v>7</v></c></row>",
                        "<mergeCells><mergeCell ref=\"A1:B1\"/></mergeCells>"),
                "xl/worksheets/sheet2.xml", sheet("<row r=\"1\"><c r=\"B1\"><v>2</v></c></row>", ""));
        // This book has no shared strings entry, yet its numeric cell still reads, and its single
        // sheet name replaces the earlier two.
        File other = xlsx("other.xlsx",
                "xl/workbook.xml", "<workbook><sheets><sheet name=\"Only\"/></sheets></workbook>",
                "xl/worksheets/sheet1.xml", sheet("<row r=\"1\"><c r=\"A1\"><v>5</v></c></row>", ""));

        Openexcel excel = new Openexcel();
        assertEquals(List.of("0,0,head", "0,1,inline", "2,0,42", "27,11,far"), cells(excel.readfile(book.getPath())));
        assertEquals(List.of("0,0:1,0 head"), merged(excel));
        assertArrayEquals(new String[] {"First", "Second"}, excel.sheetname);
        excel.indexofsheet = 1;
        assertEquals(List.of("1,0,2"), cells(excel.readfile(book.getPath())));
        excel.indexofsheet = 0;
        assertEquals(List.of("0,0,5"), cells(excel.readfile(other.getPath())));
        assertArrayEquals(new String[] {"Only"}, excel.sheetname);
    }

    /**
     * Each sheet gets one cell at column 1, row 0; reading back adds a blank cell at 0,0, since
     * .xls reads fill the used range from column 0. With /sdcard/ST emptied before the test,
     * craetxls makes the export folder itself.
     */
    @Test
    public void writesAnXls() throws Exception {
        Vector<SheetContent> sheets = new Vector<SheetContent>();
        for (String text : new String[] {"one", "two"}) {
            SheetContent sheet = new SheetContent();
            TextContent cell = new TextContent();
            cell.x = 1;
            cell.con = text;
            sheet.textcont.add(cell);
            sheets.add(sheet);
        }
        Openexcel excel = new Openexcel();
        excel.craetxls("written.xls", sheets, new String[] {"A", "B"});
        assertTrue(excel.ifwrite);

        Openexcel reader = new Openexcel();
        assertEquals(List.of("0,0,", "1,0,one"), cells(reader.readfile("/sdcard/ST/export/written.xls")));
        assertArrayEquals(new String[] {"A", "B"}, reader.sheetname);
        reader.indexofsheet = 1;
        assertEquals(List.of("0,0,", "1,0,two"), cells(reader.readfile("/sdcard/ST/export/written.xls")));
    }
}
