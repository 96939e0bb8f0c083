package kd.laver.dfa.agent.chat.enums;

/**
 * 返回前端消息类型枚举
 */
public enum ResultActionType {

	/**
	 * Constants keep their mixed spelling, such as camelCase and think_chat, and name() and
	 * valueOf() use it exactly. Renaming one changes the string it maps to.
	 */
	initial, // 启动
	processList, // 初始化流程图 -- 不在问答流程执行，是固定流程
	think_chat,  // 思考过程的问答
	chat, // 问答
	openWorkFlow, // 打开工作流
	multiMsg, // 多消息
	error, // 错误
	fakeOk, // 假 - ok
	ok, // ok
	streamStart, // 流式开启
	streamDone, // 流式完成
	stopStream, // 暂停流式
	confirmCard, // 信息确认卡片
	forward, // 转发 - 当前所用
	injectInfo, // 注入信息
	getChatInfo, // 获取当前AI对话的一些配置信息
	waiting, // 等待中
	waitingDone, // 等待结束
	chatBottom, // 底部操作区域（重试）
	endOutput, // 结束输出流
	changeConfig, // 修改模型配置信息
	selectProcess, //初始化问答流程
	userAgree,  //用户是否同意
	saveFileResult, //保存文件结果
	newChat, //新建对话
	getChatInfoList, //获取历史对话列表
	getChatItemList, //获取对话的消息内容
	userChat, //用户问答
	runStepChat, //指定步骤的问答
	initAgentPlayground, //初始化问答区域
	getAgentList, //获取agent列表
	renameChat, // 重命名对话
	deleteChat, // 删除对话
	saveMsgFeedback, // 评价
	queryTraceLogs, // 查询调试日志
	agentEdit, // 编辑智能体
	identifySkill, // 识别智能体命令、技能
	preSaveSkillList, // 预存技能集合
	recommendQuestion,//推荐问题
}
