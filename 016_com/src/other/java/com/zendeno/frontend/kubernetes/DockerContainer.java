/*
 * Turns a JSON object describing a Docker container into an immutable remote target. The name
 * loses a leading slash, the command is Path and Args joined with spaces, and the user comes from
 * Config.User. Equality and hash use only the container id.
 */
package com.zendeno.frontend.kubernetes;

import com.welneria.framework.gui.StyledLabelUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class DockerContainer implements RemoteTarget {

    private final String id, name, command, user;

    /**
     * Returns null instead of throwing when the JSON cannot be read, for example when Id or Name
     * is missing; the stack trace is printed.
     */
    public static DockerContainer parse(JsonObject jsonObject) {
        try {
            return new DockerContainer(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String getJsonString(JsonObject source, String field, boolean mandatory) {
        JsonElement element = source.get(field);
        // A missing optional field becomes an empty string; a missing mandatory one throws.
        if (element == null) {
            if (mandatory) {
                throw new IllegalArgumentException(field + " missing from " + source);
            } else return "";
        }
        return element.getAsString();
    }

    private DockerContainer(JsonObject jsonObject) {
        this.id = getJsonString(jsonObject, "Id",true);
        String name = getJsonString(jsonObject, "Name", true);
        // For example "/web" becomes "web".
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        this.name = name;

        String command = getJsonString(jsonObject, "Path", false);
        JsonArray args = jsonObject.getAsJsonArray("Args");
        if (args != null) {
            // Only primitive JSON values are kept. Path "java" with Args ["-jar","app.jar"] gives
            // "java -jar app.jar"; the space is left out when either part is empty.
            String argsComplete = StreamSupport.stream(args.spliterator(), false)
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsString)
                    .collect(Collectors.joining(" "));
            if (argsComplete.length() > 0 && command.length() > 0) {
                command += " ";
            }
            command += argsComplete;
        }
        this.command = command;

        String user = "";
        // With no Config object the user stays empty.
        JsonObject config = jsonObject.getAsJsonObject("Config");
        if (config != null) {
            user = getJsonString(config, "User", false);
        }
        this.user = user;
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

    public String getUser() { return user; }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getStyledLabel() {
        // The command is escaped and shown in gray after the name.
        return name + " {[" + StyledLabelUtil.escape(command) + "]:f:(128,128,128)}";
    }

    @Override
    public String getLookupName() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DockerContainer that = (DockerContainer) o;

        // Two instances with the same id are equal even if their name, command or user differ.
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
