package io.nortevel.agent.framework.generic_servlet;

import io.nortevel.agent.HookPoints;
import io.nortevel.agent.framework.Framework;
import io.nortevel.agent.framework.HttpReqContext;
import io.nortevel.agent.relocated.com.google.common.collect.ImmutableList;
import io.nortevel.agent.untyped.UntypedDiskFileItem;
import io.nortevel.ecosystem.instrumentation.CallContext;
import io.nortevel.ecosystem.instrumentation.ExecutablePayload;
import io.nortevel.ecosystem.instrumentation.HookSpec;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reports the multipart uploads that Apache Commons FileUpload parses during a request to the
 * uploadFiles hook point: the name and size of each uploaded file, and the names of the plain form
 * fields.
 */
public final class ServletFileUploadPayload implements ExecutablePayload {
    private final Framework framework;

    private ServletFileUploadPayload(Framework framework) {
        this.framework = framework;
    }

    /**
     * Hooks FileUploadBase.parseRequest(RequestContext), which every parsing entry point of
     * ServletFileUpload goes through and which returns the list of FileItems.
     */
    public static List<HookSpec> createHookSpecs(Framework framework) {
        return ImmutableList.of(new HookSpec(
                "org.apache.commons.fileupload.FileUploadBase",
                "parseRequest(org.apache.commons.fileupload.RequestContext)",
                new ServletFileUploadPayload(framework)));
    }

    /**
     * Acts on a normal exit only, within a registered request.
     */
    @Override
    public Map<String, Object> apply(CallContext input) {
        if (!input.isExit() || input.asExit().getThrown() != null) {
            return NO_ACTION;
        }
        Object items = input.asExit().getReturnValue();
        HttpReqContext ctx = framework.getCurrentReqContext();
        if (ctx == null || !(items instanceof Iterable)) {
            return NO_ACTION;
        }

        Map<String, Long> files = new LinkedHashMap<String, Long>();
        List<String> fields = new ArrayList<String>();
        for (Object item : (Iterable<?>) items) {
            UntypedDiskFileItem fileItem = new UntypedDiskFileItem(item);
            if (fileItem.isFormField()) {
                fields.add(fileItem.getFieldName());
            } else if (fileItem.getFileName() != null) {
                files.put(fileItem.getFileName(), fileItem.getSize());
            }
        }

        HookPoints.uploadFiles(ctx, files, fields.toArray(new String[0]));
        return NO_ACTION;
    }
}
