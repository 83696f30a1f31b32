package com.belravan.afp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Class representing an AFD file.  An AFD is a zip package; this class reads its
 * zip entries (main.info, main.document, main.pattern, audio files and so on) and
 * gives access to the document data they make up.
 */
public final class Document {

    /**
     * Open mode for reading.
     */
    public static final int DOC_OPEN_READ = 0;

    /**
     * Open mode for reading and writing.
     */
    public static final int DOC_OPEN_READ_WRITE = 1;

    // zip file representing the AFD package.
    private ZipFile docZip;

    /**
     * Both maps are created on first use through their getters.
     */
    private Map<Integer, PageTemplate> pageMap;
    private Map<Integer, Map<Integer, PageInstance>> pageInstanceMap;
    private DocumentInfo documentInfo;
    private SyncTimesInfo syncTimesInfo;
    /**
     * Stays null unless the sync params mark the file as user audio data.
     */
    private FileType type;
    /**
     * Guards close() and saveAndClose() so each does its work at most once.
     */
    private boolean closed;
    
    /**
     * Null until readPageTemplates runs. After that it is filled once and reused.
     */
    List<PageTemplate> pageTemplates;
    /**
     * Null until readPatternPool runs. After that it is filled once and reused.
     */
    List<PatternChunk> patternPool;
    
    /**
     * Null until checkDirTable builds the path tree from the zip entries.
     */
    AnotoFile root;
    
    /**
     * Creates a document from the given zip file.
     * 
     * @param   zipFile zip file representing the AFD from which the document is created.
     * @throws  IOException
     * @throws  IllegalStateException if given ZipFile is null.
     * 
     */
    public Document(ZipFile zipFile) throws IOException {
        if (zipFile == null) {
            String msg = "The provided ZipFile was 'null.";
            throw new IllegalStateException(msg);
        }
        this.docZip = zipFile;
        createDocumentInfo();
        createSyncTimesInfo();
        addCustomSegment();
    }
    
     /**
     * Is this an afd file that is supported by this library?
     * @param file
     * @return true if afd verion is supported
     * @throws NullPointerException
     * @throws IOException
     */
    public static boolean isSupportedVersion(String file) throws IOException {
        // Null is rejected before the unsupported-operation error, so a null argument gives
        // NullPointerException.
        if (file == null) throw new NullPointerException();
        
        throw new UnsupportedOperationException("not implemented");
    }
    
     /**
     * Converts an AFD file to the current supported version.
     * @param inFile
     * @param outFile
     * @throws IOException
     */
    public static boolean convertToCurrentVersion(String inFile, String outFile) throws IOException {
        throw new UnsupportedOperationException("not implemented");
    }
    
    /**
     * Opens an existing document in the given mode ("r" or "rw").
     *
     * @param file  file on the filesystem representing the AFD file package to open.
     * @param mode  "r" for read-only, "rw" for read-write.
     * @throws <code>NullPointerException</code> if <it>file</it> is <it>null</it>
     * @throws IllegalArgumentException if the mode is neither "r" nor "rw".
     * @throws UnsupportedOperationException if the file does not exist.
     */
    public Document(String file, String mode) throws IOException {
        int openMode;
        
        // The file is checked before the mode. The mode is only checked when the file exists, and
        // a null mode throws NullPointerException there.
        if (file == null) {
            throw new NullPointerException("Provided 'file' parameter was 'null'.");
        }

        File f = new File(file);
        if (f.exists()) {
            if (mode.equals("r")) {
                openMode = DOC_OPEN_READ;
            } else if (mode.equals("rw")) {
                openMode = DOC_OPEN_READ_WRITE;
            } else {
                throw new IllegalArgumentException("Bad mode: " + mode);
            }
            // The zip stays open until close() is called.
            docZip = new ZipFile(f);
            createDocumentInfo();
            createSyncTimesInfo();
            if (documentInfo != null) addCustomSegment();
        } else {
            // Creating a new file is not supported.
            throw new UnsupportedOperationException("not implemented");
        }
    }

