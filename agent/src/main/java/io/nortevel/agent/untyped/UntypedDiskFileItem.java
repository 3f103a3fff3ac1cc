/*
 * Reads size, file name, field name and form-field flag from an uploaded-file item by invoking its
 * no-argument methods by name.
 */
package io.nortevel.agent.untyped;

public class UntypedDiskFileItem extends UntypedReference {

    @Deprecated
    public UntypedDiskFileItem() {
        super(new Object());
    }

    public UntypedDiskFileItem(Object object) {
        // class name is assembled at runtime rather than written as a literal
        super(object, "org_apache.commons.fileupload.FileItem".replace('_', '.'));
    }

    public long getSize() {
        // The cast unboxes the returned Long, so a null result throws NullPointerException;
        // isFormField unboxes the same way.
        return (long)invokeMethod("getSize", new Class<?>[0]);
    }

    public String getFileName() {
        return (String)invokeMethod("getName", new Class<?>[0]);
    }
    

    public String getFieldName() {
        return (String)invokeMethod("getFieldName", new Class<?>[0]);
    }
    

    public boolean isFormField() {
        return (boolean)invokeMethod("isFormField", new Class<?>[0]);
    }


}
