/*
 * Each construction resets the static basePath, which all instances share.
 */
package app.face.workflow;

public class ConfigHolder {
    public static ConfigHolder instance;
    public static String basePath;

    public ConfigHolder() {
        basePath = "";
    }
}