    /**
     * adds a custom segment if the document info has the required items.  Does nothing otherwise.
     */
    private void addCustomSegment() {
        // Each size uses -1 for "absent". If any size is absent or there is no start address,
        // nothing is registered.
        int pageWidth = documentInfo.getSegmentPageWidth();
        if (pageWidth == -1) return;
        int pageHeight = documentInfo.getSegmentPageHeight();
        if (pageHeight == -1) return;
        int pagesPerBook = documentInfo.getSegmentPagesPerBook();
        if (pagesPerBook == -1) return;
        PageAddress pa = documentInfo.getPageStart();
        if (pa == null) return;
        PageAddress.addCustomSegment(pa.getSegment(), pageWidth, pageHeight, pagesPerBook);
    }
    
    /**
     * Both branches assign documentInfo, so it is never null afterwards. The info getters below
     * rely on that.
     */
    private void createDocumentInfo() throws IOException {
        ZipEntry docInfo = docZip.getEntry("main.info");
        InputStream docInfoStream = null;
        
        if (docInfo != null) {
            docInfoStream = docZip.getInputStream(docInfo);
            try {
                documentInfo = new DocumentInfo(docInfoStream);
            } finally {
                docInfoStream.close();
            }
        } else {
           // There are file documents that don't have the main.info entry but we have
           // to be able to at least query them so create a DocumentInfo anyway.
            documentInfo = new DocumentInfo(docInfoStream);
        }
    }

    private void createSyncTimesInfo() throws IOException {
        syncTimesInfo = new SyncTimesInfo(this);
        // determine document type based on sync params
        // if the params contain "Paper Replay" then the file is
        // only user audio data.  Otherwise it is a normal notebook
        String syncParams = syncTimesInfo.getSyncParams();
        // Only the user-audio case assigns type. Otherwise it keeps its current value, which is
        // null on a new instance.
        if (syncParams.contains("Paper Replay")) {
            type = FileType.USER_AUDIO_DATA;
        }
    }
    
    /**
     * Opens a document in read-only mode.
     * 
     * @param file  file on the filesystem representing the AFD file package to open.
     * @throws NullPointerException if <it>file</it> is <it>null</it>
     */
    public Document(String file) throws IOException {
        // Uses mode "r", so the null and existence checks of the two-argument constructor apply.
        this(file, "r");
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Fallback when a caller never closes. close() is idempotent, so an earlier explicit close
        // does no harm.
        close();
    }
    
    /**
     * Closes internal file handles.  Does not write pending modifications to disk, nor
     * does it handle inter zip entry relationships.
     */
    public void close() {
        // An error while closing the zip is swallowed, and the instance still counts as closed.
        if (closed == false) {
            try {
                docZip.close();
            } catch (IOException ignored) {}
            closed = true;   // close() is idempotent, both saveAndClose() and finalize() can call this multiple times.
        }
    }

    public void saveAndClose() {
        if (closed == false) {
            // closed is set before saving. A second call does nothing, even if a save threw
            // partway.
            closed = true;
            // save all page templates and page instances.
            int count = getPageTemplateCount();
            for (int i = 0; i < count; i++) {
                // A malformed page is a null template, with nothing to save.
                if (getPageTemplate(i) != null) getPageTemplate(i).save();
            }
            // The instance map is created lazily, so it can still be null here.
            if (pageInstanceMap != null) {
                for (Map<Integer,PageInstance> copyMap : pageInstanceMap.values()) {
                    for (PageInstance pageInstance : copyMap.values()) {
                        pageInstance.save();
                    }
                }
            }
            try {
                docZip.close();
            } catch (IOException ignored) {}
        }
    }
    
    /**
     * Locks the AFD file to be non-modifiable.  Caution: This operation is irreversible.
     *
     * @param flag  if true, then prevents future modifications to the AFD file.  Otherwise does nothing.
     */
    public void setLocked(boolean flag) {
        throw new UnsupportedOperationException("not implemented");
    }


    /**
     * Checks if the file is locked from modification.
     *
     * @return <code>true</code> if the file cannot be modified, false otherwise.
     */
    public boolean isLocked() {
        throw new UnsupportedOperationException("not implemented");
    }


