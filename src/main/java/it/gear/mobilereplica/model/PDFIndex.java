package it.gear.mobilereplica.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a PDF's table of contents: its title, its 0-based page and the entries below it ("figli").
 */
public class PDFIndex {

    private final String title;
    private final int page;
    private final List<PDFIndex> figli = new ArrayList<PDFIndex>();

    public PDFIndex(String title, int page) {
        this.title = title;
        this.page = page;
    }

    public String getTitle() {
        return title;
    }

    public int getPage() {
        return page;
    }

    public List<PDFIndex> getFigli() {
        return figli;
    }
}
