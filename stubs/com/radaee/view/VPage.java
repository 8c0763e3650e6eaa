/*
 * Stand-in for the Radaee PDF SDK's VPage (a commercial SDK that no registry serves): where one page stands in a
 * layout, and the mapping from PDF units (y up) to layout pixels (y down).
 */
package com.radaee.view;

import com.radaee.pdf.Document;

public class VPage {
    private final int m_pageno;
    private final float m_pdf_h;
    final float m_pdf_w;
    int m_x, m_y;
    float m_scale;

    VPage(Document doc, int pageno) {
        m_pageno = pageno;
        m_pdf_w = doc.GetPageWidth(pageno);
        m_pdf_h = doc.GetPageHeight(pageno);
    }

    public int GetPageNo() {
        return m_pageno;
    }

    public float GetVX(float pdfX) {
        return m_x + pdfX * m_scale;
    }

    public float GetVY(float pdfY) {
        return m_y + (m_pdf_h - pdfY) * m_scale;
    }

    public float ToPDFX(float vx) {
        return (vx - m_x) / m_scale;
    }

    public float ToPDFY(float vy) {
        return m_pdf_h - (vy - m_y) / m_scale;
    }

    public int GetWidth() {
        return (int) (m_pdf_w * m_scale);
    }

    public int GetHeight() {
        return (int) (m_pdf_h * m_scale);
    }

    public int GetX() {
        return m_x;
    }

    public int GetY() {
        return m_y;
    }
}
