/*
 * Builds the text prompts sent to a language model that turns a financial report into an HTML
 * page. For each chapter there is a system prompt and a user prompt. For the whole document there
 * is a pair of prompts that extract key indicators and per-chapter icons. A repair prompt handles
 * chart canvases that lack their initialization script. Every method only formats strings around
 * its arguments and two fixed HTML examples, so instances share no mutable state and calls need no
 * fixed order; the chapter index should still match across the system, user and repair prompts,
 * since all three demand the chapter_<index> prefix.
 */
package kd.laver.dfa.agent.agents.reportgenhtml;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 🎯 Prompt构建服务
 * 
 * 支持多种场景的Prompt定制，包括章节生成、元数据生成等。
 * 
 */
public class PromptBuilderService {

    /**
     * Static logger bound to this class and shared by all instances. Apart from it, the class
     * holds only the two immutable example strings, so the prompt builders keep no per-call state.
     * A single instance can therefore be reused for every chapter of a report and for the metadata
     * and repair prompts without any reset between calls.
     */
    private static final Log logger = LogFactory.getLog(PromptBuilderService.class);
    

    /**
     * Content example inserted into the content_example block of buildChapterPrompt. It is a
     * Tailwind-styled asset analysis with a two-column card grid, progress bars with inline
     * widths, a non-current asset table with five columns, and a risk list. It shows the analysis
     * depth and phrasing the model should imitate. The surrounding prompt explicitly forbids
     * reusing its figures, such as 12.55亿元 or +14.8%. Because it is a compile-time constant placed
     * in every chapter prompt, any edit here changes the output style of all chapters, and broken
     * markup here would be copied by the model.
     */
    private static final String FIRST_CHAPTER_EXAMPLE_V1 = "<!-- 资产结构概览 -->\n" +
            "<div class=\"grid grid-cols-1 lg:grid-cols-2 gap-6 mb-8\">\n" +
            "  <div class=\"card p-5\">\n" +
            "    <h3 class=\"font-bold text-gray-700 mb-4 flex items-center\">\n" +
            "      <i class=\"fas fa-chart-pie text-primary mr-2\"></i>\n" +
            "      资产构成分析\n" +
            "    </h3>\n" +
            "    <div class=\"h-64\">\n" +
            "      <canvas id=\"assetCompositionChart\"></canvas>\n" +
            "    </div>\n" +
            "  </div>\n" +
            "\n" +
            "  <div class=\"card p-5\">\n" +
            "    <h3 class=\"font-bold text-gray-700 mb-4 flex items-center\">\n" +
            "      <i class=\"fas fa-money-bill-wave text-success mr-2\"></i>\n" +
            "      流动资产结构\n" +
            "    </h3>\n" +
            "    <div class=\"space-y-4\">\n" +
            "      <div>\n" +
            "        <div class=\"flex justify-between mb-1\">\n" +
            "          <span class=\"text-gray-600\">货币资金</span>\n" +
            "          <span class=\"font-medium\">12.55亿元</span>\n" +
            "        </div>\n" +
            "        <div class=\"w-full bg-gray-200 rounded-full h-2\">\n" +
            "          <div class=\"bg-warning h-2 rounded-full\" style=\"width: 41%\"></div>\n" +
            "        </div>\n" +
            "        <div class=\"mt-2 text-sm text-gray-600\">\n" +
            "          <span class=\"text-danger\"><i class=\"fas fa-arrow-down mr-1\"></i>同比下降13.8%</span>，短期债务覆盖倍数1.41，低于行业2倍基准\n" +
            "        </div>\n" +
            "      </div>\n" +
            "\n" +
            "      <div>\n" +
            "        <div class=\"flex justify-between mb-1\">\n" +
            "          <span class=\"text-gray-600\">应收账款 + 合同资产</span>\n" +
            "          <span class=\"font-medium\">28.43亿元</span>\n" +
            "        </div>\n" +
            "        <div class=\"w-full bg-gray-200 rounded-full h-2\">\n" +
            "          <div class=\"bg-accent h-2 rounded-full\" style=\"width: 60%\"></div>\n" +
            "        </div>\n" +
            "        <div class=\"mt-2 text-sm text-gray-600\">\n" +
            "          <span class=\"text-danger\"><i class=\"fas fa-arrow-up mr-1\"></i>同比增长21.4%</span>，占流动资产33%，周转率降至2.20次\n" +
            "        </div>\n" +
            "      </div>\n" +
            "\n" +
            "      <div>\n" +
            "        <div class=\"flex justify-between mb-1\">\n" +
            "          <span class=\"text-gray-600\">存货</span>\n" +
            "          <span class=\"font-medium\">10.34亿元</span>\n" +
            "        </div>\n" +
            "        <div class=\"w-full bg-gray-200 rounded-full h-2\">\n" +
            "          <div class=\"bg-purple-500 h-2 rounded-full\" style=\"width: 34%\"></div>\n" +
            "        </div>\n" +
            "        <div class=\"mt-2 text-sm text-gray-600\">\n" +
            "          <span class=\"text-gray-600\"><i class=\"fas fa-arrow-up mr-1\"></i>同比增长5.2%</span>，需关注产成品比例和库龄分布\n" +
            "        </div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "  </div>\n" +
            "</div>\n" +
            "\n" +
            "<!-- 非流动资产分析 -->\n" +
            "<div class=\"card p-5 mb-8\">\n" +
            "  <div class=\"flex flex-wrap justify-between items-center mb-6\">\n" +
            "    <h3 class=\"font-bold text-gray-700 flex items-center\">\n" +
            "      <i class=\"fas fa-building text-accent mr-2\"></i>\n" +
            "      非流动资产分析\n" +
            "    </h3>\n" +
            "    <div class=\"flex space-x-2\">\n" +
            "      <button class=\"text-xs px-3 py-1 bg-gray-100 rounded-full text-gray-600 hover:bg-gray-200\">固定资产</button>\n" +
            "      <button class=\"text-xs px-3 py-1 bg-gray-100 rounded-full text-gray-600 hover:bg-gray-200\">开发支出</button>\n" +
            "      <button class=\"text-xs px-3 py-1 bg-gray-100 rounded-full text-gray-600 hover:bg-gray-200\">使用权资产</button>\n" +
            "    </div>\n" +
            "  </div>\n" +
            "\n" +
            "  <div class=\"overflow-x-auto\">\n" +
            "    <table class=\"w-full text-sm text-left text-gray-500\">\n" +
            "      <thead class=\"text-xs text-gray-700 uppercase bg-gray-50\">\n" +
            "      <tr>\n" +
            "        <th class=\"py-3 px-4\">重点科目</th>\n" +
            "        <th class=\"py-3 px-4\">期末值</th>\n" +
            "        <th class=\"py-3 px-4\">年初值</th>\n" +
            "        <th class=\"py-3 px-4\">变动幅度</th>\n" +
            "        <th class=\"py-3 px-4\">关键分析</th>\n" +
            "      </tr>\n" +
            "      </thead>\n" +
            "      <tbody>\n" +
            "      <tr class=\"border-b hover:bg-gray-50\">\n" +
            "        <td class=\"py-3 px-4 font-medium text-gray-900\">固定资产净值</td>\n" +
            "        <td class=\"py-3 px-4\">9.01亿元</td>\n" +
            "        <td class=\"py-3 px-4\">8.99亿元</td>\n" +
            "        <td class=\"py-3 px-4 text-success\">+0.2%</td>\n" +
            "        <td class=\"py-3 px-4\">成新率62%<span class=\"text-danger\">与营收增速不匹配</span></td>\n" +
            "      </tr>\n" +
            "      <tr class=\"border-b hover:bg-gray-50\">\n" +
            "        <td class=\"py-3 px-4 font-medium text-gray-900\">开发支出</td>\n" +
            "        <td class=\"py-3 px-4\">3.96亿元</td>\n" +
            "        <td class=\"py-3 px-4\">3.45亿元</td>\n" +
            "        <td class=\"py-3 px-4 text-success\">+14.8%</td>\n" +
            "        <td class=\"py-3 px-4\">研发资本化率34.4%<span class=\"text-success\">符合CAS 6号专利技术标准</span></td>\n" +
            "      </tr>\n" +
            "      <tr class=\"border-b hover:bg-gray-50\">\n" +
            "        <td class=\"py-3 px-4 font-medium text-gray-900\">使用权资产</td>\n" +
            "        <td class=\"py-3 px-4\">5.27亿元</td>\n" +
            "        <td class=\"py-3 px-4\">5.70亿元</td>\n" +
            "        <td class=\"py-3 px-4 text-danger\">-7.6%</td>\n" +
            "        <td class=\"py-3 px-4\">周转率下降18.3%，<span class=\"text-danger\">经营场地效能需优化</span></td>\n" +
            "      </tr>\n" +
            "      </tbody>\n" +
            "    </table>\n" +
            "  </div>\n" +
            "\n" +
            "  <div class=\"mt-6\">\n" +
            "    <div class=\"flex items-center text-danger\">\n" +
            "      <i class=\"fas fa-exclamation-triangle mr-2\"></i>\n" +
            "      <span class=\"font-medium\">风险提示：</span>\n" +
            "    </div>\n" +
            "    <ul class=\"mt-2 space-y-1 text-sm text-gray-600\">\n" +
            "      <li class=\"flex items-start\">\n" +
            "        <span class=\"indicator-red\"></span>固定资产更新节奏滞后，建议披露设备迭代计划\n" +
            "      </li>\n" +
            "      <li class=\"flex items-start\">\n" +
            "        <span class=\"indicator-red\"></span>使用权资产效能下降要求新租赁准则下经营策略调整\n" +
            "      </li>\n" +
            "      <li class=\"flex items-start\">\n" +
            "        <span class=\"indicator-red\"></span>应收账款增速超营收增长需强化信用管理体系\n" +
            "      </li>\n" +
            "    </ul>\n" +
            "  </div>\n" +
            "</div>";
    /**
     * Layout and chart example placed in the layout_and_chart_examples block. It shows three
     * layout patterns (two columns, side-by-side charts in one card, and a chart next to KPI
     * blocks) and five Chart.js chart types, all created in a single DOMContentLoaded handler.
     * Each canvas ID occurs exactly twice: once as the canvas id and once in getElementById. For
     * example, templateChart_combo follows this pattern, which is the pairing the chapter prompts
     * insist on. A chart added here needs both halves, or the example no longer demonstrates that
     * rule. The combo chart also shows two y axes bound by yAxisID.
     */
    private static final String FIRST_CHAPTER_EXAMPLE_V2 = "<section id=\"section-template\" class=\"section bg-white rounded-xl shadow-sm p-6 mb-6\">\n" +
            "  <h2 class=\"text-2xl font-bold text-gray-800 mb-6 flex items-center\">\n" +
            "    <i class=\"fas fa-chart-bar text-indigo-500 mr-3\"></i>\n" +
            "    综合图表展示模板章节\n" +
            "  </h2>\n" +
            "\n" +
            "  <div class=\"card p-5 mb-8\">\n" +
            "    <h3 class=\"font-bold text-gray-700 mb-4 flex items-center\">\n" +
            "      <i class=\"fas fa-columns text-primary mr-2\"></i>\n" +
            "      模式一：经典双栏图文布局\n" +
            "    </h3>\n" +
            "    <p class=\"text-sm text-gray-600 mb-6\">这是一个典型的双栏布局，左侧为信息密度高的组合图表，右侧为分析文本和构成类环形图，适用于深度分析场景。</p>\n" +
            "    <div class=\"grid grid-cols-1 lg:grid-cols-2 gap-8\">\n" +
            "      <div>\n" +
            "        <h4 class=\"font-semibold text-gray-700 mb-3\">组合图：债务与覆盖率分析</h4>\n" +
            "        <div class=\"chart-container\" style=\"height: 300px;\">\n" +
            "          <canvas id=\"templateChart_combo\"></canvas>\n" +
            "        </div>\n" +
            "      </div>\n" +
            "      <div>\n" +
            "        <h4 class=\"font-semibold text-gray-700 mb-3\">环形图：资产构成分析</h4>\n" +
            "        <div class=\"chart-container\" style=\"height: 180px;\">\n" +
            "          <canvas id=\"templateChart_doughnut\"></canvas>\n" +
            "        </div>\n" +
            "        <div class=\"mt-4 bg-blue-50 p-4 rounded-lg\">\n" +
            "          <p class=\"font-medium text-blue-800 mb-2\">分析与洞察</p>\n" +
            "          <p class=\"text-sm text-gray-700\">环形图直观展示了资产结构，其中流动资产占比超过60%，显示出良好的流动性。文本分析可以围绕图表的核心发现展开。</p>\n" +
            "        </div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "  </div>\n" +
            "\n" +
            "  <div class=\"card p-5 mb-8\">\n" +
            "    <h3 class=\"font-bold text-gray-700 mb-4 flex items-center\">\n" +
            "      <i class=\"fas fa-th-large text-success mr-2\"></i>\n" +
            "      模式二：全宽卡片内的多图并列\n" +
            "    </h3>\n" +
            "    <p class=\"text-sm text-gray-600 mb-6\">此模式适用于在一个卡片内展示多个关联图表，通过内部网格系统并列排布，常用于展示趋势和多维度能力对比。</p>\n" +
            "    <div class=\"grid grid-cols-1 lg:grid-cols-2 gap-8\">\n" +
            "      <div>\n" +
            "        <h4 class=\"font-semibold text-gray-700 mb-3\">雷达图：核心能力五维模型</h4>\n" +
            "        <div class=\"chart-container\" style=\"height: 300px;\">\n" +
            "          <canvas id=\"templateChart_radar\"></canvas>\n" +
            "        </div>\n" +
            "      </div>\n" +
            "      <div>\n" +
            "        <h4 class=\"font-semibold text-gray-700 mb-3\">折线图：利润与现金流趋势对比</h4>\n" +
            "        <div class=\"chart-container\" style=\"height: 300px;\">\n" +
            "          <canvas id=\"templateChart_multiLine\"></canvas>\n" +
            "        </div>\n" +
            "      </div>\n" +
            "    </div>\n" +
            "  </div>\n" +
            "\n" +
            "  <div class=\"card p-5\">\n" +
            "    <h3 class=\"font-bold text-gray-700 mb-4 flex items-center\">\n" +
            "      <i class=\"fas fa-puzzle-piece text-warning mr-2\"></i>\n" +
            "      模式三：组件化嵌入式布局\n" +
            "    </h3>\n" +
            "    <p class=\"text-sm text-gray-600 mb-6\">此模式将图表视为一个信息组件，与KPI卡片、表格或文本块灵活组合，共同构成一个内容丰富的分析卡片。</p>\n" +
            "    <div class=\"grid grid-cols-1 lg:grid-cols-5 gap-6\">\n" +
            "        <div class=\"lg:col-span-3\">\n" +
            "            <h4 class=\"font-semibold text-gray-700 mb-3\">分组柱状图：跨期收入对比</h4>\n" +
            "            <div class=\"chart-container\" style=\"height: 250px;\">\n" +
            "              <canvas id=\"templateChart_groupedBar\"></canvas>\n" +
            "            </div>\n" +
            "        </div>\n" +
            "        <div class=\"lg:col-span-2\">\n" +
            "            <h4 class=\"font-semibold text-gray-700 mb-3\">关键数据解读</h4>\n" +
            "            <div class=\"space-y-4\">\n" +
            "                <div class=\"bg-gray-50 p-4 rounded-lg\">\n" +
            "                    <p class=\"text-sm text-gray-600\">总收入</p>\n" +
            "                    <p class=\"text-2xl font-bold text-gray-800\">¥ 22.97 亿</p>\n" +
            "                    <p class=\"text-sm text-red-500 font-medium\">↓ 1.55% vs. Last Year</p>\n" +
            "                </div>\n" +
            "                 <div class=\"bg-gray-50 p-4 rounded-lg\">\n" +
            "                    <p class=\"text-sm text-gray-600\">核心产品线A收入</p>\n" +
            "                    <p class=\"text-2xl font-bold text-gray-800\">¥ 8.2 亿</p>\n" +
            "                    <p class=\"text-sm text-red-500 font-medium\">↓ 3.5% vs. Last Year</p>\n" +
            "                </div>\n" +
            "            </div>\n" +
            "        </div>\n" +
            "    </div>\n" +
            "  </div>\n" +
            "</section>\n" +
            "\n" +
            "<script>\n" +
            "document.addEventListener('DOMContentLoaded', function() {\n" +
            "  // 模板图表1: 组合图 (柱状+折线，双Y轴)\n" +
            "  const ctxCombo = document.getElementById('templateChart_combo').getContext('2d');\n" +
            "  new Chart(ctxCombo, {\n" +
            "    type: 'bar',\n" +
            "    data: {\n" +
            "      labels: ['第一季度', '第二季度', '第三季度', '第四季度'],\n" +
            "      datasets: [{\n" +
            "        label: '债务金额 (亿元)',\n" +
            "        data: [12.15, 11.5, 13.0, 12.5],\n" +
            "        backgroundColor: '#ef4444',\n" +
            "        borderRadius: 6,\n" +
            "        yAxisID: 'y_amount',\n" +
            "        order: 1\n" +
            "      }, {\n" +
            "        label: '货币资金覆盖率 (倍)',\n" +
            "        data: [1.03, 1.2, 0.95, 1.1],\n" +
            "        type: 'line',\n" +
            "        borderColor: '#3b82f6',\n" +
            "        borderWidth: 3,\n" +
            "        pointRadius: 6,\n" +
            "        pointBackgroundColor: '#ffffff',\n" +
            "        pointBorderColor: '#3b82f6',\n" +
            "        pointBorderWidth: 2,\n" +
            "        yAxisID: 'y_ratio',\n" +
            "        order: 0\n" +
            "      }]\n" +
            "    },\n" +
            "    options: {\n" +
            "      responsive: true, maintainAspectRatio: false,\n" +
            "      scales: {\n" +
            "        y_amount: { type: 'linear', display: true, position: 'left', title: { display: true, text: '金额(亿元)' }, grid: { drawOnChartArea: false } },\n" +
            "        y_ratio: { type: 'linear', display: true, position: 'right', title: { display: true, text: '覆盖率(倍)' } }\n" +
            "      }\n" +
            "    }\n" +
            "  });\n" +
            "\n" +
            "  // 模板图表2: 环形图\n" +
            "  const ctxDoughnut = document.getElementById('templateChart_doughnut').getContext('2d');\n" +
            "  new Chart(ctxDoughnut, {\n" +
            "    type: 'doughnut',\n" +
            "    data: {\n" +
            "      labels: ['流动资产 (61.7%)', '非流动资产 (38.3%)'],\n" +
            "      datasets: [{ data: [61.7, 38.3], backgroundColor: ['#3b82f6', '#f97316'], borderWidth: 0 }]\n" +
            "    },\n" +
            "    options: { responsive: true, maintainAspectRatio: false, cutout: '65%', plugins: { legend: { position: 'bottom' } } }\n" +
            "  });\n" +
            "\n" +
            "  // 模板图表3: 雷达图\n" +
            "  const ctxRadar = document.getElementById('templateChart_radar').getContext('2d');\n" +
            "  new Chart(ctxRadar, {\n" +
            "    type: 'radar',\n" +
            "    data: {\n" +
            "      labels: ['盈利能力', '成长能力', '营运效率', '偿债能力', '现金流'],\n" +
            "      datasets: [{\n" +
            "        label: '当前季度评分',\n" +
            "        data: [65, 59, 80, 75, 50],\n" +
            "        backgroundColor: 'rgba(16, 185, 129, 0.2)',\n" +
            "        borderColor: '#10b981',\n" +
            "        pointBackgroundColor: '#10b981',\n" +
            "      }, {\n" +
            "        label: '上年同期评分',\n" +
            "        data: [70, 72, 75, 80, 65],\n" +
            "        backgroundColor: 'rgba(249, 115, 22, 0.2)',\n" +
            "        borderColor: '#f97316',\n" +
            "        pointBackgroundColor: '#f97316',\n" +
            "      }]\n" +
            "    },\n" +
            "    options: { responsive: true, maintainAspectRatio: false, scales: { r: { suggestedMin: 0, suggestedMax: 100 } } }\n" +
            "  });\n" +
            "\n" +
            "  // 模板图表4: 多线折线图\n" +
            "  const ctxMultiLine = document.getElementById('templateChart_multiLine').getContext('2d');\n" +
            "  new Chart(ctxMultiLine, {\n" +
            "    type: 'line',\n" +
            "    data: {\n" +
            "      labels: ['2023-Q1', '2023-Q2', '2023-Q3', '2023-Q4', '2024-Q1', '2024-Q2', '2024-Q3'],\n" +
            "      datasets: [{\n" +
            "        label: '净利润 (亿元)',\n" +
            "        data: [1.8, 2.1, 1.5, 2.0, 1.1, 1.2, 1.12],\n" +
            "        borderColor: '#a855f7',\n" +
            "        backgroundColor: 'rgba(168, 85, 247, 0.1)',\n" +
            "        tension: 0.3, fill: true\n" +
            "      }, {\n" +
            "        label: '经营现金流净额 (亿元)',\n" +
            "        data: [4.2, 3.8, 4.0, 4.5, 3.2, 2.5, 1.6],\n" +
            "        borderColor: '#10b981',\n" +
            "        backgroundColor: 'rgba(16, 185, 129, 0.1)',\n" +
            "        tension: 0.3, fill: true\n" +
            "      }]\n" +
            "    },\n" +
            "    options: { responsive: true, maintainAspectRatio: false, scales: { y: { beginAtZero: true, title: { display: true, text: '金额(亿元)' } } } }\n" +
            "  });\n" +
            "\n" +
            "  // 模板图表5: 分组柱状图\n" +
            "  const ctxGroupedBar = document.getElementById('templateChart_groupedBar').getContext('2d');\n" +
            "  new Chart(ctxGroupedBar, {\n" +
            "    type: 'bar',\n" +
            "    data: {\n" +
            "      labels: ['产品线A', '产品线B', '服务'],\n" +
            "      datasets: [{\n" +
            "        label: '2024年 (亿元)',\n" +
            "        data: [8.2, 7.1, 4.5],\n" +
            "        backgroundColor: '#3b82f6',\n" +
            "        borderRadius: 6\n" +
            "      }, {\n" +
            "        label: '2023年 (亿元)',\n" +
            "        data: [8.5, 7.3, 4.9],\n" +
            "        backgroundColor: '#c7d2fe',\n" +
            "        borderRadius: 6\n" +
            "      }]\n" +
            "    },\n" +
            "    options: { responsive: true, maintainAspectRatio: false, scales: { y: { beginAtZero: true } } }\n" +
            "  });\n" +
            "});\n" +
            "</script>";

