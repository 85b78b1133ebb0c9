/*
 * Splits each raw label at its first comma into a display label and a hint, keeping colors and
 * limit as given; a label without a comma gets a null hint. For example "Demo,Test server" gives
 * label "Demo" and hint "Test server", and "a,b,c" gives "a" and "b,c".
 */
package com.raldavo.serformance.types;

public class ServerLabelInfo {

    public final int limit;
    public final int[] colors;
    public final String[] labels;
    public final String[] hints;

    private ServerLabelInfo(String[] _labels, int[] _colors, int _limit) {

        this.limit = _limit;
        this.colors = _colors;
        this.labels = new String[_labels.length];
        this.hints = new String[_labels.length];
        for (int i = 0; i < _labels.length; i++) {
            String lbl = _labels[i];
            int delim = lbl.indexOf(',');
            if (delim < 0) {
                this.labels[i] = lbl;
                this.hints[i] = null;
            } else {
                this.labels[i] = lbl.substring(0, delim);
                this.hints[i] = lbl.substring(delim + 1);
            }
        }
    }
}
