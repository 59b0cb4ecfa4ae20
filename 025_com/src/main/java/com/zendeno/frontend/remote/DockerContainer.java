/*
 * Turns one element of docker inspect JSON into a selectable Target. It keeps the id, the name
 * without its leading slash, a command line built from Path and Args, and the user from Config. A
 * missing Id or Name makes fromJson return null instead of throwing, and the caller filters that
 * out. Equality and hashing use the id alone.
 */
package com.zendeno.frontend.remote;

import com.welneria.framework.gui.StyledLabelUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class DockerContainer implements Target {

    private final String id;
    private final String name;
    private final String command;
    private final String user;

    /**
     * Any failure while parsing, such as a missing mandatory field, is printed and turned into
     * null.
     */
    public static DockerContainer fromJson(JsonObject o) {
        try {
            return new DockerContainer(o);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private DockerContainer(JsonObject o) {
        id = getStringField(o, "Id", true);
        String name = getStringField(o, "Name", true);
        // Inspect reports names like "/web"; stored as "web".
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        this.name = name;

        // The command joins Path and primitive Args with spaces. Path "java" with Args
        // ["-jar","app.jar"] gives "java -jar app.jar". With an empty Path, no leading space is
        // added.
        String path = getStringField(o, "Path", false);
        JsonArray argsArray = o.getAsJsonArray("Args");
        if (argsArray != null) {
            String args = StreamSupport.stream(argsArray.spliterator(), false)
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsString)
                    .collect(Collectors.joining(" "));

            if (args.length() > 0 && path.length() > 0) {
                path += " ";
            }
            path += args;
        }
        command = path;

        String user = "";
        // User stays empty when Config is absent; DockerAgentDeployer then applies its default
        // user.
        JsonObject config = o.getAsJsonObject("Config");
        if (config != null) {
            user = getStringField(config, "User", false);
        }
        this.user = user;
    }

    /**
     * A missing mandatory field throws IllegalArgumentException; a missing optional field gives
     * "".
     */
    private static String getStringField(JsonObject o, String field, boolean mandatory) {
        JsonElement el = o.get(field);
        if (el == null) {
            if (mandatory) {
                throw new IllegalArgumentException(field + " missing from " + o);
            }
            return "";
        }
        return el.getAsString();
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
    public String getStyledLabel() {
        // The command is escaped so its characters cannot break the styled-label markup around it.
        return name + " {[" + StyledLabelUtil.escape(command) + "]:f:(128,128,128)}";
    }

    @Override
    public String getTitle() {
        return getName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DockerContainer that = (DockerContainer) o;

        // Two containers with the same id are equal even if their name, command or user differ.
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
