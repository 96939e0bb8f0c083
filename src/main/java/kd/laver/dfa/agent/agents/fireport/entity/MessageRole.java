package kd.laver.dfa.agent.agents.fireport.entity;

/**
 * Role of a message sent to the model.
 */
public enum MessageRole {
    SYSTEM,
    USER,
    ASSISTANT
}
