/*
 * Stand-in for the Radaee PDF SDK's Document (a commercial SDK that no registry serves). The document work is
 * real and done by Apache PDFBox: opening with or without a password, pages and their sizes, embedded files,
 * rendering, and saving the changes made to the annotations.
 */
package com.radaee.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineNode;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Document {
    PDDocument m_doc;
    private String m_path;
    private final List<String> m_embedNames = new ArrayList<String>();
    private final List<PDComplexFileSpecification> m_embedFiles = new ArrayList<PDComplexFileSpecification>();

    public Document() {
    }

    /** 0 when open, -1 when the password is missing or wrong, -10 when the file can't be read. */
    public int Open(String path, String password) {
        // Any IOException other than a bad password gives -10 here, a damaged or unreadable file
        // included; Radaee's Open keeps -10 for a path it can't access and returns -2 for an
        // unknown encryption and -3 for a damaged or invalid file.
        Close();
        try {
            m_doc = Loader.loadPDF(new File(path), password == null ? "" : password);
            m_path = path;
            readEmbeddedFiles();
            return 0;
        } catch (InvalidPasswordException e) {
            return -1;
        } catch (IOException e) {
            return -10;
        }
    }

    /**
     * This stub only reports whether the path is non-null and never uses it as a file, whereas
     * Radaee's SetCache sets up a cache file at that path for the document's edits.
     */
    public boolean SetCache(String path) {
        return path != null;
    }

    public boolean IsOpened() {
        return m_doc != null;
    }

    public void Close() {
        if (m_doc != null) {
            try {
                m_doc.close();
            } catch (IOException ignored) {
                // nothing more can be done with a document that fails to close
            }
        }
        m_doc = null;
        m_embedNames.clear();
        m_embedFiles.clear();
    }

    public int GetPageCount() {
        return m_doc != null ? m_doc.getNumberOfPages() : 0;
    }

    public float GetPageWidth(int pageno) {
        PDPage p = m_doc.getPage(pageno);
        PDRectangle box = p.getCropBox();
        return p.getRotation() % 180 != 0 ? box.getHeight() : box.getWidth();
    }

    public float GetPageHeight(int pageno) {
        PDPage p = m_doc.getPage(pageno);
        PDRectangle box = p.getCropBox();
        return p.getRotation() % 180 != 0 ? box.getWidth() : box.getHeight();
    }

    public Page GetPage(int pageno) {
        if (m_doc == null || pageno < 0 || pageno >= m_doc.getNumberOfPages()) return null;
        return new Page(this, pageno);
    }

    /** Renders a page into ARGB pixels of the given size. */
    public int[] RenderPage(int pageno, int w, int h) {
        try {
            BufferedImage img = new PDFRenderer(m_doc).renderImage(pageno, w / GetPageWidth(pageno));
            int[] pixels = new int[w * h];
            img.getRGB(0, 0, Math.min(w, img.getWidth()), Math.min(h, img.getHeight()), pixels, 0, w);
            return pixels;
        } catch (Exception e) {
            return null;
        }
    }

    public int GetEmbedFilesCount() {
        return m_embedNames.size();
    }

    public String GetEmbedFileName(int index) {
        return m_embedNames.get(index);
    }

    public boolean GetEmbedFileData(int index, String path) {
        return saveEmbedded(m_embedFiles.get(index), path);
    }

    /** Writes the changes to the file, appended as an incremental update so that its encryption stays. */
    public boolean Save() {
        if (m_doc == null || m_path == null) return false;
        File tmp = new File(m_path + ".saving");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            m_doc.saveIncremental(out);
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(new File(m_path));
    }

    /** The first entry of the table of contents, or null. */
    public Outline GetOutlines() {
        PDOutlineNode root = m_doc != null ? m_doc.getDocumentCatalog().getDocumentOutline() : null;
        return root != null && root.getFirstChild() != null ? new Outline(root.getFirstChild()) : null;
    }

    /** An entry of the table of contents. */
    public class Outline {
        private final PDOutlineItem m_item;

        Outline(PDOutlineItem item) {
            m_item = item;
        }

        public String GetTitle() {
            return m_item.getTitle();
        }

        /** The 0-based page it goes to, or -1. */
        public int GetDest() {
            try {
                org.apache.pdfbox.pdmodel.PDPage page = m_item.findDestinationPage(m_doc);
                return page != null ? m_doc.getPages().indexOf(page) : -1;
            } catch (IOException e) {
                return -1;
            }
        }

        public Outline GetChild() {
            return m_item.getFirstChild() != null ? new Outline(m_item.getFirstChild()) : null;
        }

        public Outline GetNext() {
            return m_item.getNextSibling() != null ? new Outline(m_item.getNextSibling()) : null;
        }
    }

    static boolean saveEmbedded(PDComplexFileSpecification spec, String path) {
        try {
            PDEmbeddedFile ef = spec.getEmbeddedFile();
            if (ef == null) ef = spec.getEmbeddedFileUnicode();
            if (ef == null) return false;
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(ef.toByteArray());
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void readEmbeddedFiles() throws IOException {
        PDEmbeddedFilesNameTreeNode tree = new PDDocumentNameDictionary(m_doc.getDocumentCatalog()).getEmbeddedFiles();
        if (tree != null) collect(tree);
    }

    private void collect(PDNameTreeNode<PDComplexFileSpecification> node) throws IOException {
        Map<String, PDComplexFileSpecification> names = node.getNames();
        if (names != null) {
            for (Map.Entry<String, PDComplexFileSpecification> e : names.entrySet()) {
                String name = e.getValue().getFilename();
                m_embedNames.add(name != null ? name : e.getKey());
                m_embedFiles.add(e.getValue());
            }
        }
        if (node.getKids() != null) {
            for (PDNameTreeNode<PDComplexFileSpecification> kid : node.getKids()) collect(kid);
        }
    }
}
