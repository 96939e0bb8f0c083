/*
 * Records each chat turn as a dfa_chat_turn row linked to two dfa_chat_message rows, the user's
 * question and the assistant's answer. chatProcess creates the turn, both messages and the links.
 * chatStop and chatComplete both go through finish, which looks up the newest turn with the given
 * processid, rewrites its answer and closes the turn. Every write in these calls runs inside one
 * static lock, so within a JVM two such calls never interleave.
 */
package kd.laver.dfa.common.chat.session.impl;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.laver.dfa.common.chat.enums.StatusType;
import kd.laver.dfa.common.chat.message.ChatMessage;
import kd.laver.dfa.common.chat.message.MessageData;
import kd.laver.dfa.common.chat.session.ChatSessionService;
import kd.laver.dfa.common.utils.JsonUtils;

/**
 * Stores chat turns and their messages through the platform ORM.
 * <p>
 * dfa_chat_turn: id, sessionid, processid, userid, questionid, answerid, status (loading, success,
 * stop), createtime, endtime.<br>
 * dfa_chat_message: id, sessionid, processid, turnid, role (user, assistant), content (JSON: the
 * question MessageData or the answer ChatMessage), status, createtime, modifytime.
 * </p>
 * A turn is found by its processid. Stateless.
 */
public class ChatSessionServiceImpl implements ChatSessionService {

    private static final Log log = LogFactory.getLog(ChatSessionServiceImpl.class);

    private static final String TURN_ENTITY = "dfa_chat_turn";

    private static final String MESSAGE_ENTITY = "dfa_chat_message";

    private static final String ROLE_USER = "user";

    private static final String ROLE_ASSISTANT = "assistant";

    /**
     * 用户中止的轮次状态
     */
    private static final String STATUS_STOP = "stop";

    /**
     * 同一轮次的保存依次进行
     */
    private static final Object LOCK = new Object();

    @Override
    public long chatProcess(Long sessionId, String processId, MessageData question) {
        Date now = new Date();
        // Holding the lock across the inserts and the link update keeps finish from running in
        // between. Otherwise finish could see the turn with answerid still 0 and insert a second
        // answer row.
        synchronized (LOCK) {
            // newTurn saves the turn before the messages are built, and each message takes
            // turn.getPkValue() as its turnid.
            DynamicObject turn = newTurn(sessionId, processId, now);
            // A null question is stored as the JSON of an empty MessageData, so every turn made
            // here still gets a question row.
            DynamicObject questionRow = newMessage(turn, ROLE_USER, JsonUtils.serializeObject(question == null ? new MessageData() : question),
                    StatusType.SUCCESS.getValue(), now);
            // The answer starts with empty content and loading status; finish later overwrites
            // both.
            DynamicObject answerRow = newMessage(turn, ROLE_ASSISTANT, "", StatusType.LOADING.getValue(), now);
            turn.set("questionid", questionRow.getPkValue());
            turn.set("answerid", answerRow.getPkValue());
            // This is the second save of the same turn, now carrying questionid and answerid.
            save(turn);
            log.info("对话轮次已记录, sessionId:{}, processId:{}, answerId:{}", sessionId, processId, answerRow.getPkValue());
            // Callers receive the answer row's id, but finish does not take it back; it finds the
            // answer again through the turn's answerid.
            return answerRow.getLong("id");
        }
    }

    @Override
    public void chatStop(long sessionId, String processId, ChatMessage message) {
        // The primitive sessionId is autoboxed to Long. The status written is the literal "stop",
        // which is not a StatusType value.
        finish(sessionId, processId, message, STATUS_STOP);
    }

    /**
     * A turn stopped by the user keeps the answer saved when it stopped.
     */
    @Override
    public void chatComplete(Long sessionId, String processId, ChatMessage message) {
        finish(sessionId, processId, message, StatusType.SUCCESS.getValue());
    }

    private void finish(Long sessionId, String processId, ChatMessage message, String status) {
        Date now = new Date();
        // Serialized before the lock is taken, so JSON work stays out of the locked section. A
        // null message is saved as an empty ChatMessage.
        String content = JsonUtils.serializeObject(message == null ? new ChatMessage() : message);
        synchronized (LOCK) {
            // Uses the newest turn for this processid, because loadTurn sorts by id descending and
            // returns the first row.
            DynamicObject turn = loadTurn(processId);
            if (turn == null) {
                // With no turn found, for example because processId is null or chatProcess never
                // ran, a new loading turn is created. Its answerid is 0, so an answer row is
                // inserted below.
                turn = newTurn(sessionId, processId, now);
            } else if (STATUS_STOP.equals(turn.getString("status")) && !STATUS_STOP.equals(status)) {
                // Once a turn is stopped, a later success call returns without writing. A repeated
                // stop call still overwrites the content and endtime.
                return;
            }
            DynamicObject answer = null;
            // An answerid of 0 is treated as no linked answer, and no load is attempted.
            long answerId = turn.getLong("answerid");
            if (answerId != 0L) {
                answer = BusinessDataServiceHelper.loadSingle(answerId, MESSAGE_ENTITY);
            }
            // When no answer row was obtained, a new one is inserted that already holds the final
            // content and status.
            if (answer == null) {
                answer = newMessage(turn, ROLE_ASSISTANT, content, status, now);
            } else {
                answer.set("content", content);
                answer.set("status", status);
                answer.set("modifytime", now);
                save(answer);
            }
            // Relinks the turn, since the answer may have just been created.
            turn.set("answerid", answer.getPkValue());
            // The turn takes the same status as the answer, success or stop, and every finish sets
            // endtime.
            turn.set("status", status);
            turn.set("endtime", now);
            save(turn);
        }
    }

    private DynamicObject loadTurn(String processId) {
        if (processId == null) {
            return null;
        }
        // Several turns can share a processid; the filter returns them all, ordered so the highest
        // id comes first.
        DynamicObject[] turns = BusinessDataServiceHelper.load(TURN_ENTITY,
                "id,sessionid,processid,userid,questionid,answerid,status,createtime,endtime",
                new QFilter[]{new QFilter("processid", "=", processId)}, "id desc");
        return turns == null || turns.length == 0 ? null : turns[0];
    }

    private DynamicObject newTurn(Long sessionId, String processId, Date now) {
        DynamicObject turn = BusinessDataServiceHelper.newDynamicObject(TURN_ENTITY);
        turn.set("sessionid", sessionId);
        turn.set("processid", processId);
        // The user id comes from RequestContext.get(), so this needs a current request context on
        // the calling thread.
        turn.set("userid", RequestContext.get().getCurrUserId());
        // Starts as loading; finish later replaces this with success or stop.
        turn.set("status", StatusType.LOADING.getValue());
        turn.set("createtime", now);
        save(turn);
        return turn;
    }

    private DynamicObject newMessage(DynamicObject turn, String role, String content, String status, Date now) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(MESSAGE_ENTITY);
        // Copied from the turn, so each message row carries the same sessionid and processid as
        // its turn.
        row.set("sessionid", turn.get("sessionid"));
        row.set("processid", turn.get("processid"));
        row.set("turnid", turn.getPkValue());
        row.set("role", role);
        row.set("content", content);
        row.set("status", status);
        row.set("createtime", now);
        row.set("modifytime", now);
        save(row);
        return row;
    }

    /**
     * Every write goes through here one row at a time, so each row is a separate save call.
     */
    private static void save(DynamicObject row) {
        SaveServiceHelper.save(new DynamicObject[]{row});
    }
}
