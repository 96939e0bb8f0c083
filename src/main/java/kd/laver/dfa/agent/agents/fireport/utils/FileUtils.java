/*
 * Provides static helpers for file text. readFileAndUpdateMap reads a UTF-8 file under
 * FileConstant.TEST_SAVE_DIR and stores the trimmed content in a map. readFileToString and
 * writeStringToFile read and write through FileReader and FileWriter, which use the platform
 * default charset.
 */
package kd.laver.dfa.agent.agents.fireport.utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.laver.dfa.agent.agents.fireport.constant.FileConstant;

public final class FileUtils {
    private static final Log logger = LogFactory.getLog(LLMResultParser.class);

    private static final String MARKDOWN_EXTENSION = ".md";
    private static final String ABSTRACT_SUFFIX = "_abstract";

    private static final int MAX_VERSION_CHECK_ATTEMPTS = 100;

    private static final int RANDOM_FILENAME_DIGITS = 6;

    private static final String DEFAULT_FALLBACK_FILENAME = "fallback_generated_file.md";

    /**
     * Throwing here also blocks creating an instance through reflection.
     */
    private FileUtils() {
        throw new UnsupportedOperationException("Utility class should not be instantiated.");
    }

    /**
     * For base "report" and suffix "_abstract", it reads TEST_SAVE_DIR/report_abstract and stores
     * the trimmed text under both "report_abstract" and "report". If the file is missing,
     * unreadable or fails to read, only "report" is set, to "", and nothing is thrown.
     */
    private static void readFileAndUpdateMap(String baseFileName, Map<String, String> mapToUpdate, String fileNameSuffix) {
        Path filePath = Paths.get(FileConstant.TEST_SAVE_DIR, baseFileName + fileNameSuffix);
        try {
            if (Files.exists(filePath) && Files.isReadable(filePath)) {
                List<String> lines = Files.readAllLines(filePath, StandardCharsets.UTF_8);
                String content = String.join("\n", lines);
                mapToUpdate.put(baseFileName + fileNameSuffix, content.trim());
                mapToUpdate.put(baseFileName, content.trim());
            } else {
                logger.error("文件不存在或不可读: {}", filePath);
                mapToUpdate.put(baseFileName, "");
            }
        } catch (IOException e) {
            logger.error("读取文件内容失败: {}, e: {}", filePath, e.getMessage());
            mapToUpdate.put(baseFileName, "");
        }
    }
    /**
     * Lines are rejoined with the platform line separator and the whole result is trimmed, so
     * leading and trailing blank space is lost. A missing file returns null; other IOExceptions
     * propagate.
     */
    public static String readFileToString(File file) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            StringBuilder content = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line).append(System.lineSeparator());
            }
            return content.toString().trim();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * FileWriter without the append flag truncates an existing file. It does not create missing
     * parent directories, and in that case the open fails with an IOException.
     */
    public static void writeStringToFile(File file, String content) throws IOException {
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {
            writer.write(content);
        }
    }
}
