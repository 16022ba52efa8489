/*
 * Identifies one cached item by document, object type, page and version, and can be serialized. A
 * negative version is replaced during construction or setVersion by the latest version found in
 * the repository. The no-argument constructor skips both the ID check and that lookup.
 */
package oracle.imaging.viewer.cache.cachedobject;

import java.io.Serializable;
import java.util.Locale;

import oracle.imaging.RenderingException;
import oracle.imaging.viewer.cache.repository.CacheRepository;
import oracle.imaging.viewer.cache.repository.RepositoryFactory;

public class CacheObjectID implements Serializable {
    private static final long serialVersionUID = 1L;

    private CacheObjectType objectType;
    private String documentID;
    private int pageNumber;
    /**
     * Starts at -1, which means no version has been resolved; only setVersion triggers the
     * repository lookup.
     */
    private long version = -1;

    public CacheObjectID() {
    }
    
    /**
     * A null, empty or whitespace-only document ID is rejected before any field is set.
     */
    public CacheObjectID(String docID, CacheObjectType cacheType, int pNum, long ver) throws RenderingException {
        if (docID == null || docID.trim().length() == 0) {
            throw new RenderingException(Locale.getDefault(), "TCM-92708", new Object[] { docID });           
        }
        
        objectType = cacheType;
        documentID = docID;
        pageNumber = pNum;
        // Runs after documentID is assigned, because the repository lookup for a negative version
        // uses that ID.
        this.setVersion(ver);
    }

    public void setObjectType(CacheObjectType objectType) {
        this.objectType = objectType;
    }

    public CacheObjectType getObjectType() {
        return objectType;
    }

    public void setDocumentID(String documentID) {
        this.documentID = documentID;
    }

    public String getDocumentID() {
        return documentID;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Stores the value, then checkVersion may overwrite it. For example, 3 is kept as 3, while -1
     * becomes whatever the repository reports as latest.
     */
    public void setVersion(long version) throws RenderingException {
        this.version = version;
        checkVersion();
    }

    public long getVersion() {
        return version;
    }
    
    // A negative version means the latest version is looked up in the repository.
    private void checkVersion() throws RenderingException {
        if (version > -1) {
            return;
        }
        
        // A repository is loaded on every lookup, so each negative version costs one repository
        // call.
        CacheRepository repos = RepositoryFactory.loadRepository();
        version = repos.findLatestVersion(documentID);            
    }
}
