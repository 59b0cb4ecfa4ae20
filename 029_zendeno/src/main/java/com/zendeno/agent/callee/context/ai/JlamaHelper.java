/*
 * Recovers a model name from Jlama-backed LangChain4j chat models by reflection, for both the
 * plain and the streaming wrapper class. The static block resolves several handles: the wrapped
 * model field, the weights getter, the safetensor index class, its file map field, and
 * RandomAccessFile's path field. Any lookup that fails leaves its handle null, and the problem is
 * passed to ProbeHandler. Both public methods return the unknown-model marker when a handle they
 * need is missing or a reflective step throws. Otherwise they share modelNameFromWeights, which
 * derives the name from where the weight files live on disk.
 */
package com.zendeno.agent.callee.context.ai;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.util.reflect.ReflectionHelper;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

final class JlamaHelper {
    private static final Field modelField;
    private static final Field streamingModelField;
    private static final Method getWeightsMethod;
    private static final Class<?> safeTensorIndexClass;
    private static final Field fileMapField;
    private static final Field pathField;

    static {
        Field modelFld = null;
        Method getWeightsMtd = null;
        Class<?> safeTensorIndexCls = null;
        Field fileMapFld = null;
        Field pathFld = null;
        try {
            // These five lookups share one try. A failure keeps the handles resolved before it and
            // leaves the rest null, which disables both public methods.
            modelFld = ReflectionHelper.findField(Class.forName("dev.langchain4j.model.jlama.JlamaChatModel"), "model").field;
            getWeightsMtd = ReflectionHelper.findMethodWithSupers(
                    Class.forName("com.github.tjake.jlama.model.AbstractModel"), "getWeights", new Class[0]).method;
            safeTensorIndexCls = Class.forName("com.github.tjake.jlama.safetensors.SafeTensorIndex");
            fileMapFld = ReflectionHelper.findField(safeTensorIndexCls, "fileMap").field;
            pathFld = ReflectionHelper.findField(RandomAccessFile.class, "path").field;
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
        modelField = modelFld;
        getWeightsMethod = getWeightsMtd;
        safeTensorIndexClass = safeTensorIndexCls;
        fileMapField = fileMapFld;
        pathField = pathFld;

        // Resolved in a separate try, so an absent streaming class leaves the plain chat path
        // working.
        Field streamingModelFld = null;
        try {
            streamingModelFld = ReflectionHelper.findField(
                    Class.forName("dev.langchain4j.model.jlama.JlamaStreamingChatModel"), "model").field;
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        }
        streamingModelField = streamingModelFld;
    }

    public static String modelName(Object chatModel) {
        // The streaming field is not needed here, so only the five shared handles are checked.
        if (modelField == null || getWeightsMethod == null || safeTensorIndexClass == null
                || fileMapField == null || pathField == null) {
            return LangChain4jContextImpl.UNKNOWN_MODEL;
        }
        try {
            return modelNameFromWeights(modelField.get(chatModel));
        } catch (Exception e) {
            return LangChain4jContextImpl.UNKNOWN_MODEL;
        }
    }

    public static String streamingModelName(Object model) {
        // Mirrors modelName, but it requires the streaming model field instead of the plain one.
        if (streamingModelField == null || getWeightsMethod == null || safeTensorIndexClass == null
                || fileMapField == null || pathField == null) {
            return LangChain4jContextImpl.UNKNOWN_MODEL;
        }
        try {
            return modelNameFromWeights(streamingModelField.get(model));
        } catch (Exception e) {
            return LangChain4jContextImpl.UNKNOWN_MODEL;
        }
    }

    // Derives the model name from the directory of the first weights file, turning the first '_' into '/'
    private static String modelNameFromWeights(Object model) throws IllegalAccessException, InvocationTargetException {
        if (model == null) {
            return LangChain4jContextImpl.UNKNOWN_MODEL;
        }
        Object weights = getWeightsMethod.invoke(model);
        // The weights must be a SafeTensorIndex, because the file map field only exists on that
        // class.
        if (weights == null || !safeTensorIndexClass.isInstance(weights)) {
            return LangChain4jContextImpl.UNKNOWN_MODEL;
        }
        Object fileMap = fileMapField.get(weights);
        if (!(fileMap instanceof Map)) {
            return LangChain4jContextImpl.UNKNOWN_MODEL;
        }
        Map<?, ?> fileMapMap = (Map<?, ?>) fileMap;
        if (fileMapMap.isEmpty()) {
            return LangChain4jContextImpl.UNKNOWN_MODEL;
        }
        // Only the first value in the map's iteration order is used. With several weight files,
        // the chosen file follows that ordering.
        Object firstRandomAccessFile = fileMapMap.values().iterator().next();
        if (!(firstRandomAccessFile instanceof RandomAccessFile)) {
            return LangChain4jContextImpl.UNKNOWN_MODEL;
        }
        // Reads RandomAccessFile's private path field, which holds the name the file was opened
        // with.
        Object pathValue = pathField.get(firstRandomAccessFile);
        if (!(pathValue instanceof String)) {
            return LangChain4jContextImpl.UNKNOWN_MODEL;
        }
        // Making the path absolute gives even a bare relative file name a parent directory to
        // read.
        File path = new File((String) pathValue).getAbsoluteFile();
        File parentFile = path.getParentFile();
        if (parentFile == null) {
            return LangChain4jContextImpl.UNKNOWN_MODEL;
        }
        String parent = parentFile.getName();
        int indexOf = parent.indexOf('_');
        // Only the first underscore becomes a slash. A weights file under a directory named
        // org_model_v1 yields org/model_v1, and a directory name without an underscore is returned
        // unchanged.
        return indexOf != -1 ? parent.substring(0, indexOf) + "/" + parent.substring(indexOf + 1) : parent;
    }
}
