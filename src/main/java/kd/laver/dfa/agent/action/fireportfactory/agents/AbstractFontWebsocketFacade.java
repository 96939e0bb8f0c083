/*
 * Simulates streaming output on the chat channel. It cuts finished text into small random-length
 * chunks and pushes each chunk through MessageManager, sleeping briefly between pushes. Subclasses
 * share one Process object and a step index: startNewProcessStep appends a detail and advances the
 * index, the process push method adds data inside that detail and resends the whole Process, and
 * finishCurrentProcessStep marks the detail successful. Think and message pushes build fresh
 * objects for each chunk and leave the shared Process alone. Every push blocks the calling thread,
 * so the total time grows with text length.
 */
package kd.laver.dfa.agent.action.fireportfactory.agents;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import kd.bos.dataentity.resource.ResManager;
import kd.laver.dfa.agent.chat.enums.ProcessDetailType;
import kd.laver.dfa.common.chat.MessageManager;
import kd.laver.dfa.common.chat.entity.process.ProcessData;
import kd.laver.dfa.common.chat.entity.process.ProcessDetail;
import kd.laver.dfa.common.chat.enums.ChatWsMessageType;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.Message;
import kd.laver.dfa.common.chat.message.MessageData;
import kd.laver.dfa.common.chat.think.Think;
import kd.laver.dfa.common.chat.think.ThinkData;
import kd.laver.dfa.common.request.ResManagerCustom;

public abstract class AbstractFontWebsocketFacade {


    /**
     * Shared by all calls on this instance. Each pushProcess sends this whole object, so earlier
     * steps and their data are resent with every update. Its details list is created lazily by
     * startNewProcessStep.
     */
    protected final kd.laver.dfa.common.chat.entity.process.Process process = new kd.laver.dfa.common.chat.entity.process.Process();

    /**
     * Index of the most recently started detail. The value -1 means no step yet, so the first
     * startNewProcessStep makes it 0. The value only points at a real detail after
     * startNewProcessStep has run at least once.
     */
    protected int processDetailIdx = -1;

    /**
     * Uses a 100 ms pause between chunks.
     */
    protected void pushAgentProcessAsFakeStream(int processDetailIdx, String taskName, String processMessage) {
        pushAgentProcessAsFakeStream(processDetailIdx, taskName, processMessage, 100);
    }

