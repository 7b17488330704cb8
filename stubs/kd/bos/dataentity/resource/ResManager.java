// Stand-in for the host platform's resource manager: returns the given text.
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String key, String module, Object... args) {
        return text;
    }
}
