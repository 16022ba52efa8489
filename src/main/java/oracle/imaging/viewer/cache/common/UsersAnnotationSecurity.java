/*
 * Holds one user's annotation permissions for a document as three independent flags: hidden,
 * restricted and standard. No ordering is enforced, so any combination can be set.
 */
package oracle.imaging.viewer.cache.common;

public class UsersAnnotationSecurity {

    private String documentId;
    /**
     * All three flags default to false, so an instance made with the no-argument constructor
     * grants nothing until a setter is called.
     */
    private boolean hiddenPermission = false;
    private boolean restrictedPermission = false;
    private boolean standardPermission = false;

    public UsersAnnotationSecurity() {
    }

    /**
     * Arguments are stored as given, with no check that docId is non-null.
     */
    public UsersAnnotationSecurity(String docId, boolean hiddenPerms, boolean restrictedPerms, boolean standardPerms) {
        documentId = docId;
        hiddenPermission = hiddenPerms;
        restrictedPermission = restrictedPerms;
        standardPermission = standardPerms;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setHiddenPermission(boolean hiddenPermission) {
        this.hiddenPermission = hiddenPermission;
    }

    /**
     * Accessors use the "has" prefix rather than "is", so tools that expect bean-style boolean
     * getters will not detect these properties.
     */
    public boolean hasHiddenPermission() {
        return hiddenPermission;
    }

    public void setRestrictedPermission(boolean restrictedPermission) {
        this.restrictedPermission = restrictedPermission;
    }

    public boolean hasRestrictedPermission() {
        return restrictedPermission;
    }

    public void setStandardPermission(boolean standardPermission) {
        this.standardPermission = standardPermission;
    }

    public boolean hasStandardPermission() {
        return standardPermission;
    }
}
