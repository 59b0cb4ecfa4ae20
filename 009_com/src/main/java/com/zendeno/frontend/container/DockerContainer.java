/*
 * Turns one container's JSON description into an immutable entry for container lists. Id and Name
 * are required, while Path, Args and Config.User are optional and default to empty text. fromJson
 * returns null instead of throwing when a required key is missing. Identity is based only on the
 * container id, while getKey and getName use the name.
 */
package com.zendeno.frontend.container;

import com.welneria.framework.gui.StyledLabelUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class DockerContainer implements Container2 {
    private final String containerId;
    private final String name;
    private final String command;
    private final String user;

    /**
     * Any failure in parsing, such as a missing Id or Name, is printed and turned into null, so
     * callers must skip null entries.
     */
    public static DockerContainer fromJson(JsonObject jsonObject){
        try {
            return new DockerContainer(jsonObject);
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private DockerContainer(JsonObject jsonObject) {
        containerId = getString(jsonObject, "Id", true);
        String name = getString(jsonObject, "Name", true);
        // A leading slash is dropped, so "/web" becomes "web".
        this.name = name.startsWith("/")? name.substring(1) : name;
        String command = getString(jsonObject, "Path", false);
        JsonArray args = jsonObject.getAsJsonArray("Args");
        if(args != null) {
            // Non-primitive entries in Args are skipped and the rest are joined with spaces. For
            // example, Path "java" with Args ["-jar","app.jar"] gives "java -jar app.jar", and an
            // empty Path with Args ["sh"] gives "sh" with no leading space.
            String joinedArgs = StreamSupport.stream(args.spliterator(), false)
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsString)
                    .collect(Collectors.joining(" "));
            if(!joinedArgs.isEmpty() && !command.isEmpty()) {
                command += " ";
            }
            command += joinedArgs;
        }
        this.command = command;
        String user = "";
        // The user stays "" when Config or Config.User is absent.
        JsonObject config = jsonObject.getAsJsonObject("Config");
        if(config != null) {
            user = getString(config, "User", false);
        }
        this.user = user;
    }

    /**
     * A missing key either throws with the whole object in the message or gives "", depending on
     * throwOnMissing.
     */
    private static String getString(JsonObject jsonObject, String key, boolean throwOnMissing) {
        JsonElement element = jsonObject.get(key);
        if(element == null) {
            if(throwOnMissing) {
                throw new IllegalArgumentException(key + " missing from " + jsonObject);
            } else {
                return "";
            }
        } else {
            return element.getAsString();
        }
    }

    public String getId() {
        return containerId;
    }

    public String getContainerName() {
        return name;
    }

    public String getCommand() {
        return command;
    }

    public String getUser() {
        return user;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLabel() {
        // The command is escaped so that its characters are not read as StyledLabelUtil markup,
        // and it is shown after the name in the gray given by the RGB triple.
        return name + " {[" + StyledLabelUtil.escape(command) + "]:f:(128,128,128)}";
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public String getKey() {
        return getContainerName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DockerContainer that = (DockerContainer) o;
        // Only containerId is compared, so two entries with the same id but a different name or
        // command are equal, consistent with hashCode.
        if (!containerId.equals(that.containerId)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return containerId.hashCode();
    }

    @Override
    public String toString() {
        return "DockerContainer{" +
                "id='" + containerId + '\'' +
                ", name='" + name + '\'' +
                ", command='" + command + '\'' +
                ", user='" + user + '\'' +
                '}';
    }
}