    /**
     * Checks if the file exists in this instance.
     *
     * @param path  name of the entry to check, using "/" to separate parts of a directory path.
     * @param type  FileType of the file to check for.  If not sure, then specify FileType.ANY.
     *              If file is of one type, then specifying type FileType,SPECIFICTYPE does not
     *              allow you to access an entry of any other specific type.
     * @return returns if there is an entry with the given path entry name.
     */
    public boolean fileExists(String path, FileType type) {
        throw new UnsupportedOperationException("not implemented");
    }


    /**
     * Checks if the file exists and is a file and not a directory.  That is to say
     * that if a directory exists with the same name as the given path, but there is no
     * actual file with that name, this function returns false.
     *
     * @param path  name of the entry to check, using "/" to separate parts of the path name.
     * @param type  FileType of the file to check for.  If not sure, then specify FileType.ANY.
     *              If file is of one type, then specifying type FileType,SPECIFICTYPE does not
     *              allow you to access an entry of any other specific type.
     * @return returns true if an entry with the given path exists, and it is a file.
     */
    public boolean isFile(String path, FileType type) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Checks if the AFD file contains all data for the given notepage, or if data has not completely
     * been uploaded, or if the AFD is corrupted.
     * @return true if AFD file is known to be missing some of the notepage relevant date.
     */
    public boolean isPartial() {
        return syncTimesInfo.isPartial();
    }
    
    /**
     * Checks if the file exists and is  a directory and not a file.  That is to say
     * that if a file exists with the same name as the given path, but there is no
     * actual directory with that name, this function returns false.
     *
     * @param path  name of the entry to check, using "/" to separate parts of the path name.
     * @param type  FileType of the file to check for.  If not sure, then specify FileType.ANY.
     *              If file is of one type, then specifying type FileType,SPECIFICTYPE does not
     *              allow you to access an entry of any other specific type.
     * @return returns true if an entry with the given path exists, and it is a directory.
     */
    public boolean isDirectory(String path, FileType type) {
        throw new UnsupportedOperationException("not implemented");
    }


    /**
     * Opens a file from within this document for reading.
     *
     * @param   path    name of the entry to check, using "/" to separate parts of the path name.
     * @param   type    FileType of the file to check for.  If not sure, then specify FileType.ANY.
     *                  If file is of one type, then specifying type FileType,SPECIFICTYPE does not
     *                  allow you to access an entry of any other specific type.
     * @return an InputStream from which the client can read the contents of the file specified by
     *          the <it>path</it> parameter.
     */
    public InputStream openFileForReading(String path, FileType type) throws IOException {
        throw new UnsupportedOperationException("not implemented");
    }
    
    
     /**
     * Opens a file from within this document for writing.
     *
     * @param   path    name of the entry to check, using "/" to separate parts of the path name.
     * @param   append  If true append to any existing file, if false then any exiting file will be deleted
     * @param   type    FileType of the file to check for.  If not sure, then specify FileType.ANY.
     *                  If file is of one type, then specifying type FileType,SPECIFICTYPE does not
     *                  allow you to access an entry of any other specific type.
     * @return an OutputStream to which the client can write the contents of the file specified by
     *          the <it>path</it> parameter.
     */
    public OutputStream openFileForWriting(String path, boolean append, FileType type) throws IOException {
        throw new UnsupportedOperationException("not implemented");
    }

    public boolean deleteFile(String path, FileType type) {
        throw new UnsupportedOperationException("not implemented");
    }
    
    public boolean deleteRecursive(String path, FileType type) {
        throw new UnsupportedOperationException("not implemented");
    }
    
    /**
     * Matches on the ".aac" suffix only, case-sensitive. The order follows the zip's entry
     * enumeration.
     */
    public List<ZipEntry> getAudioFileEntries() {
        ArrayList<ZipEntry> audio;
        ZipEntry ze;
        Enumeration<? extends ZipEntry> e;
        
        audio = new ArrayList<ZipEntry>();
        e = docZip.entries();
        while (e.hasMoreElements()) {
            ze = e.nextElement();
            String path = ze.getName();
            if (path.endsWith(".aac")) {
                audio.add(ze);
            } 
        }
        return audio;
    }
    
    
    /**
     * Created on first access, so callers never receive null.
     */
    private Map<Integer, PageTemplate> getPageMap() {
        if (pageMap == null) {
            pageMap = new HashMap<Integer, PageTemplate>();
        }
        return pageMap;
    }
    
