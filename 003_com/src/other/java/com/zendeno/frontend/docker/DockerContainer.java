/*
 * Builds a container entry from the JSON of a container inspection. Id and Name are required, the
 * command is Path joined with the primitive Args, and the user comes from Config.User. fromJson
 * returns null instead of throwing when parsing fails, so callers must drop nulls. Equality and
 * hash use only the id, while the name serves as display name and reference.
 */
package com.zendeno.frontend.docker;

import com.welneria.framework.gui.StyledLabelUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class DockerContainer implements TargetContainer {
    private final String id;
    private final String name;
    private final String command;
    private final String user;

    public static DockerContainer fromJson(JsonObject json) {
        try {
            return new DockerContainer(json);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private DockerContainer(JsonObject json) {
        id = getStringField(json, "Id", true);

        String n = getStringField(json, "Name", true);
        // A leading slash is stripped, so "/web" becomes "web".
        if (n.startsWith("/"))
            n = n.substring(1);
        name = n;

        String commandTemp = getStringField(json, "Path", false);
        JsonArray args = json.getAsJsonArray("Args");
        // With Path "java" and Args ["-jar","app.jar"] the command is "java -jar app.jar".
        // Non-primitive args are skipped, and an empty Path adds no leading space.
        if (args != null) {
            String argsString = StreamSupport.stream(args.spliterator(), false)
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsString)
                    .collect(Collectors.joining(" "));
            if (!argsString.isEmpty() && !commandTemp.isEmpty())
                commandTemp += " ";
            commandTemp += argsString;
        }

        command = commandTemp;

        String u = "";
        // A missing Config object or User field yields an empty user.
        JsonObject config = json.getAsJsonObject("Config");
        if (config != null) {
            u = getStringField(config, "User", false);
        }
        user = u;
    }

    private static String getStringField(JsonObject json, String fieldName, boolean mandatory) {
        // Absent optional fields become "". getAsString throws for a JSON object or null value,
        // which fromJson turns into a null result.
        JsonElement e = json.get(fieldName);
        if (e == null) {
            if (mandatory)
                throw new IllegalArgumentException(fieldName + " missing from " + json);
            else
                return "";
        }
        return e.getAsString();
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
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getStyledDisplayName() {
        // The command follows the name in grey and is escaped so its characters cannot break the
        // style markup.
        return name + " {[" + StyledLabelUtil.escape(command) + "]:f:(128,128,128)}";
    }

    @Override
    public boolean isGroup() {
        return false;
    }

    @Override
    public String getReference() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DockerContainer that = (DockerContainer) o;

        // Only the id is compared, so two entries for the same container with differing names or
        // commands are equal.
        if (!id.equals(that.id)) return false;

        return true;
    }

    @Override
    public int hashCode() {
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
