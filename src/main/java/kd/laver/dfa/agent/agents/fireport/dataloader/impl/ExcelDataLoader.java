/*
 * Downloads every given file id through FileServiceUtil in the constructor and turns each sheet of
 * each workbook into one DataEnv, holding the sheet as pipe-delimited rows plus a sentence naming
 * file, sheet and headers. All reading happens once, and allDataEnvs only hands back the list
 * built then. A failure on any file aborts construction with a RuntimeException, so a loader
 * either holds every sheet of every file or is never created.
 */
package kd.laver.dfa.agent.agents.fireport.dataloader.impl;

import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.agents.fireport.dataloader.DataEnv;
import kd.laver.dfa.agent.agents.fireport.dataloader.DataLoader;
import kd.laver.dfa.common.files.ExcelReaderUtil;
import kd.laver.dfa.common.files.FileServiceUtil;
import kd.laver.dfa.common.utils.JsonUtils;

public class ExcelDataLoader implements DataLoader{
    /**
     * Filled in file order, then in sheet order within each workbook.
     */
    private final List<DataEnv> dataEnvs = new LinkedList<>();
    private static final Log log = LogFactory.getLog(ExcelDataLoader.class);
    private final List<String> filePaths;

    private final AtomicInteger index = new AtomicInteger(0);

    private synchronized String newUniqueDataKey(){
        return "dataKey_"+ index.getAndIncrement();
    }
    public ExcelDataLoader(List<String> filePaths) {
        log.info("ExcelDataLoader初始化 :"+filePaths);
        this.filePaths = filePaths;

        // Must run after filePaths is assigned, because initial iterates over it.
        initial();
    }

    private void initial() {
        for (String filePath : filePaths) {
            try(InputStream fis = FileServiceUtil.downloadFileByFileId(filePath)) {
                List<ExcelReaderUtil.SheetData> sheetDataList = ExcelReaderUtil.readExcelFile(fis);
                for (ExcelReaderUtil.SheetData sheetData : sheetDataList) {
                    // Keeps the text after the last slash, e.g. a/b/sales.xlsx gives sales.xlsx; a
                    // path with no slash is used whole because lastIndexOf returns -1 and the
                    // substring starts at 0.
                    String fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                    // 构造抽象数据
                    String keyAbs = String.format("这是一个名字为 %s 的excel报表中 %s 相关的数据, 包含了如下核心字段 %s", fileName, sheetData.getSheetName(), String.join("、", sheetData.getHeaders()));
                    // 构造数据内容
                    List<List<String>> contentData = new LinkedList<>();
                    // 添加表头
                    contentData.add(sheetData.getHeaders());
                    for (List<ExcelReaderUtil.ParseCellData> rowCells : sheetData.getDataList()) {
                        // Concatenating with an empty string turns each cell value into text, so a
                        // null value becomes the word null.
                        contentData.add(rowCells.stream().map(e -> e.getDataVal() + "").collect(Collectors.toList()));
                    }
                    // 将内容数据转换为 Markdown 格式
                    String dataContent = contentData.stream().map(row -> "|" + String.join("|", row) + "|").collect(Collectors.joining("\n"));
                    // With headers Name, Amount and one row x, 5 the data reads |Name|Amount| then
                    // |x|5| on the next line, with no markdown separator row after the header.
                    dataEnvs.add(new DataEnv(dataContent, keyAbs));
                }
            } catch (Exception e) {
                // Stops at the first failing file; try-with-resources has already closed that
                // file's stream.
                throw new RuntimeException(e);
            }
        }
        log.info("ExcelDataLoader初始化完成 dataEnvs:"+ JsonUtils.serializeObject(dataEnvs));
    }


    /**
     * 获取所有 存在的数据环境
     */
    @Override
    public List<DataEnv> allDataEnvs() {
        // Returns the internal list itself, so a caller's changes are seen by later callers.
        return dataEnvs;
    }
}