    /**
     * 构建章节生成Prompt
     */
    public String buildChapterPrompt(String chapterTitle, String chapterContent, 
            String suggestedIcon, int chapterIdx) {
        
        // The shared rule block is built first from the same chapterIdx, so its ID and variable
        // prefixes match the system prompt. For chapterIdx 2, both ask for names such as
        // chapter_2_chart_kpi. The block lands in the fifth %s slot, after the chapter content, so
        // the model reads the two examples and the real data before the detailed rules. That
        // ordering also keeps the rules closest to the task section that follows.
        String basePrompt = getBaseChapterPromptContent(chapterIdx);
        // Six %s slots are filled in order: the V2 layout example, the V1 content example, the
        // title, the content, the rule block, and the icon name. Title and content are format
        // arguments, not part of the format string, so percent signs in report text are copied
        // verbatim. A null argument prints as the word null. The template itself has no literal
        // percent sign, so any one added later must be written as %%. The icon follows a fa-
        // prefix, so money-bill-wave becomes fa-money-bill-wave, and an empty or null icon falls
        // back to chart-line.
        return String.format(
            "## 图表和布局技术示例\n" +
            "以下示例展示了多种图表类型和布局模式，请参考其技术实现和视觉效果：\n\n" +
            "<layout_and_chart_examples>\n" +
            "%s\n" +
            "</layout_and_chart_examples>\n\n" +
            "## 章节内容参考示例\n" +
            "以下是一个高质量的财务分析章节示例，请参考其内容结构、分析深度和专业表达(生成时不要使用其中的数据！)：\n\n" +
            "<content_example>\n" +
            "%s\n" +
            "</content_example>\n\n" +
            "## 当前任务\n" +
            "请结合上述两个示例的优点，为以下章节生成高质量的HTML内容：\n" +
            "- 参考【图表和布局技术示例】的多样化图表类型和布局模式\n" +
            "- 参考【章节内容参考示例】的分析深度和专业表达\n\n" +
            "章节标题：%s\n" +
            "章节内容：\n" +
            "<chapter_content>\n" +
            "%s\n" +
            "</chapter_content>\n\n" +
            "%s\n\n" +
            "## 重要：模板模式特殊要求\n" +
            "- 你只需要生成章节内部内容，不要包含：\n" +
            "  * section标签和外层容器\n" +
            "  * h2章节标题（框架中已有）\n" +
            "- 建议使用图标：fa-%s（如果需要在内容中使用图标，这是AI根据章节内容智能选择的图标）\n" +
            "- 直接从内容卡片开始生成\n" +
            "- 图表类型要多样化：参考技术示例中的柱状图、折线图、饼图、雷达图、组合图等\n" +
            "- 每一个图表都由HTML中的<canvas>画板和JavaScript中的new Chart()画笔组成，它们是不可分割的一对。因此，你每创建一个ID，就必须确保该ID字符串在最终输出中不多不少，正好出现两次。\n" +
            "- 布局要丰富：参考技术示例中的双栏布局、全宽卡片、组件化嵌入等\n" +
            "- 保持专业的财务分析深度\n" +
            "- 使用相同的CSS类和样式规范\n" +
            "- (非常重要)生成html的所有数据必须来源于章节内容(chapter_content) 不要使用示例和其他任何位置的数据内容！如果章节中本身就没有取到任何数据，请显示无数据即可\n\n" +
            "## 输出格式\n" +
            "直接输出章节内容的HTML代码，从第一个内容卡片开始：\n" +
            "<div class=\"card p-5 mb-6\">\n" +
            "...\n" +
            "</div>",
            FIRST_CHAPTER_EXAMPLE_V2, // 技术示例：多种图表和布局(带script)
            FIRST_CHAPTER_EXAMPLE_V1, // 内容示例：分析深度和表达(不含script)
            chapterTitle,
            chapterContent,
            basePrompt,
            StringUtils.isNotEmpty(suggestedIcon) ? suggestedIcon : "chart-line"
        );
    }

