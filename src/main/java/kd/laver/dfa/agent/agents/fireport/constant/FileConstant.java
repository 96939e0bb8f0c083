/*
 * Supplies a name fixed once at class load: a prefix, an underscore and the load time formatted as
 * yyyyMMdd_HHmmss.
 */
package kd.laver.dfa.agent.agents.fireport.constant;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class FileConstant {
    public static final String TEST_SAVE_DIR = "deepseek-chat"+"_"+LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));

}
