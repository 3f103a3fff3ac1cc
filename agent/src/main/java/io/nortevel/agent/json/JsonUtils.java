/*
 * Turns a stack trace into a JSON array with one object per frame, in frame order, holding the
 * class, method, file name, line number and native flag.
 */
package io.nortevel.agent.json;

import io.nortevel.agent.relocated.com.fasterxml.jackson.databind.node.ArrayNode;

public class JsonUtils {

    private JsonUtils() {
    }

    public static ArrayNode stackTraceToJson(JsonMapper mapper, StackTraceElement[] stackTrace) {
        JsonMapper.ArrayBuilder array = mapper.newArray();
        for (StackTraceElement element : stackTrace) {
            String fileName = element.getFileName();
            // A missing file name becomes "" so that file_name is always present, because
            // ObjectBuilder drops null strings.
            if (fileName == null) {
                fileName = "";
            }
            array.add(
                    mapper.newObject()
                            .attribute("class_name", element.getClassName())
                            .attribute("method_name", element.getMethodName())
                            .attribute("file_name", fileName)
                            .attribute("line_number", element.getLineNumber())
                            .attribute("native_method", element.isNativeMethod())
                            .build()
            );
        }

        return array.build();
    }
}