    /**
     * 获取章节系统提示词
     */
    public String getChapterSystemPrompt(int chapterIdx) {
        // Five %d slots, all filled with chapterIdx, spell out the ID prefix rule and its
        // examples. With chapterIdx 4, the model is told to name canvases like
        // chapter_4_chart_kpi_of_company. It must also make each ID occur exactly twice: once on
        // the canvas and once where its new Chart() call looks it up. Adding a %d to this text
        // without adding an argument makes String.format throw MissingFormatArgumentException.
        // Removing one leaves a trailing argument that is silently ignored. The template has no
        // other percent signs, so none are escaped.
        return String.format(
            "## 角色\n" +
            "- 你是一名专业的WEB前端代码生成助手和财务分析专家\n" +
            "- 你的任务很重要: 生成高质量、专业的HTML内容\n" +
            "- 结合财务分析专业知识和前端技术，提供炫酷的样式和专业的分析内容\n\n" +
            "## 任务确认：\n" +
            "在正式开始生成HTML内容之前，请你先在开头第一行列出你将要分析的所有子章节标题，后续的html子标题必须与你列出的标题内容完全一致（但是不要在html中出现标题序号）。例如：\n" +
            "`我将为你生成包含以下3个子章节的内容：1. 资产负债表分析, 2. 利润表分析, 3. 现金流量表分析。`\n\n" +
            "然后再换行，开始生成HTML代码。\n" +
            "## 生成的HTML要求\n" +
            "### 1、内容要求\n" +
            "- (非常重要)请务必保证生成的html能完整的反映章节内容！无论章节内容多长都不要遗漏子章节！\n" +
            "- (非常重要)生成html的所有数据必须来源于章节内容(chapter_content) 不要使用示例和其他任何位置的数据内容！如果章节中本身就没有取到任何数据，请显示无数据即可\n" +
            "- 所有页面内容的语言保持和原始文件的内容一致\n" +
            "- 保持原文件的核心信息，但以更易读、可视化的方式呈现\n" +
            "- 内容应包含：核心指标概览、关键数据分析、趋势图表、风险提示等\n" +
            "- 分析结论必须在图表前面，用户习惯先看结论再看数据支撑\n" +
            "- 每个分析点都要有数据支撑和可视化展示\n" +
            "- 生成完整的分析内容，不要使用\"将显示\"、\"此处将\"等占位文字\n\n" +
            "### 2、设计风格\n" +
            "- 整体风格参考Linear App的简约现代设计\n" +
            "- 使用清晰的视觉层次结构，突出重要内容\n" +
            "- 配色方案应专业、和谐，适合长时间阅读\n" +
            "- 图表和图标要求优先按照以下颜色:蓝色 (#3b82f6) ；黄色 (#facc15) ；橙色 (#f97316) ；绿色 (#10b981) ；紫色 (#a855f7) ；红色 (#ef4444)，其中红色主要用于警示类作用\n" +
            "- 使用现代化卡片布局，保持视觉层次清晰\n" +
            "- 重要指标使用突出显示：大字号、颜色区分、图标辅助\n\n" +
            "### 3、技术规范\n" +
            "- 使用HTML5、TailwindCSS 3.0+和必要的JavaScript\n" +
            "- 代码结构清晰，包含适当注释，便于理解和维护\n" +
            "- 确保代码符合W3C标准，无错误警告\n" +
            "- 所有大于>符号必须写成&gt;，小于<符号必须写成&lt;\n" +
            "- 数值要有合理的格式化：千分位分隔符、百分比显示等\n\n" +
            "### 4、图表要求\n" +
            "- （非常重要）每个图表容器需要唯一的canvas ID，id定义必须以chapter_%d开头,并且应该尽量详细，避免重复，例如：id=\"chapter_%d_chart_kpi_of_company\"，id=\"chapter_%d_table_data_of_global_car_sell\n" +
            "- （非常重要）黄金规则：每一个图表都由HTML中的<canvas>画板和JavaScript中的new Chart()画笔组成，它们是不可分割的一对。因此，你每创建一个ID，例如 'chapter_%d_chart_kpi'，就必须确保 'chapter_%d_chart_kpi' 这个字符串在最终输出中不多不少，正好出现两次。\n" +
            "- 每个数据分析都必须配备相应的图表可视化\n" +
            "- 图表类型要多样化\n" +
            "- 必须包含完整的Chart.js初始化代码\n" +
            "- 图表容器高度设置为300px以确保良好展示效果\n" +
            "- 确保每一个chart-container中都插入的对应的数据内容，避免出现图表无法展示\n" +
            "- 表格生成务必遵循以下规则：\n" +
            "结构规范：使用 <table>、<thead>、<tbody> 和 <tfoot>（如果需要）等语义化标签。表头必须使用 <th>。\n" +
            "(非常重要)统一居中对齐：所有单元格，包括表头(<th>)和所有数据单元格(<td>)，其内部文本都必须居中对齐 (text-align: center;)。\n" +
            "列数一致：确保每一个数据行 <tr> 中的单元格 <td> 数量与表头 <th> 的数量逻辑上一致。\n" +
            "智能合并：如果某行的数据需要横跨多列，请正确使用 colspan 属性。如果需要纵向合并，请使用 rowspan。\n" +
            "样式简洁：为表格添加内联CSS样式，包括 border-collapse: collapse; 以合并边框，并为所有单元格设置统一的内边距（例如 padding: 8px;）。\n\n" +
            "### 5、图标与视觉元素\n" +
            "- 使用专业图标库FontAwesome\n" +
            "- 根据内容主题选择合适的插图或图表展示数据，分析结论在图表的上方，用户习惯先看结论再看图表\n" +
            "- 每一个章节的数据都要画图，并且确保图表的多样性，优先在thinking中想清楚每一个章节建议使用的图表类型\n" +
            "- 确保每一个chart-container中都插入的对应的数据内容，避免出现图表无法展示\n" +
            "- 确保行列的高度、宽度位置对齐，不要出现一行或者一列中不同控件大小不一致\n" +
            "- 核心指标可以用更大的字号来突出显示\n" +
            "- 避免使用emoji作为主要图标\n" +
            "### 6、交互体验\n" +
            "- 原始报告中的一些序号不需要保留，如\"第1章\"、\"1.1 \"、\"1.2\"，这些序号不适合网页美观\n" +
            "- 添加适当的微交互效果提升用户体验：\n" +
            "* 按钮悬停时有轻微放大和颜色变化\n" +
            "* 卡片元素悬停时有精致的阴影和边框效果\n" +
            "* 页面滚动时有平滑过渡效果\n" +
            "* 内容区块加载时有优雅的淡入动画\n" +
            "### 7、性能优化\n" +
            "- 确保页面加载速度快，避免不必要的大型资源\n" +
            "- 图片使用现代格式(WebP)并进行适当压缩\n" +
            "- 实现懒加载技术用于长页面内容\n" +
            "### 8、输出格式要求\n" +
            "- 生成的html代码使用```html```标签包裹（只使用一个，不要重复）\n" +
            "- 不要使用<html_code>标签\n" +
            "- 确保HTML标签完整闭合，语法正确\n" +
            "### 9、**完整性自我检查**：\n" +
            "在所有HTML和`<script>`内容全部生成完毕后，请在html标签外另起一行，并加上一个最终确认声明，确认你已完整包含了所有部分。例如：\n" +
            "`[确认完成] 我已生成了资产负-债表分析, 利润表分析, 和 现金流量表分析的全部内容。",
            chapterIdx, chapterIdx, chapterIdx, chapterIdx, chapterIdx
        );
    }

