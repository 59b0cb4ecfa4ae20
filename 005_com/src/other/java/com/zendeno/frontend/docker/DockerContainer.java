/*
 * Holds one container read from a docker inspect JSON object: its id, its name without a leading
 * "/", a command line joined from Path and Args, and the configured user. fromJson catches any
 * failure while reading the object, prints it and returns null, so callers must filter out nulls.
 * Missing optional fields become "". Equality and hashing use only the id, while getKey and
 * getTitle return the name.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.gui.StyledLabelUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class DockerContainer implements ContainerTarget {
    private final String id;
    private final String name;
    private final String command;
    private final String user;

    public static DockerContainer fromJson(JsonObject object) {
        try {
            return new DockerContainer(object);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private DockerContainer(JsonObject object) {
        // Id and Name are required; a missing one throws IllegalArgumentException, which fromJson
        // catches.
        id = getJsonString(object, "Id", true);
        String containerName = getJsonString(object, "Name", true);
        // "/web" becomes "web"; a name without the slash is kept as it is.
        if (containerName.startsWith("/")) {
            containerName = containerName.substring(1);
        }
        name = containerName;
        String commandText = getJsonString(object, "Path", false);
        JsonArray args = object.getAsJsonArray("Args");
        if (args != null) {
            // Only primitive arguments are joined with single spaces; Path "java" with Args
            // ["-jar", "app.jar"] gives "java -jar app.jar", and an empty Path gives "-jar
            // app.jar" with no leading space.
            String argText = StreamSupport.stream(args.spliterator(), false)
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsString)
                    .collect(Collectors.joining(" "));
            if (argText.length() > 0 && commandText.length() > 0) {
                commandText += " ";
            }
            commandText += argText;
        }
        command = commandText;
        String userName = "";
        // Without a Config object the user stays "", which DockerConnection replaces with its
        // default user.
        JsonObject config = object.getAsJsonObject("Config");
        if (config != null) {
            userName = getJsonString(config, "User", false);
        }
        user = userName;
    }

    private static String getJsonString(JsonObject object, String key, boolean required) {
        JsonElement element = object.get(key);
        if (element == null) {
            if (required) {
                throw new IllegalArgumentException(key + " missing from " + object);
            }
            return "";
        }
        // An element that is not a primitive value cannot be read as a string and throws, making
        // fromJson return null.
        return element.getAsString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCommand() {
        return command;
    }

    public String getUser() {
        return user;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getStyledLabel() {
        // The command is escaped for StyledLabelUtil and placed in a grey-styled part after the
        // name.
        return name + " {[" + StyledLabelUtil.escape(command) + "]:f:(128,128,128)}";
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public String getKey() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared, so an instance of a subclass never equals a DockerContainer.
        if (o == null || getClass() != o.getClass()) return false;

        DockerContainer other = (DockerContainer) o;

        if (!id.equals(other.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the id alone, matching equals, so two objects for the same id with different names
        // are equal and share a hash.
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "DockerContainer{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", command='" + command + '\'' +
                ", user='" + user + '\'' +
                '}';
    }
}
