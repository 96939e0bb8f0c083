/*
 * Plain bean describing one unit of work: name, description, environment text, sequence number,
 * referenced data keys and an optional ParagraphDatasource. Every field stays null until set, and
 * the sequence is a boxed Integer, so an unset value is null rather than zero.
 */
package kd.laver.dfa.agent.agents.fireport.entity;

import java.util.List;

import kd.laver.dfa.erp.business.reportframework.entity.ParagraphDatasource;

public class SubTask {
    /**
     * 任务名称
     */
    private String task_name;

    /**
     * 任务描述
     */
    private String task_description;

    /**
     * 任务环境
     */
    private String task_env;

    /**
     * 任务序号
     */
    private Integer task_seq;

    /**
     * 任务数据参考
     */
    private List<String> data_refs;

    /**
     * Unlike the other fields, this one is set through a setter that returns the task.
     */
    private ParagraphDatasource paragraphDatasource;

    public String getTask_name() {
        return task_name;
    }

    public void setTask_name(String task_name) {
        this.task_name = task_name;
    }

    public String getTask_description() {
        return task_description;
    }

    public void setTask_description(String task_description) {
        this.task_description = task_description;
    }

    public String getTask_env() {
        return task_env;
    }

    public void setTask_env(String task_env) {
        this.task_env = task_env;
    }

    public Integer getTask_seq() {
        return task_seq;
    }

    public void setTask_seq(Integer task_seq) {
        this.task_seq = task_seq;
    }

    public List<String> getData_refs() {
        return data_refs;
    }

    public ParagraphDatasource getParagraphDatasource() {
        return paragraphDatasource;
    }

    /**
     * Returning this allows chaining, e.g. new SubTask().setParagraphDatasource(ds) yields that
     * same task for further calls.
     */
    public SubTask setParagraphDatasource(ParagraphDatasource paragraphDatasource) {
        this.paragraphDatasource = paragraphDatasource;
        return this;
    }

    /**
     * Stores the caller's list reference, so later edits to that list show through here.
     */
    public void setData_refs(List<String> data_refs) {
        this.data_refs = data_refs;
    }
}