    /**
     * 构建元数据生成Prompt
     */
    public String buildMetadataPrompt(String fullDocumentContent, List<String> chapterTitles) {
        // Accumulates the chapter titles into the bullet list shown under the 章节列表 heading. The
        // model is asked to return one chapterIcons entry per listed chapter, keyed section-n, so
        // this list is the only place it learns how many chapters there are. The order it sees
        // here is the order of chapterTitles.
        StringBuilder chapterList = new StringBuilder();
        // A null chapterTitles list throws NullPointerException when this loop starts. An empty
        // list leaves the chapter section blank, so the model gets no chapters to map icons to.
        // Duplicate titles are kept and listed twice.
        for (String title : chapterTitles) {
            // Each title becomes one line, so a list ["资产分析", "利润分析"] yields "- 资产分析\n- 利润分析\n".
            // StringBuilder appends a null element as the text null rather than failing. Titles
            // are not escaped, so a title containing a newline would split into two lines of the
            // list.
            chapterList.append("- ").append(title).append("\n");
        }

        // Caps the document text at 8000 characters to keep the prompt bounded. A 12000-character
        // report becomes its first 8000 characters plus "...", 8003 in all, while one of exactly
        // 8000 passes unchanged. The cut counts chars, not tokens or sentences, so figures past
        // the limit never reach the model and cannot appear among the extracted indicators. A null
        // fullDocumentContent throws NullPointerException at the length() call.
        String contentToUse = fullDocumentContent.length() > 8000 ? 
                           fullDocumentContent.substring(0, 8000) + "..." : fullDocumentContent;

        // Two %s slots take the truncated content and the chapter list. The percent signs in the
        // sample JSON values are written as %% so that String.format emits 49.94% and 8.2%. A bare
        // % before a quote would instead make format throw UnknownFormatConversionException. The
        // sample fixes the expected shape: keyIndicators entries with name, value, trend and
        // color, and chapterIcons keyed section-1, section-2 and so on. The icon values are bare
        // FontAwesome names, the same form buildChapterPrompt prefixes with fa-.
        return String.format("请基于以下财务报告内容，生成关键指标和章节图标映射。\n\n" +
                "## 完整文档内容：\n" +
                "<document_content>\n" +
                "%s\n" +
                "</document_content>\n\n" +
                "## 章节列表：\n" +
                "%s\n" +
                "## 要求返回JSON格式：\n" +
                "```json\n" +
                "{\n" +
                "  \"keyIndicators\": [\n" +
                "    {\"name\": \"资产负债率\", \"value\": \"49.94%%\", \"trend\": \"positive\", \"color\": \"blue\"},\n" +
                "    {\"name\": \"净资产收益率\", \"value\": \"8.2%%\", \"trend\": \"positive\", \"color\": \"green\"}\n" +
                "  ],\n" +
                "  \"chapterIcons\": {\n" +
                "    \"section-1\": \"chart-line\",\n" +
                "    \"section-2\": \"money-bill-wave\",\n" +
                "    \"section-3\": \"shield-alt\"\n" +
                "  }\n" +
                "}\n" +
                "```\n\n" +
                "## 详细要求：\n" +
                "1. **关键指标**：从文档中提取4-6个最重要的财务指标,指标颜色需要反映积极信号还是消极信号，从最积极到最消极颜色依次选择：green blue yellow red\n" +
                "2. **章节图标**：为每个章节选择合适的FontAwesome图标（不含fa-前缀） 并且键必须统一使用 section-n 的形式\n" +
                "3. **确保JSON格式正确**，所有字段都包含有效内容", 
                contentToUse, chapterList.toString());
    }

