/*
 * Stand-in for the Radaee PDF SDK's CommonUtil (a commercial SDK that no registry serves): the outline dialog,
 * listing the document's table of contents; picking an entry goes to its page.
 */
package com.radaee.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.radaee.pdf.Document;
import com.radaee.reader.PDFLayoutView;

import java.util.ArrayList;
import java.util.List;

public class CommonUtil {
    public static void showPDFOutlines(final PDFLayoutView view, Context context) {
        final List<String> titles = new ArrayList<String>();
        final List<Integer> pages = new ArrayList<Integer>();
        add(view.PDFGetDoc().GetOutlines(), "", titles, pages);
        if (titles.isEmpty()) return;
        new AlertDialog.Builder(context)
                .setItems(titles.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        view.PDFGotoPage(pages.get(which));
                    }
                })
                .show();
    }

    private static void add(Document.Outline o, String indent, List<String> titles, List<Integer> pages) {
        for (; o != null; o = o.GetNext()) {
            titles.add(indent + o.GetTitle());
            pages.add(Math.max(0, o.GetDest()));
            add(o.GetChild(), indent + "  ", titles, pages);
        }
    }
}
