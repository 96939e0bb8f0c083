package kd.laver.dfa.common.files;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

/**
 * Reads every sheet of an Excel workbook: the first row of a sheet is its header, the other
 * rows its data.
 */
public final class ExcelReaderUtil {

    private ExcelReaderUtil() {
    }

    /**
     * Reads all sheets of the workbook in the stream, in sheet order. The stream is not closed.
     */
    public static List<SheetData> readExcelFile(InputStream in) {
        SheetCollector collector = new SheetCollector();
        EasyExcel.read(in, collector).headRowNumber(1).autoCloseStream(false).doReadAll();
        return new ArrayList<>(collector.sheets.values());
    }

    /** Collects header and rows per sheet. */
    private static final class SheetCollector extends AnalysisEventListener<Map<Integer, String>> {

        private final Map<Integer, SheetData> sheets = new TreeMap<>();

        private SheetData sheet(AnalysisContext context) {
            Integer sheetNo = context.readSheetHolder().getSheetNo();
            return sheets.computeIfAbsent(sheetNo, k -> {
                SheetData data = new SheetData();
                data.sheetName = context.readSheetHolder().getSheetName();
                return data;
            });
        }

        @Override
        public void invokeHeadMap(Map<Integer, String> headMap, AnalysisContext context) {
            SheetData data = sheet(context);
            for (int i = 0; i <= maxIndex(headMap); i++) {
                String head = headMap.get(i);
                data.headers.add(head == null ? "" : head.trim());
            }
        }

        @Override
        public void invoke(Map<Integer, String> row, AnalysisContext context) {
            SheetData data = sheet(context);
            int width = Math.max(data.headers.size(), maxIndex(row) + 1);
            List<ParseCellData> cells = new ArrayList<>(width);
            for (int i = 0; i < width; i++) {
                String value = row.get(i);
                cells.add(new ParseCellData(value == null ? "" : value));
            }
            data.dataList.add(cells);
        }

        @Override
        public void doAfterAllAnalysed(AnalysisContext context) {
            sheet(context);
        }

        private static int maxIndex(Map<Integer, String> row) {
            int max = -1;
            for (Integer index : row.keySet()) {
                if (index != null && index > max) {
                    max = index;
                }
            }
            return max;
        }
    }

    /**
     * One sheet: its name, its header row and its data rows.
     */
    public static class SheetData {

        private String sheetName;
        private final List<String> headers = new ArrayList<>();
        private final List<List<ParseCellData>> dataList = new ArrayList<>();

        public String getSheetName() {
            return sheetName;
        }

        public List<String> getHeaders() {
            return headers;
        }

        public List<List<ParseCellData>> getDataList() {
            return dataList;
        }
    }

    /**
     * One cell value as text as shown in the sheet ("" for an empty cell).
     */
    public static class ParseCellData {

        private final Object dataVal;

        public ParseCellData(Object dataVal) {
            this.dataVal = dataVal;
        }

        public Object getDataVal() {
            return dataVal;
        }
    }
}