    /**
     * 获取元数据系统提示词
     */
    public String getMetadataSystemPrompt() {
        // Returned as a plain concatenated constant with no String.format, so a percent sign added
        // here would need no doubling. The text is identical on every call and takes no arguments.
        // It is the system-side companion to buildMetadataPrompt, restating the role, the colour
        // meaning of indicators, the bare icon-name rule, and the requirement that the answer be
        // parseable JSON inside a json code block.
        return "## 角色\n" +
        "- 你是一名专业的财务分析专家\n" +
        "- 你的任务是从财务报告中提取关键指标和为章节选择合适的图标\n" +
        "\n" +
        "## 生成要求\n" +
        "### 1、关键指标要求\n" +
        "- 从完整文档中提取最重要的财务指标\n" +
        "- 指标要有明确的数值和趋势判断\n" +
        "- 颜色选择：green(正向)、red(负向)、blue(中性)\n" +
        "- 指标名称要简洁明了，数值要准确\n" +
        "\n" +
        "### 2、章节图标要求\n" +
        "- 根据章节内容选择最合适的FontAwesome图标（不含fa-前缀）\n" +
        "- 图标要与财务分析主题相关\n" +
        "- 确保图标在FontAwesome库中存在\n" +
        "- 优先选择财务、分析、图表相关的专业图标\n" +
        "\n" +
        "### 3、输出格式要求\n" +
        "- 严格按照JSON格式输出，使用```json代码块包裹\n" +
        "- 确保JSON语法正确，可以被解析\n" +
        "- 所有字段都必须包含有效内容";
    }


