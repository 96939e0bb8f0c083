package kd.laver.dfa.io.entity.context;

/**
 * A recorded output of a scenario run (input -> output), replayed instead of calling the model.
 */
public class IOContext {

    private final Long id;
    private final String version;
    private final String processedOutput;

    public IOContext(Long id, String version, String processedOutput) {
        this.id = id;
        this.version = version;
        this.processedOutput = processedOutput;
    }

    public Long getId() {
        return id;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The final chat output as ChatMessage JSON.
     */
    public String getProcessedOutput() {
        return processedOutput;
    }
}
