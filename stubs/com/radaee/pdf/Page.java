/*
 * Stand-in for the Radaee PDF SDK's Page (a commercial SDK that no registry serves). Apache PDFBox does the work:
 * the page's annotations (type, rect, link, destination, subject, rich media and movie data, removal), its
 * characters with their positions, and new highlight annotations.
 */
package com.radaee.pdf;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.action.PDAction;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationHighlight;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Page {
    /** Annotation subtypes in the order of the PDF specification; GetType gives the position from 1. */
    private static final List<String> TYPES = Arrays.asList("Text", "Link", "FreeText", "Line", "Square", "Circle",
            "Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup",
            "FileAttachment", "Sound", "Movie", "Widget", "Screen", "PrinterMark", "TrapNet", "Watermark", "3D", "RichMedia");

    private final Document m_doc;
    private final int m_pageno;
    private final PDPage m_page;
    private StringBuilder m_chars;
    private List<float[]> m_rects;

    Page(Document doc, int pageno) {
        m_doc = doc;
        m_pageno = pageno;
        m_page = doc.m_doc.getPage(pageno);
    }

    /** Lets go of the characters and rects that ObjsStart read. */
    public void Close() {
        m_chars = null;
        m_rects = null;
    }

    /** Reads the page's characters and their rects; call it before the text and annotation calls. */
    public void ObjsStart() {
        m_chars = new StringBuilder();
        m_rects = new ArrayList<float[]>();
        final float height = m_doc.GetPageHeight(m_pageno);
        try {
            PDFTextStripper stripper = new PDFTextStripper() {
                @Override
                protected void writeString(String text, List<TextPosition> positions) {
                    for (TextPosition t : positions) {
                        for (int i = 0; i < t.getUnicode().length(); i++) {
                            m_chars.append(t.getUnicode().charAt(i));
                            m_rects.add(new float[]{t.getXDirAdj(), height - t.getYDirAdj(),
                                    t.getXDirAdj() + t.getWidthDirAdj(), height - t.getYDirAdj() + t.getHeightDir()});
                        }
                    }
                }

                @Override
                protected void writeWordSeparator() {
                    separator(' ');
                }

                @Override
                protected void writeLineSeparator() {
                    separator('\n');
                }
            };
            stripper.setSortByPosition(true);
            stripper.setStartPage(m_pageno + 1);
            stripper.setEndPage(m_pageno + 1);
            stripper.getText(m_doc.m_doc);
        } catch (IOException e) {
            m_chars.setLength(0);
            m_rects.clear();
        }
    }

    private void separator(char c) {
        m_chars.append(c);
        m_rects.add(m_rects.isEmpty() ? new float[4] : m_rects.get(m_rects.size() - 1).clone());
    }

    public int ObjsGetCharCount() {
        return m_chars != null ? m_chars.length() : 0;
    }

    public String ObjsGetString(int from, int to) {
        return m_chars.substring(Math.max(0, from), Math.min(to, m_chars.length()));
    }

    /** The rect [left, bottom, right, top] of a character, in PDF units. */
    public void ObjsGetCharRect(int index, float[] rect) {
        System.arraycopy(m_rects.get(index), 0, rect, 0, 4);
    }

    /** The character at a point of the page, or the nearest on its line; -1 when none is near. */
    public int ObjsGetCharIndex(float x, float y) {
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        for (int i = 0; i < ObjsGetCharCount(); i++) {
            float[] r = m_rects.get(i);
            if (y < r[1] - 2 || y > r[3] + 2) continue;
            float d = x < r[0] ? r[0] - x : x > r[2] ? x - r[2] : 0;
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        return best;
    }

    /** Adds a highlight (type 0) over the characters from..to-1, one rect a line. */
    public boolean AddAnnotMarkup(int from, int to, int type) {
        // Only type 0 (highlight) is made here; every other type returns false, whereas Radaee's
        // AddAnnotMarkup also takes the underline, strikeout and squiggly types.
        if (type != 0 || from >= to) return false;
        List<float[]> lines = new ArrayList<float[]>();
        float[] cur = null;
        for (int i = from; i < to && i < ObjsGetCharCount(); i++) {
            float[] r = m_rects.get(i);
            if (cur != null && Math.abs(cur[1] - r[1]) < 1) {
                cur[0] = Math.min(cur[0], r[0]);
                cur[2] = Math.max(cur[2], r[2]);
                cur[3] = Math.max(cur[3], r[3]);
            } else if (m_chars.charAt(i) != '\n') {
                cur = r.clone();
                lines.add(cur);
            }
        }
        if (lines.isEmpty()) return false;
        try {
            PDAnnotationHighlight hl = new PDAnnotationHighlight();
            float[] quads = new float[lines.size() * 8];
            float l = Float.MAX_VALUE, b = Float.MAX_VALUE, r = 0, t = 0;
            for (int i = 0; i < lines.size(); i++) {
                float[] q = lines.get(i);
                System.arraycopy(new float[]{q[0], q[3], q[2], q[3], q[0], q[1], q[2], q[1]}, 0, quads, i * 8, 8);
                l = Math.min(l, q[0]);
                b = Math.min(b, q[1]);
                r = Math.max(r, q[2]);
                t = Math.max(t, q[3]);
            }
            hl.setQuadPoints(quads);
            hl.setRectangle(new PDRectangle(l, b, r - l, t - b));
            hl.setColor(new PDColor(new float[]{1, 1, 0}, PDDeviceRGB.INSTANCE));
            hl.setPage(m_page);
            List<PDAnnotation> annots = m_page.getAnnotations();
            annots.add(hl);
            m_page.setAnnotations(annots);
            changed();
            hl.getCOSObject().setNeedToBeUpdated(true);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void changed() {
        m_page.getCOSObject().setNeedToBeUpdated(true);
        COSBase annots = m_page.getCOSObject().getDictionaryObject(COSName.ANNOTS);
        if (annots instanceof COSArray) ((COSArray) annots).setNeedToBeUpdated(true);
    }

    private List<PDAnnotation> annots() {
        try {
            return m_page.getAnnotations();
        } catch (IOException e) {
            return new ArrayList<PDAnnotation>();
        }
    }

    public int GetAnnotCount() {
        return annots().size();
    }

    public Annotation GetAnnot(int index) {
        List<PDAnnotation> list = annots();
        return index >= 0 && index < list.size() ? new Annotation(list.get(index), index) : null;
    }

    /** The topmost annotation whose rect holds the point (PDF units), or null. */
    public Annotation GetAnnotFromPoint(float x, float y) {
        List<PDAnnotation> list = annots();
        for (int i = list.size() - 1; i >= 0; i--) {
            PDRectangle r = list.get(i).getRectangle();
            if (r != null && r.contains(x, y)) return new Annotation(list.get(i), i);
        }
        return null;
    }

    public class Annotation {
        private final PDAnnotation m_annot;
        private final int m_index;

        Annotation(PDAnnotation annot, int index) {
            m_annot = annot;
            m_index = index;
        }

        public int GetType() {
            return TYPES.indexOf(m_annot.getSubtype()) + 1;
        }

        public int GetIndexInPage() {
            return m_index;
        }

        /** [left, bottom, right, top] in PDF units. */
        public float[] GetRect() {
            PDRectangle r = m_annot.getRectangle();
            return new float[]{r.getLowerLeftX(), r.getLowerLeftY(), r.getUpperRightX(), r.getUpperRightY()};
        }

        public String GetURI() {
            PDAction action = action();
            return action instanceof PDActionURI ? ((PDActionURI) action).getURI() : null;
        }

        /** The 0-based page a link goes to, or -1. */
        public int GetDest() {
            try {
                PDDestination dest = null;
                if (m_annot instanceof PDAnnotationLink) dest = ((PDAnnotationLink) m_annot).getDestination();
                if (dest == null && action() instanceof PDActionGoTo) dest = ((PDActionGoTo) action()).getDestination();
                if (dest instanceof PDPageDestination) return ((PDPageDestination) dest).retrievePageNumber();
            } catch (IOException ignored) {
                // a broken destination is no destination
            }
            return -1;
        }

        private PDAction action() {
            return m_annot instanceof PDAnnotationLink ? ((PDAnnotationLink) m_annot).getAction() : null;
        }

        public String GetPopupSubject() {
            return m_annot.getCOSObject().getString(COSName.SUBJ);
        }

        private List<COSDictionary> richMediaInstances() {
            List<COSDictionary> out = new ArrayList<COSDictionary>();
            COSDictionary content = dict(m_annot.getCOSObject(), "RichMediaContent");
            COSArray configs = content != null ? array(content, "Configurations") : null;
            for (int i = 0; configs != null && i < configs.size(); i++) {
                COSArray instances = configs.getObject(i) instanceof COSDictionary ? array((COSDictionary) configs.getObject(i), "Instances") : null;
                for (int j = 0; instances != null && j < instances.size(); j++) {
                    if (instances.getObject(j) instanceof COSDictionary) out.add((COSDictionary) instances.getObject(j));
                }
            }
            return out;
        }

        public int GetRichMediaItemCount() {
            return richMediaInstances().size();
        }

        /** The parameters (FlashVars) of a rich-media item, e.g. "source=video.mp4&...". */
        public String GetRichMediaItemPara(int index) {
            COSDictionary params = dict(richMediaInstances().get(index), "Params");
            return params != null ? params.getString(COSName.getPDFName("FlashVars")) : null;
        }

        /** Saves the rich-media asset of that name to a file. */
        public boolean GetRichMediaData(String assetName, String saveFile) {
            COSDictionary content = dict(m_annot.getCOSObject(), "RichMediaContent");
            COSDictionary assets = content != null ? dict(content, "Assets") : null;
            COSArray names = assets != null ? array(assets, "Names") : null;
            for (int i = 0; names != null && i + 1 < names.size(); i += 2) {
                String name = names.getString(i);
                if (name != null && (name.equals(assetName) || name.endsWith("/" + assetName)) && names.getObject(i + 1) instanceof COSDictionary) {
                    return Document.saveEmbedded(new PDComplexFileSpecification((COSDictionary) names.getObject(i + 1)), saveFile);
                }
            }
            return false;
        }

        private PDComplexFileSpecification movieFile() {
            COSDictionary movie = dict(m_annot.getCOSObject(), "Movie");
            try {
                PDFileSpecification spec = movie != null ? PDFileSpecification.createFS(movie.getDictionaryObject(COSName.F)) : null;
                return spec instanceof PDComplexFileSpecification ? (PDComplexFileSpecification) spec : null;
            } catch (IOException e) {
                return null;
            }
        }

        /** The file name of a movie annotation's media. */
        public String GetMovie() {
            PDComplexFileSpecification spec = movieFile();
            return spec != null ? spec.getFilename() : null;
        }

        public boolean GetMovieData(String saveFile) {
            PDComplexFileSpecification spec = movieFile();
            return spec != null && Document.saveEmbedded(spec, saveFile);
        }

        public boolean RemoveFromPage() {
            List<PDAnnotation> list = annots();
            if (!list.remove(m_annot)) return false;
            m_page.setAnnotations(list);
            changed();
            return true;
        }
    }

    private static COSDictionary dict(COSDictionary d, String key) {
        COSBase b = d.getDictionaryObject(COSName.getPDFName(key));
        return b instanceof COSDictionary ? (COSDictionary) b : null;
    }

    private static COSArray array(COSDictionary d, String key) {
        COSBase b = d.getDictionaryObject(COSName.getPDFName(key));
        return b instanceof COSArray ? (COSArray) b : null;
    }
}
