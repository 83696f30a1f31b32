/*
 * Builds a tree in memory that mirrors the entry paths of the document's zip file: inner nodes map
 * each child name to a node, and a leaf keeps its ZipEntry. Document creates the root with the
 * one-argument constructor. For each zip path it calls lookup down the nodes that already exist,
 * then calls add for the first missing part, and the recursive constructor builds the rest of the
 * chain. A leaf reads its bytes through the owning Document.
 */
package com.belravan.afp;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;

public class AnotoFile {

    Document doc;
    AnotoFile parent;
    String name;
    Map<String, AnotoFile> entries;
    ZipEntry zipEntry;

    public AnotoFile(Document doc) {
        this.doc = doc;
        entries = new HashMap<String, AnotoFile>();
    }

    /**
     * Recursion on i: while parts remain, the node gets exactly one child for parts[i], and once i
     * reaches parts.length it becomes a leaf. Example: parts {"audio","a.aac"} with i=1 gives an
     * "audio" node whose only child is leaf "a.aac" holding e.
     */
    public AnotoFile(Document doc, String name, String[] parts, int i, AnotoFile parent, ZipEntry e) {
        this.doc = doc;
        this.name = name;
        this.parent = parent;
        if (i < parts.length) {
            entries = new HashMap<String, AnotoFile>();
            entries.put(parts[i], new AnotoFile(doc, parts[i], parts, i+1, this, e));
        } else {
            zipEntry = e;
        }
    }

    public AnotoFile lookup(String name) {
        if (entries != null) {
            return entries.get(name);
        }
        return null;
    }

    /**
     * Needs a non-null entries map, so only the root or an inner node can take children.
     */
    public void add(String name, String[] parts, int i, ZipEntry e) {
        entries.put(name, new AnotoFile(doc, name, parts, i, this, e));
    }

    class AnotoFileIterator implements Iterator<AnotoFile> {

        Iterator<Map.Entry<String, AnotoFile>> it;

        AnotoFileIterator(Iterator<Map.Entry<String, AnotoFile>> it) {
            this.it = it;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public AnotoFile next() {
            return it.next().getValue();
        }

        @Override
        public void remove() {

        }

    }

    /**
     * As with add, only nodes built with an entries map can be iterated.
     */
    public Iterator<AnotoFile> iterator() {
        return new AnotoFileIterator(entries.entrySet().iterator());
    }

    public String getName() {
        return name;
    }

    /**
     * Names from below the root joined with "/". A placeholder gives the path it was made for.
     */
    public String getPath() {
        return parent == null || parent.parent == null ? name : parent.getPath() + "/" + name;
    }

    public InputStream openInputStream() throws IOException {
        return doc.getInputStream(zipEntry);
    }    
}