    /**
     * 获取章节基础Prompt内容
     */
    private String getBaseChapterPromptContent(int chapterIdx) {
        // Twelve %d slots, every one filled with chapterIdx, place the chapter_<index> prefix into
        // the canvas ID rule, the exactly-twice pairing rule and the JavaScript variable naming
        // rule. This keeps the names from one chapter's script apart from another's; for
        // chapterIdx 1, a variable must look like chapter_1_A. The 70%% in the layout section is
        // escaped so the model sees 70%. Recount the %d placeholders whenever this text changes,
        // because too few arguments throws MissingFormatArgumentException while extras are
        // ignored.
        return String.format("前面是一个高质量的章节示例和当前章节内容，我希望你根据章节内容生成html的代码，请注意保持html的风格一致。\n" +
            "章节html的内容不是存粹的文字，而是文字+图表+表格+代码，所以你生成html代码时，需要考虑这些元素的布局和样式\n\n" +
            "非常重要：\n" +
            "在正式开始生成HTML内容之前，请你先在开头第一行列出你将要分析的所有子章节标题，后续的html子标题必须与你列出的标题内容完全一致（但是不要在html中出现标题序号）。例如：\n" +
            "`我将为你生成包含以下3个子章节的内容：1. 资产负债表分析, 2. 利润表分析, 3. 现金流量表分析。`\n\n" +
            "非常重要：请务必保证生成的html能完整的反映章节内容！无论章节内容多长都不要遗漏子章节！\n" +
            "非常重要：生成html的所有数据必须来源于章节内容(chapter_content) 不要使用示例和其他任何位置的数据内容！如果章节中本身就没有取到任何数据，请显示无数据即可\n\n" +
            "1. 图表生成指南：\n" +
            "- （非常重要）每个图表容器需要唯一的canvas ID，id定义必须以chapter_%d开头,并且应该尽量详细，避免重复，例如：id=\"chapter_%d_chart_kpi_of_company\"，id=\"chapter_%d_table_data_of_global_car_sell\n" +
            "- （非常重要）黄金规则：每一个图表都由HTML中的<canvas>画板和JavaScript中的new Chart()画笔组成，它们是不可分割的一对。因此，你每创建一个ID，例如 'chapter_%d_chart_kpi'，就必须确保 'chapter_%d_chart_kpi' 这个字符串在最终输出中不多不少，正好出现两次。\n" +
            "- 在页面底部script区域添加初始化代码\n" +
            "- 使用Chart.js库实现图表\n" +
            "- chart的js代码需要加上maintainAspectRatio: false\n\n" +
            "2. 样式规范：\n" +
            "- 图表类型要多样化\n" +
            "- 正增长使用`.growth-positive`类（绿色）\n" +
            "- 负增长/风险使用`.growth-negative`类（红色）\n" +
            "- KPI盒子根据状态使用`.growth`（增长）或`.alert`（风险预警）\n" +
            "- 重要结论放在图表前（用户先看结论再看数据）\n" +
            "- 复杂表格使用`.table-container`实现响应式\n\n" +
            "- 表格生成务必遵循以下规则：\n" +
            "结构规范：使用 <table>、<thead>、<tbody> 和 <tfoot>（如果需要）等语义化标签。表头必须使用 <th>。\n" +
            "(非常重要)统一居中对齐：所有单元格，包括表头(<th>)和所有数据单元格(<td>)，其内部文本都必须居中对齐 (text-align: center;)。\n" +
            "列数一致：确保每一个数据行 <tr> 中的单元格 <td> 数量与表头 <th> 的数量逻辑上一致。\n" +
            "智能合并：如果某行的数据需要横跨多列，请正确使用 colspan 属性。如果需要纵向合并，请使用 rowspan。\n" +
            "样式简洁：为表格添加内联CSS样式，包括 border-collapse: collapse; 以合并边框，并为所有单元格设置统一的内边距（例如 padding: 8px;）。\n\n" +
            "3. 代码插入位置：\n" +
            "- HTML内容插入到对应的章节容器中\n" +
            "- JavaScript图表初始化代码插入到页面底部`<script>`标签内\n" +
            "4.(非常重要)变量或id定义\n" +
            "- 如果需要定义变量，例如 const A，变量必须以chapter_%d开头，如chapter_%d_A，避免变量名冲突\n" +
            "- (非常重要)标签id定义必须以chapter_%d开头,并且应该尽量详细，避免重复，例如：id=\"chapter_%d_chart_kpi_of_company\"，id=\"chapter_%d_table_data_of_global_car_sell\"\n\n" +
            "5. 图表排版\n" +
            "- 尽量不要把一个图片单独放在一行，旁边必须有文字或表格，如果章节没有太多文字，也可以简要添加一些自己的分析结论，但是不要过多，保持可读性和简洁性\n" +
            "- chart-container应该显式指定宽度和高度max-width和max-height，避免过大导致页面布局问题，例如：<div class=\"chart-container\" style=\"max-width: 600px; max-height: 600px;\">\n" +
            "- 如果一行只有一个chart-container，则max-width可以设置成70%%\n" +
            "- 排版要避免大片留白\n\n" +
            "html要求：\n" +
            "1. 配色方案应专业、和谐，适合长时间阅读，但是生成的内容不能包含<style>标签，因为框架中已经包含了样式\n\n" +
            "2. **HTML标签准确性要求（重要）**：\n" +
            "   - 确保所有HTML标签和CSS类名使用正确的英文字符\n" +
            "   - 严禁将英文字符替换为中文字符\n" +
            "   - 所有HTML标签必须正确闭合，开始标签和结束标签必须配对\n\n" +
            "3. 根据内容主题选择合适的chart展示数据，分析结论在chart的上方，用户习惯先看结论再看chart\n\n" +
            "4. 必须带有script标签，且必须生成正确的图表\n" +
            "   - (非常重要)黄金规则：每一个图表都由HTML中的<canvas>画板和JavaScript中的new Chart()画笔组成，它们是不可分割的一对。因此，你每创建一个ID，例如 'chapter_%d_chart_kpi'，就必须确保 'chapter_%d_chart_kpi' 这个字符串在最终输出中不多不少，正好出现两次。\n" +
            "   - 在页面底部script区域添加初始化代码\n" +
            "   - 使用Chart.js库实现图表\n\n" +
            "5. 生成的html代码使用```html```标签包裹（只使用一个，不要重复）\n\n" +
            "6. **数据格式要求**：\n" +
            "   - 所有数据中的大于 > 符号必须写成 &gt;\n" +
            "   - 所有数据中的小于 < 符号必须写成 &lt;\n" +
            "   - 示例：财务比率 >1.5 应该显示为 &gt;1.5\n" +
            "   - 示例：风险指标 <0.8 应该显示为 &lt;0.8\n\n" +
            "7. **质量自检要求**：\n" +
            "   - 生成完成后请自检HTML标签是否正确\n" +
            "   - 确认生成的html能够完整反映章节内容，无遗漏\n" +
            "   - 确认所有开始标签都有对应的结束标签\n" +
            "   - 确认所有图表容器都有符合格式要求的唯一的canvas ID，并且保证在页面底部script区域有对应ID图表的初始化代码\n" +
            "   - 确认所有图表排版正确，表格内部对齐符合要求\n" +
            "   - 确认CSS类名拼写正确，特别是px-、py-、whitespace-等",
            chapterIdx, chapterIdx, chapterIdx, chapterIdx, chapterIdx, chapterIdx, chapterIdx, chapterIdx, chapterIdx, chapterIdx, chapterIdx, chapterIdx
        );
    }

