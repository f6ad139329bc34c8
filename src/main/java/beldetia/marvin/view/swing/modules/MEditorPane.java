package beldetia.marvin.view.swing.modules;

import beldetia.marvin.modules.datatransfer.ClipboardHandler;
import beldetia.marvin.util.text.NameConverter;

import java.awt.Dimension;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Caret;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Editor pane whose copy action puts the plain text of the selected
 * HTML content on the clipboard, and whose minimum width is zero.
 */
public class MEditorPane extends JEditorPane {
    /**
     * Version identifier constant.
     */
    private static final long serialVersionUID = 2577013607468382768L;

    /**
     * Minimum size with zero width.
     */
    @Override
    public Dimension getMinimumSize() {
        Dimension minimumSize = super.getMinimumSize();
        // Zero minimum width lets layouts shrink the pane horizontally as far as needed.
        minimumSize.width = 0;
        return minimumSize;
    }
    
    @Override
    public void copy() {
        try {
            Caret caret = getCaret();
            int p0 = Math.min(caret.getDot(), caret.getMark());
            int p1 = Math.max(caret.getDot(), caret.getMark());
            // With no selection, nothing is copied and the clipboard is left unchanged.
            if (p0 == p1) {
                return;
            }
            // takes place over the selection
            Document htmlDoc = getDocument();
            String htmlString = null;
            if (htmlDoc instanceof HTMLDocument) {
                HTMLEditorKit editorKit = new HTMLEditorKit();
                StringWriter sw = new StringWriter();
                try {
                    // Serializes only the selected range [p0, p1) as HTML.
                    editorKit.write(sw, htmlDoc, p0, p1 - p0);
                    htmlString = sw.toString();
                } catch (IOException e) { // very rare case
                    // If writing fails, the selection's raw document text is used instead.
                    htmlString = htmlDoc.getText(p0, p1 - p0);
                }
            }
            String text = null;
            try {
                // convert super/sub-script tags to plain text
                StringReader sr = new StringReader(NameConverter.convertToSimpleText(htmlString));
                // parse HTML text
                HTMLEditorKit editorKit = new HTMLEditorKit();
                // Parses the HTML again, so that getText returns the text without tags. The parsed
                // document starts with the line break of its head, which is not part of the text.
                HTMLDocument hdoc = (HTMLDocument) editorKit.createDefaultDocument();
                editorKit.read(sr, hdoc, 0);
                text = hdoc.getText(0, hdoc.getLength()).trim();
            } catch (IOException e) { // very rare case
                // If parsing fails, the HTML string goes to the clipboard as it is.
                text = htmlString;
            }
            ClipboardHandler.putStringToClipboard(text);
        } catch (BadLocationException e) {
        }
    }

}