    private Map<Integer, Map<Integer, PageInstance>> getPageInstanceMap() {
        if (pageInstanceMap == null) {
            pageInstanceMap = new HashMap<Integer, Map<Integer, PageInstance>>();
        }
        return pageInstanceMap;
    }
    
    /**
     * Expects a main.document entry. The list is assigned before parsing, so a failed parse leaves
     * it partial and the parse is not retried.
     */
    void readPageTemplates() {
        if (pageTemplates != null) return;
        
        pageTemplates = new ArrayList<PageTemplate>();

        ZipEntry entry = docZip.getEntry("main.document");
        try (InputStream input = docZip.getInputStream(entry)) {
            XmlPullParser parser = new KXmlParser();

            // The InputStreamReader decodes the bytes as UTF-8 before the parser sees them.
            parser.setInput(new BufferedReader(new InputStreamReader(input, "UTF-8"), 1024));

            final int IGNORE_ELEMENTS = 0;
            final int PARSE_PAGE_TEMPLATES = 1;
            int state = IGNORE_ELEMENTS;

            while (true) {
                int eventType = parser.next();
                // getName is null for non-tag events. The literal-first equals calls below keep
                // that harmless.
                String name = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    switch (state) {
                    case IGNORE_ELEMENTS:
                        if ("document".equals(name))
                            state = PARSE_PAGE_TEMPLATES;
                        break;
                    case PARSE_PAGE_TEMPLATES:
                        if ("page".equals(name)) {
                            // haspattern and hidden count as true for any nonzero number.
                            PageTemplate pt = null;
                            try {
                                // This is an example of what the page should look like.
                                // <page
                                //              basepath="page0"
                                //              areasfile_ref="areas-45011.xml"
                                //              gfxfile_ref="pattern0"
                                //              width="800"
                                //              height="1133"
                                //              haspattern="0"
                                //              hidden="0"/>
                                pt = new PageTemplate(this,
                                    parser.getAttributeValue(null, "basepath"), 
                                    parser.getAttributeValue(null, "areasfile_ref"),
                                    parser.getAttributeValue(null, "gfxfile_ref"),
                                    Integer.parseInt(parser.getAttributeValue(null, "width")),
                                    Integer.parseInt(parser.getAttributeValue(null, "height")), 
                                    Integer.parseInt(parser.getAttributeValue(null, "haspattern")) != 0, 
                                    Integer.parseInt(parser.getAttributeValue(null, "hidden")) != 0);
                            } catch (NullPointerException e) {
                            } catch (NumberFormatException nfe) {
                            }
                            // A page with an absent or non-numeric attribute still adds an entry,
                            // a null one, so positions follow <page> order.
                            pageTemplates.add(pt);
                        }
                        break;
                    }
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (IOException e) {
            // Errors are only printed. Templates read before the error stay in the list.
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }

    
    
    /**
     * Gets the pageTemplate that the given page number reprents.
     * 
     * @param 		page integer marking the page template.
     * @return 		the PageTemplate with the given <i>page index<i> parameter.
     * @throws IndexOutOfBoundsException if there is no PageTemplate with the given index.
     */
    public PageTemplate getPageTemplate(int page) {
        // The index is 0-based in <page> order, and an index out of range throws from the list. A
        // malformed page yields null.
        readPageTemplates();
        PageTemplate result = null;
        if (pageTemplates != null) {
            result = pageTemplates.get(page);
        }
        return result;
    }


    /**
     * Gets the given PageInstance object that reprents the page and copy number.
     *
     * @param page   page number, starts at 0 for first pageTemplate.
     * @param copy   starts at 0 for the first copy, only non pattern pages have a copy greater than 0.
     * @return the PageInstance for the given page and copy.
     */
    public PageInstance getPageInstance(int page, int copy) {
        throw new UnsupportedOperationException("not implemented");
    }


    /**
     * Deletes the PageTemplate associated with the given page index.
     *
     * @param   page    the page_index of the PageTemplate to delete
     * @return  <code>true</code> if and only if the PageTemplate was successfully
     *          deleted; <code>false</code> otherwise
     */
    public boolean deletePageTemplate(int page) {
        throw new UnsupportedOperationException("not implemented");
    }


    /**
     * Adds the given file handle to this instance at the specified index.
     *
     * @param page_index
     */
    public PageTemplate addPageTemplate(PageTemplate page, int page_index) {
        throw new UnsupportedOperationException("not implemented");
    }
    
    /**
     * the number of video pages at the end of each book.
     *
     * @return the number of video pages at the end of each book.
     */
    public int getReservedPatternPageCount() {
        throw new UnsupportedOperationException("not implemented");    
    }
    
        
    /**
     * the number of pages in the "Information" section of the AFD file.
     *
     * @return the number of pages in the "Information" section of the AFD file.
     */
    public int getPageTemplateCount() {
        // Malformed pages are counted too, as null entries.
        readPageTemplates();
        return pageTemplates.size();
    }
    
    
    /**
     * Gets the number of pattern pages in all pagetemplate in this document instance.
     *
     * @return the number of patternpageTemplates in this instance.
     */
    public int getPatternPageTemplateCount() {
         // Counts templates with haspattern set; a malformed page, stored as null, has none.
         // getPage, getCopy and getPA use this count as the number of pattern pages in one copy.
         readPageTemplates();
         int count = 0;
         for (int i = 0; i < pageTemplates.size(); ++i) {
                 if (pageTemplates.get(i) != null && pageTemplates.get(i).hasPattern) {
                         ++count;
                 }
         }
         return count;
    }
    
    /**
     * Gets the total number of copies in all patternPools in this AFD file
     *
     * @return the number of all copies in the pattern pool
     */
    public int getCopyCount() {
         // Sum of copies over every <item> read from main.pattern. A malformed item, stored as
         // null, has none.
         readPatternPool();
         int count = 0;
         for (int i = 0; i < patternPool.size(); ++i) {
                 if (patternPool.get(i) == null) continue;
                 count += patternPool.get(i).copies;
         }
         return count;
    }
        

    /**
     * Returns total number of page instances in this document by
     * copy that are created from the pattern book.
     *
     * @return total number of pages.
     */
    public int getTotalPageInstanceCount() {
        throw new UnsupportedOperationException("not implemented");
    }

    
    /**
     * getSize is the uncompressed size, and it is -1 when the size is unknown.
     */
    public long getTotalAudioSize() {
        long size = 0;
        List<ZipEntry> audioList = this.getAudioFileEntries();
        if(!audioList.isEmpty()) {
            Iterator<ZipEntry> iter = audioList.iterator();
            while (iter.hasNext()) {
                ZipEntry z = iter.next();
                size += z.getSize();
            }
        }        
        return size;
    }
    
    /**
     * Gets page instance number and page template number from the
     * given Pageaddress.
     *
     * @param PA    pageaddress id.
     */
    public long getCopyAndPageFromPA(long PA) {
         throw new UnsupportedOperationException("not implemented");
    }
    
    
    /**
     * Gets the page number as in index of the corresponding PageTemplate as a step
     * towards fetching the correct PageInstance from a PageAddress.
     *
     * @param PA    pageaddress id.
     * @return  the page number as in Page_index of the corresponding page
     * 			template object this is an internal function.
     */
    public int getPageFromPA(long PA) {
        throw new UnsupportedOperationException("not implemented");
    }

    
    /**
     * Gets the copy  as in Page_index of the corresponding pageInstance object
     * this is an internal function.
     *
     * @param PA    pageaddress id.
     * @return  the page_index of the corresponding page object.
     */
    public int getCopyFromPA(long PA) {
        throw new UnsupportedOperationException("not implemented");
    }

    /**
     * Gets the name of the curent pattern file.
     * @return the name of the current pattern file
     */
    public String getPatternFileName() {
         throw new UnsupportedOperationException("not implemented");
    }

    
    /**
     * Gets the filetype of the current AFD file as listed in the pattern directory.
     * @return the filetype string as listed in the pattern directory, returns null if 
     * fileType entry is not present.
     */
    public String getFileType() {        
        throw new UnsupportedOperationException("not implemented");
    }


    /**
     * Returns string of the AFD version.
     *
     * @return AFD version of the current file.
     */
    public String getAFDVersion() {
        return documentInfo.getAFDVersion();
    }    

    
    /**
     * Returns string of the version of the main.info section of the current AFD file.
     *
     * @return the version string of the information directory.
     */
    public String getInfoVersion() {
        return documentInfo.getInfoVersion();
    }


    /** 
     * Returns string of the current note's globally unique id.
     *
     * @return the globally unique id string.
     */
    public String getGUID() {
        return documentInfo.getGUID();
    }


    /**
     * Returns string of the owner, if present.
     *
     * @return the name of the owner, null if not present or something goes wrong.
     */
    public String getOwner() {
        return documentInfo.getOwner();
    }


    /**
     * Returns string of the title, if present.
     *
     * @return the name of the title, null if not present or something goes wrong.
     */
    public String getTitle() {
        return documentInfo.getTitle();
    }

    /**
     * Returns string of the author, if present.
     *
     * @return the name of the author, null if not present or something goes wrong.
     */
    public String getAuthor() {
        return documentInfo.getAuthor();
    }


    /**
     * Gets the names of the pdf files used as background images, if present.
     *
     * @return a list of names for any and all pdf files used as background images, if not present or something goes wrong.
     */
    public String getBackgrounds() {
        throw new UnsupportedOperationException("not implemented");
    }


    /**
     * Gets the start Pageaddress of the AFD file.
     *
     * @return null or start PA of the AFD file.
     */
    public PageAddress getPageStart() {
        return documentInfo.getPageStart();
    }


    /**
     * Gets the last Pageaddress of the AFD file.
     *
     * @return null or end PA of the AFD file.
     */
    public PageAddress getPageStop() {
        return documentInfo.getPageStop();
    }
    
    public long getSyncStartTime() {
        return syncTimesInfo.getStartTime();
    }
    
    public long getSyncEndTime() {
        return syncTimesInfo.getEndTime();
    }
    
    public int getCurrentCopy() {
        return documentInfo.getCurrentCopy();
    }        
    
    public int getTotalCopies() {
        return documentInfo.getTotalCopies();
    }
    
    public String getCustomParam(String param) {
        return documentInfo.getCustomParam(param);
    }
    
    
    /**
     * Returns access to a file that is contained within the 
     * AFD file.
     * 
     * @param  name name of the file to return
     * @return InputStream to the file name requested, or null if there is no such entry
     */
    public InputStream getEntryAsStream(String name) throws IOException {
        ZipEntry entry;
        
        entry = docZip.getEntry(name);
        if (entry == null) {
            // Returns null rather than throwing, unlike getInputStream(String).
            return null;
        }
        return docZip.getInputStream(entry);
    }
    
    
    /**
     * Returns the ZipEntry that is contained with the given name.
     *
     * @param name  full name of the entry to retrieve.
     * @return ZipEntry represented by the internal document.
     * @throws IllegalStateException if the zip entry could not be retrieved due to invalid state.
     */
    public ZipEntry getZipEntry(String name) throws IllegalStateException {
        // Returns null for an absent name. ZipFile throws IllegalStateException once the file is
        // closed.
        return docZip.getEntry(name);
    }
    
    
    /**
     * Gets enumeration of all zip entries.
     *
     * @return an enumeration of all the zip entries in this instance.
     *
     * @see java.util.Enumeration
     */
    public Enumeration<? extends ZipEntry> getZipEntries() {
        return docZip.entries();
    }

    /**
     * Built once. Directory entries are skipped. Each path walks the existing nodes and adds the
     * rest as a new chain at the first absent part. Example: "a/x" then "a/y" gives node a with
     * leaves x and y. A path already fully in the tree is ignored, so the first entry wins.
     */
    private void checkDirTable() {
        if (root != null) return;
        
        root = new AnotoFile(this);
        Enumeration<? extends ZipEntry> e = docZip.entries();
        while (e.hasMoreElements()) {
            ZipEntry entry = e.nextElement();
            if (!entry.isDirectory()) {
                String name = entry.getName();
                // Backslashes count as "/". split drops trailing empty strings, so "a/b/" gives
                // {"a","b"}. A leading "/" gives an empty first name.
                String[] parts = name.replace('\\', '/').split("/");
                AnotoFile fileIterator = root;
                for (int i = 0; i < parts.length; i++) {
                    AnotoFile f = fileIterator.lookup(parts[i]);
                    if (f == null) {
                        fileIterator.add(parts[i], parts, i + 1, entry);
                        break;
                    }
                    fileIterator = f;
                }
            }
        }
    }
    
    /**
     * Stands in for a name that is not in the tree. Opening it always throws IOException.
     */
    private class AnotoFilePlaceHolder extends AnotoFile {
        @Override
        public InputStream openInputStream() throws IOException {
            throw new IOException("File not found");
        }
        
        public AnotoFilePlaceHolder(Document doc, String name) {
            super(doc);
            this.name = name;
        }
    }
    
    /**
     * Nothing is added to the zip or the tree. When the walk ends on an absent last part, a
     * placeholder is returned. A path naming an inner node returns that node.
     */
    public AnotoFile createFile(String name) {
        checkDirTable();
        String[] parts = name.replace('\\', '/').split("/");
        AnotoFile fileIterator = root;
        for (int i = 0; i < parts.length && fileIterator != null; i++) { 
            fileIterator = fileIterator.lookup(parts[i]);
        }
        if (fileIterator == null) {
            return new AnotoFilePlaceHolder(this, name);
        }
        return fileIterator;
    }
    
    /**
     * Same rules as readPageTemplates, for <item> elements after <pattern> in main.pattern. It
     * expects a main.pattern entry.
     */
    void readPatternPool() {
        if (patternPool != null) return; 
            
        patternPool = new ArrayList<PatternChunk>();

        ZipEntry entry = docZip.getEntry("main.pattern");
        try (InputStream input = docZip.getInputStream(entry)) {
            XmlPullParser parser = new KXmlParser();

            parser.setInput(new BufferedReader(new InputStreamReader(input, "UTF-8"), 1024));

            final int IGNORE_ELEMENTS = 0;
            final int PARSE_ITEMS = 1;
            int state = IGNORE_ELEMENTS;

            while (true) {
                int eventType = parser.next();
                String name = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    switch (state) {
                    case IGNORE_ELEMENTS:
                        if ("pattern".equals(name))
                            state = PARSE_ITEMS;
                        break;
                    case PARSE_ITEMS:
                        if ("item".equals(name)) {
                            PatternChunk pc = null;
                            try {
                                // This is an example of what the item should look like.
                                // <item 
                                //    copies="10"
                                //    start_pa="0x1000100000"
                                //    file="pattern0"
                                //    qtt_type="0"
                                //    btt_type="0"
                                //    margins=""
                                // />
                                pc = new PatternChunk(PageAddress.parse(parser.getAttributeValue(null, "start_pa")), 
                                                      Integer.parseInt(parser.getAttributeValue(null, "copies")));
                            } catch (NullPointerException e) {
                            } catch (NumberFormatException nfe) {
                            }
                            // A malformed item still adds an entry, a null one.
                            patternPool.add(pc);
                        }
                        break;
                    }
                } else if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Maps an address to a template index. Let P be the pattern page count. Each chunk covers
     * copies*P addresses from its start, and offset % P selects a pattern page within the copy.
     */
    public int getPage(long PA) {
        readPageTemplates();
        readPatternPool();
        PatternChunk pc = null;
        int count = 0;
        boolean found = false;
        for (int i = 0; i < patternPool.size(); ++i) {
             pc = patternPool.get(i);
             if (pc == null) continue;
             if (pc.isSameSegment(PA) && pc.compareTo(PA) <= 0) {
                 long offset = pc.getOffset(PA);
                 // With no pattern pages, P is 0 and this division throws ArithmeticException.
                 int copyInChunk = (int) (offset / getPatternPageTemplateCount());
                 if (copyInChunk < pc.copies) {
                     found = true;
                     break;
                 }
             }
             count += patternPool.get(i).copies;
        }
        // When found is true, pc is the chunk that contains PA.
        if (!found) throw new IndexOutOfBoundsException("page not in page template range");
        
        long offset = pc.getOffset(PA);
        offset = offset % getPatternPageTemplateCount();    // factor out copy from offset.
        
        int i = 0;
        // Steps past non-pattern templates and counts down one per pattern template. Example:
        // haspattern flags F,T,T,F,T and in-copy offset 1 stop at i=2, the second pattern
        // template.
        while (i < pageTemplates.size() && (offset > 0 || pageTemplates.get(i) == null || pageTemplates.get(i).hasPattern == false)) {
            if (pageTemplates.get(i) != null && pageTemplates.get(i).hasPattern) {
                --offset;
            }
            ++i;
        }
        // Running off the end means the offset named no pattern template.
        if (i == pageTemplates.size() || offset != 0) {
              throw new IndexOutOfBoundsException("page not in page template range");
        }
        return i;
   }
   
   
   /**
    * The copy number is global across chunks, with earlier chunks' copies added first. Example:
    * chunks of 10 and 5 copies, with PA two copies into the second chunk, give 12.
    */
   public int getCopy(long PA) {
        readPatternPool();
        int count = 0;
        for (int i = 0; i < patternPool.size(); ++i) {
             PatternChunk pc = patternPool.get(i);
             if (pc == null) continue;
             // Like getPage, this requires the chunk to share PA's segment.
             if (pc.isSameSegment(PA) && pc.compareTo(PA) <= 0) {
                 long offset = pc.getOffset(PA);
                 int copyInChunk = (int) (offset / getPatternPageTemplateCount());
                 if (copyInChunk < pc.copies) {
                      return count + copyInChunk;
                 }
             }
             count += patternPool.get(i).copies;
        }
        throw new IndexOutOfBoundsException("page not in page template range");
   }
   
 
    /**
     * Inverse of the chunk walk in getCopy. copy is reduced by each chunk's copies until it fits,
     * then the address is start + P*copy + page. Example: P=3 with chunks of 10 and 5 copies, copy
     * 12 and page 1 give the second chunk's start + 7. Returns null past the last chunk.
     */
    public PageAddress getPA(int page, int copy) {
        readPatternPool();
        for (int i = 0; i < patternPool.size(); ++i) {
             PatternChunk pc = patternPool.get(i);
             if (pc == null) continue;
             if (copy < pc.copies) {
                  PageAddress pa = new PageAddress(pc.startPA);
                  pa.add(getPatternPageTemplateCount() * copy);
                  // page is added as a raw offset within the copy.
                  pa.add(page);
                  return pa;
            }
            copy -= patternPool.get(i).copies;
         }
         return null;   // not found
    }

    public InputStream getInputStream(ZipEntry zipEntry) throws IOException {
        return docZip.getInputStream(zipEntry);
    }
    
    /**
     * Throws IOException for an absent entry, whereas getEntryAsStream returns null.
     */
    public InputStream getInputStream(String file) throws IOException {
        ZipEntry entry = docZip.getEntry(file);
        if (entry != null) {
            return getInputStream(entry);
        }
        throw new IOException("File not found: " + file);
    }


    /**
     * Accepts three forms: "hi:lo", where hi has a two-character prefix and both halves are hex;
     * "0x" hex; or decimal. Example: "0x1:2" gives (1<<32)|2 = 4294967298. A lo half wider than 32
     * bits overlaps hi in the OR.
     */
    protected static long parseNumber(String value) {
        if (value.contains(":")) {
            String[] s = value.split(":");
            return (Long.parseLong(s[0].substring(2), 16) << 32) | Long.parseLong(s[1], 16);
        } else if (value.startsWith("0x")) {
            return Long.parseLong(value.substring(2), 16);
        } else {
            return Long.parseLong(value, 10);
        }
    }
    
    /**
     * A hex value is parsed as a long and widened to float, so precision is lost above 2^24.
     * Example: "0x1000001" (16777217) gives 16777216.0.
     */
    public static float parseFloat(String value) {
        if (value.startsWith("0x")) {
            return Long.parseLong(value.substring(2), 16);
        } else {
            return Float.parseFloat(value);
        }
    }
    
    
    /**
     * Only lowercase "0x" counts as hex, so "0X10" falls through to decimal and throws. Hex values
     * above 0x7FFFFFFF throw NumberFormatException.
     */
    public static int parseInt(String value) {
        if (value.startsWith("0x")) {
            return Integer.parseInt(value.substring(2), 16);
        } else {
            return Integer.parseInt(value, 10);
        }
    }

}
