package beldetia.marvin.common;

import beldetia.struc.MDocument;

/**
 * Told when documents have been pasted into a panel.
 */
public interface MDocPasteListener {
    /**
     * The documents docs were pasted into the cells from startIdx on.
     */
    void mdocsPasted(MDocument[] docs, int startIdx);
}
