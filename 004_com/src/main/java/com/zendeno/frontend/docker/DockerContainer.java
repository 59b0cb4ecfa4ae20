/*
 * Turns one JSON object from docker inspect into a fixed record of container id, name, command
 * line and exec user. DockerManager.listContainers calls parse for each object and drops the nulls
 * it returns. Equality and hashing use only the id.
 */
package com.zendeno.frontend.docker;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

public class DockerContainer {

    private final String containerId;
    private final String name;
    private final String command;
    private final String user;

    /**
     * Any failure, such as a missing "Id" or "Name", prints the stack trace and yields null
     * instead of throwing, so one bad entry does not break the whole list.
     */
    public static DockerContainer parse(JsonObject jsonObject) {
        try {
            return new DockerContainer(jsonObject);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private DockerContainer(JsonObject jsonObject) {
        containerId = readField(jsonObject, "Id", true);

        String containerName = readField(jsonObject, "Name", true);
        // Docker reports names with a leading slash, e.g. "/web", which becomes "web"; this
        // stripped name is what buildExecPrefix passes to docker exec.
        if (containerName.startsWith("/")) {
            containerName = containerName.substring(1);
        }

        this.name = containerName;

        String commandTmp = readField(jsonObject, "Path", false);
        // Only primitive elements of Args are kept and joined with spaces; objects or arrays
        // inside Args are skipped.
        JsonArray args = jsonObject.getAsJsonArray("Args");
        if (args != null) {
            String argsString = StreamSupport.stream(args.spliterator(), false)
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsString)
                    .collect(Collectors.joining(" "));
            // A space separates Path from the arguments only when both are non-empty: Path "java"
            // with Args ["-jar","a.jar"] gives "java -jar a.jar", while a missing Path with Args
            // ["x"] gives "x".
            if (argsString.length() > 0 && commandTmp.length() > 0) {
                commandTmp += " ";
            }
            commandTmp += argsString;
        }
        this.command = commandTmp;

        String userTmp = "";
        JsonObject configObject = jsonObject.getAsJsonObject("Config");
        if (configObject != null) {
            userTmp = readField(configObject, "User", false);
        }
        this.user = userTmp;
    }

    /**
     * A missing field throws IllegalArgumentException when required and otherwise gives the empty
     * string; only a field that is absent counts as missing.
     */
    private static String readField(JsonObject jsonObject, String fieldName, boolean require) {
        JsonElement element = jsonObject.get(fieldName);
        if (element == null) {
            if (require) {
                throw new IllegalArgumentException(fieldName + " missing from " + jsonObject);
            }
            return "";
        }
        return element.getAsString();
    }


    public String getContainerId() {
        return containerId;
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

    public String getLabel() {
        return name + " {[" + command + "]:f:(128,128,128)}";
    }


    /**
     * Two snapshots of the same container compare equal even if their name, command or user
     * differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DockerContainer that = (DockerContainer) o;

        return containerId.equals(that.containerId);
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
