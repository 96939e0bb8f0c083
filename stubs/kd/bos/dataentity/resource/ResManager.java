// Stand-in of the host platform's multi-language resources (kd.bos.dataentity.resource): there is
// one language pack, the source text, returned with any arguments filled in by String.format.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
