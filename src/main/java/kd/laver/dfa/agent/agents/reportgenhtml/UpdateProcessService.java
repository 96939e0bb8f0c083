/*
 * Reports a document's progress and streamed text to the chat client as websocket messages sent
 * through MessageManager.pushStream. increaseProcess accumulates a shared percentage and forwards
 * it to pushProcess, which wraps it with the document's id and name in a ReportHtmlCard message.
 * pushStreamMessage sends text piece by piece, followed by an empty closing message.
 * finishCurrentMessageCard closes a card of a given type.
 */
package kd.laver.dfa.agent.agents.reportgenhtml;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.laver.dfa.agent.action.fireportfactory.agents.AbstractFontWebsocketFacade;
import kd.laver.dfa.business.entity.card.FRFReportHtmlData;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.enums.ChatWsMessageType;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.Message;
import kd.laver.dfa.common.chat.message.MessageData;

public class UpdateProcessService extends AbstractFontWebsocketFacade {
    private String docId;
    private String docName;
    /**
     * Running percentage shared by all callers; it may exceed 100 internally, but increaseProcess
     * caps what it pushes at 100.
     */
    private final AtomicInteger process = new AtomicInteger(0);


    public UpdateProcessService(String docId, String docName) {
        this.docId = docId;
        this.docName = docName;
    }

    /**
     * synchronized keeps each caller's add, read and push together; e.g. at 90 a step of 20 gives
     * 110 and pushes 100 with SUCCESS.
     */
    public synchronized void  increaseProcess(int step, String url){
        this.process.addAndGet(step);
        if(this.process.get() >= 100){
            this.pushProcess(100,url);
        } else{
            this.pushProcess(this.process.get(),url);
        }
    }

    public void pushProcess(Integer process, String url){
        // Only exactly 100 counts as SUCCESS; direct callers passing 99 or 120 get LOADING, and a
        // null value throws on unboxing.
        StatusType status = process == 100 ? StatusType.SUCCESS:StatusType.LOADING;
        // 响应
        final Message message = new Message();
        final FRFReportHtmlData data = new FRFReportHtmlData();
        data.setUrl(url);
        data.setDocId(docId);
        data.setTitle(docName);
        data.setProcess(process);
        message.setData(data);
        //  设置卡片id
        message.setType(ChatWsMessageType.ReportHtmlCard.getCode());
        // 设置执行状态
        message.setStatus(status.getValue());
        // 推送消息
        MessageManager.pushStream(message, status);
    }
    /**
     * 发送stream流信息
     * @param messageText
     */
    public void pushStreamMessage(String messageText) {

        List<String> chunks = splitString(messageText,4);
         int i = 0;
         // The loop runs chunks.size() + 1 times: the extra pass at i == size sends empty text
         // with SUCCESS status to mark the end.
         while (i <= chunks.size()){
                 boolean isFinished = (i == chunks.size());
                 String textStr = isFinished ? "" : chunks.get(i);

                 final Message message = new Message();
                 final MessageData data = new MessageData();
                 data.setText(textStr);
                 message.setData(data);
                 // 设置卡片Id
                 message.setType(ChatWsMessageType.Text.getCode());
                 // 设置执行状态
                 if (isFinished) {
                     message.setStatus(StatusType.SUCCESS.getValue());
                 } else {
                     message.setStatus(StatusType.LOADING.getValue());
                 }
                 // 推送信息
                 MessageManager.pushStream(message, StatusType.LOADING);
                 try {
                     // A 40 ms pause follows every push, so 10 chunks take about 440 ms; an
                     // interrupt becomes a RuntimeException, and the end marker is never sent.
                     Thread.sleep(40);
                     i++;
                 } catch (InterruptedException e) {
                     throw new RuntimeException(e);
                 }
         }

    }

    /**
     * Closes the card of the given type by sending it empty text with SUCCESS status.
     */
    @Override
    public void finishCurrentMessageCard(ChatWsMessageType cardType){
        // 推送消息
        final Message message = new Message();
        final MessageData data = new MessageData();
        data.setText("");
        message.setData(data);
        // 设置卡片Id
        message.setType(cardType.getCode());
        // 设置执行状态
        message.setStatus(StatusType.SUCCESS.getValue());

        MessageManager.pushStream(message, StatusType.LOADING);
    }
}
