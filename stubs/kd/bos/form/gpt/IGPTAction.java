// Stand-in of the host platform's model-process action contract (kd.bos.form.gpt): the platform's
// process calls a plug-in with the step's parameters and takes the returned map as its output.
package kd.bos.form.gpt;

import java.util.Map;

public interface IGPTAction {

    Map<String, String> invokeAction(String action, Map<String, String> params);
}