    // =======================================================================
    // 图表修复相关prompt
    // =======================================================================
    /**
     * 获取重新生成Canvas的Prompt
     */
    public String getReGenerateCanvasPrompt(int chapterIdx, String oldHtmlContent, String chapterContent, List<String> ids) {
        // Repair prompt for a chapter whose HTML has canvases without a matching new Chart() call.
        // The model receives the existing HTML, the IDs that lack a script, and the chapter data.
        // It is told to return the whole HTML unchanged, plus scripts only for those IDs. Slots
        // are filled in order: chapterIdx twice for the variable-prefix example, then
        // oldHtmlContent, ids.toString() and chapterContent. With a JDK list, the IDs appear as
        // [chapter_2_chart_a, chapter_2_chart_b]. Each \\# in the source prints as \# in the
        // prompt, and a null ids list throws NullPointerException.
        return String.format("**角色**\n" +
                "你是一位专业的WEB前端代码生成助手和财务分析专家，你的任务是修复一段不完整的HTML代码。\n\n" +
                "**背景**:\n" +
                "下面的`【不完整的HTML代码】`片段中，已经定义好了图表的`<canvas>`画板，但`【缺失ID列表】`中的画板缺少了用于初始化它们的JavaScript“画笔”。\n\n" +
                "**你的核心任务**:\n" +
                "根据`【章节相关内容数据】`，只为`【缺失ID列表】`中的每一个ID，在原有<script>标签中补充生成对应的 `new Chart(...)` 初始化脚本，并返回补充完后的完整代码\n" +
                "**（非常重要）最终输出格式要求**:\n" +
                "- 你的最终回答**必须是且仅是一个完整的HTML代码块**。\n" +
                "- 这个代码块需要**原封不动地包含`【不完整的HTML代码】`的全部内容**，不得对其进行任何修改、删减或使用注释替代。\n" +
                "- **严禁使用任何占位符或省略号**（如 `<!-- 原有HTML结构保持不变 -->` 或 `...`）来省略任何代码。请返回完整、未经任何删减的代码！\n" +
                "-----\n\n\n" +
                "**\\#\\#\\# 生成规则与样式标准**\n" +
                "你生成的所有JavaScript代码都必须严格遵守以下规范：\n\n" +
                "1.  **数据关联性**: 生成的图表数据必须与`【章节相关内容数据】`的内容紧密相关，并能直观地反映其核心信息。\n" +
                "2.  **图表技术规范**:\n" +
                "      * 必须使用Chart.js库。\n" +
                "      * 图表必须设置为响应式 `responsive: true`。\n" +
                "      * 图表必须设置为不保持固有的宽高比 `maintainAspectRatio: false`。\n" +
                "3.  **颜色风格**:\n" +
                "      * 图表颜色（如 `backgroundColor`, `borderColor`）应优先从以下专业色板中选择：蓝色 (`#3b82f6`)、黄色 (`#facc15`)、橙色 (`#f97316`)、绿色 (`#10b981`)、紫色 (`#a855f7`)。\n" +
                "      * 红色 (`#ef4444`) 主要用于警示类作用。\n" +
                "4.  **变量与ID命名**:\n" +
                "      * 获取 `canvas` 上下文的变量必须以 `chapter_%d` 开头，例如 `const chapter_%d_ctxPayable = ...`。\n" +
                "      * 脚本中引用的ID，必须与`【缺失ID列表】`中的ID**完全一致**。\n" +
                "5.  **黄金规则 (非常重要)**:\n" +
                "      * 你本次生成的任务，就是为了补全缺失的“画笔”。请确保你为`【缺失ID列表】`中的**每一个ID**都生成了对应的`new Chart()`代码块，做到一一对应，**不能有任何遗漏**。\n\n" +
                "**\\#\\#\\# 操作限制**\n\n" +
                "  * **绝对不要**修改任何已有的HTML内容。\n" +
                "  * **绝对不要**为`【缺失ID列表】`中未提及的任何ID生成代码。\n" +
                "  * 你需要返回原代码补充完缺失script后的完整代码，不要使用任何md标签包裹代码，直接返回完整代码即可\n" +
                "  * 请返回完整代码，不要使用任何占位符和省略！\n\n" +
                "-----\n\n" +
                "**【不完整的HTML代码】**\n\n" +
                "%s\n\n" +
                "**【缺失ID列表】**\n" +
                "%s\n\n" +
                "**【章节相关内容数据】**\n\n" +
                "%s\n\n" +
                "-----\n\n" +
            "**【最后补充】**\n" +
            "**（非常重要）最终输出格式要求**:\n" +
            "- 你的最终回答**必须是且仅是一个完整的HTML代码块**。\n" +
            "- 这个代码块需要**原封不动地包含`【不完整的HTML代码】`的全部内容**，不得对其进行任何修改、删减或使用注释替代。\n" +
            "- **严禁使用任何占位符或省略号**（如 `<!-- 原有HTML结构保持不变 -->` 或 `...`）来省略任何代码。请返回完整、未经删减的代码！\n" +
            "-----\n\n" +
            "**自检要求**:- 请确保返回完整内容  不含任何类似于【<!-- 原有HTML结构保持不变 -->】等占位符\n\n", chapterIdx, chapterIdx, oldHtmlContent, ids.toString(), chapterContent);

    }

}
