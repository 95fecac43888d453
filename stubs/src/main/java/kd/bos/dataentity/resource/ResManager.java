/*
 * Stand-in for the platform's resource manager: there are no translated resources here, so a text
 * is the one it is handed.
 */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