    /**
     * Appends one new text entry to the detail at the given index and grows its text chunk by
     * chunk, up to 3 characters at a time. After each chunk it pushes the whole Process in loading
     * state and sleeps durationTime ms. The parameter shadows the field, and the detail must
     * already exist, so startNewProcessStep has to run first. After the loop, one final push sends
     * the full text, the completed title and success status. For null or empty text the loop is
     * skipped and only that final push happens.
     */
    protected void pushAgentProcessAsFakeStream(int processDetailIdx, String taskName, String processMessage, Integer durationTime) {
        List<String> messages = splitString(processMessage, 3);
        ProcessDetail detail = process.getDetails().get(processDetailIdx);
        ProcessData processData = new ProcessData();
        processData.setType("text");
        processData.setText("");
        // Added before the loop so the entry shows up in the first push; later steps only change
        // this same object.
        detail.getList().add(processData);
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < messages.size(); i++) {
            processData.setTitle(taskName + ResManager.loadKDString("(执行中)", "AbstractFontWebsocketFacade_0", "laver-dfa-agent"));
            stringBuilder.append(messages.get(i));
            // The builder holds all chunks so far, so the chunks "ab" then "c" push "ab" and then
            // "abc".
            processData.setText(stringBuilder.toString());
            processData.setStatus(StatusType.LOADING.getValue());
            MessageManager.pushProcess(process);
            try {
                Thread.sleep(durationTime);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked, which ends the stream midway with the entry
                // still in loading state.
                throw new RuntimeException(e);
            }

        }
        // Sets the full text directly instead of reading the builder, which also covers input that
        // produced no chunks.
        processData.setText(processMessage);
        processData.setTitle(taskName + ResManager.loadKDString("(已完成)", "AbstractFontWebsocketFacade_1", "laver-dfa-agent"));
        processData.setStatus(StatusType.SUCCESS.getValue());
        MessageManager.pushProcess(process);
    }

    /**
     * Unlike the process stream, this text is not accumulated: each Think carries only its own
     * chunk of up to 4 characters. Only the last chunk gets success status and the completed
     * title, and pushes are 20 ms apart. Null or empty input pushes nothing, so no completed think
     * is sent.
     */
    protected void pushThinkAsFakeStream(String thinkText) {
        List<String> strings = splitString(thinkText, 4);
        for (int i = 0; i < strings.size(); i++) {
            boolean isFinished = i == strings.size() - 1;
            String textStr = strings.get(i);
            Think tk = new Think();
            ThinkData tkData = new ThinkData();
            tkData.setText(textStr);
            if (!isFinished) {
                tkData.setTitle(ResManagerCustom.loadKDString("深度思考中", "FRFAiReportRewriteCallbackService_0", "laver-dfa-erp-service"));
                tk.setStatus(StatusType.LOADING.getValue());
            } else {
                tkData.setTitle(ResManagerCustom.loadKDString("深度思考完成", "FRFAiReportRewriteCallbackService_1", "laver-dfa-erp-service"));
                tk.setStatus(StatusType.SUCCESS.getValue());
            }
            tk.setData(tkData);
            MessageManager.pushThink(tk);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Streams text as a message of the given card type, one chunk of up to 4 characters per
     * Message, 40 ms apart. The last chunk carries success status on the message itself, but the
     * second pushStream argument stays LOADING for every chunk. finishCurrentMessageCard or
     * finishAllProcesses can send a separate closing message. Empty input sends nothing.
     */
    protected void pushMessageTypeAsFakeStream(String messageText, ChatWsMessageType cardType) {
        List<String> strings = splitString(messageText, 4);
        for (int i = 0; i < strings.size(); i++) {
            boolean isFinished = i == strings.size() - 1;
            String textStr = strings.get(i);
            Message message = new Message();
            MessageData data = new MessageData();
            data.setText(textStr);
            message.setData(data);
            message.setType(cardType.getCode());
            if (isFinished) {
                message.setStatus(StatusType.SUCCESS.getValue());
            } else {
                message.setStatus(StatusType.LOADING.getValue());
            }
            MessageManager.pushStream(message, StatusType.LOADING);
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Behaves like pushMessageTypeAsFakeStream with the card type fixed to Text.
     */
    protected void pushMessageAsFakeStream(String messageText) {
        List<String> strings = splitString(messageText, 4);
        for (int i = 0; i < strings.size(); i++) {
            boolean isFinished = i == strings.size() - 1;
            String textStr = strings.get(i);
            Message message = new Message();
            MessageData data = new MessageData();
            data.setText(textStr);
            message.setData(data);
            message.setType(ChatWsMessageType.Text.getCode());
            if (isFinished) {
                message.setStatus(StatusType.SUCCESS.getValue());
            } else {
                message.setStatus(StatusType.LOADING.getValue());
            }
            MessageManager.pushStream(message, StatusType.LOADING);
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Closes a card without adding text by pushing an empty message with success status. The
     * stream-level status passed is still LOADING.
     */
    protected void finishCurrentMessageCard(ChatWsMessageType cardType) {
        Message message = new Message();
        MessageData data = new MessageData();
        data.setText("");
        message.setData(data);
        message.setType(cardType.getCode());
        message.setStatus(StatusType.SUCCESS.getValue());
        MessageManager.pushStream(message, StatusType.LOADING);
    }

    /**
     * Static, so it touches no instance state. Unlike finishCurrentMessageCard, it sets both the
     * message status and the stream-level status to SUCCESS and always uses the Text type.
     */
    public static void finishAllProcesses() {
        StatusType status = StatusType.SUCCESS;
        Message message = new Message();
        MessageData data = new MessageData();
        data.setText("");
        message.setData(data);
        message.setType(ChatWsMessageType.Text.getCode());
        message.setStatus(status.getValue());
        MessageManager.pushStream(message, status);
    }

    /**
     * Creates the details list on first use. It advances processDetailIdx before appending, so the
     * index matches the new detail's position as long as details are only added here; the third
     * call, for example, gives index 2. Nothing is pushed, so the new loading step appears with
     * the next pushProcess.
     */
    protected void startNewProcessStep(String agentName, int estimatedTime) {
        if (Objects.isNull(process.getDetails())) {
            process.setDetails(new LinkedList<>());
        }
        processDetailIdx += 1;
        List<ProcessDetail> details = process.getDetails();

        ProcessDetail newDetail = new ProcessDetail();
        newDetail.setEstimatedTime(estimatedTime);
        newDetail.setType(ProcessDetailType.ANALYSIS_PLANNING.getCode());
        newDetail.setStatus(StatusType.LOADING.getValue());
        newDetail.setTitle(agentName);
        newDetail.setList(new LinkedList<>());
        details.add(newDetail);
    }


    protected void finishCurrentProcessStep() {
        finishProcessStep(processDetailIdx);
    }

    /**
     * Marks the detail at idx successful and resends the whole Process. It is synchronized on this
     * instance, which serializes calls to this method only.
     */
    protected synchronized void finishProcessStep(int idx) {
        ProcessDetail detail = process.getDetails().get(idx);
        detail.setStatus(StatusType.SUCCESS.getValue());
        MessageManager.pushProcess(process);
    }


    /**
     * Builds a loading detail of the given type but neither adds it to process nor moves
     * processDetailIdx; the caller decides where it goes.
     */
    protected ProcessDetail initDetail(String stepName, ProcessDetailType type, int estimatedTime) {
        ProcessDetail planStep = new ProcessDetail();
        planStep.setEstimatedTime(estimatedTime);
        planStep.setType(type.getCode());
        planStep.setStatus(StatusType.LOADING.getValue());
        planStep.setTitle(stepName);
        planStep.setList(new LinkedList<>());
        return planStep;
    }


    /**
     * Cuts input into consecutive pieces of random length from 1 to maxSize, never running past
     * the end, so joining the pieces restores the input. For "abcdef" with maxSize 3, the sizes
     * might be 2, 3, 1, giving "ab", "cde", "f". Null or empty input gives an empty list. maxSize
     * must be at least 1, because nextInt needs a positive bound.
     */
    protected static List<String> splitString(String input, int maxSize) {
        List<String> result = new ArrayList<>(16);
        if (input == null || input.isEmpty()) {
            return result;
        }
        Random random = new SecureRandom();
        int length = input.length();
        for (int index = 0; index < length; ) {
            int remaining = length - index;
            int maxChunkSize = Math.min(maxSize, remaining);
            // Inside the loop remaining is at least 1, so the bound is positive and the chunk
            // never overruns the string.
            int chunkSize = random.nextInt(maxChunkSize) + 1;
            result.add(input.substring(index, index + chunkSize));
            index += chunkSize;
        }
        return result;
    }

}
