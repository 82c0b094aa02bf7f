// Stand-in for the host platform's EntryGrid: the grid of an entry with its selected rows.
package kd.bos.form.control;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public EntryGrid(String key) {
        super(key);
    }

    public int[] getSelectRows() {
        return selectRows;
    }

    /** Selects rows, the first one taking the focus (the user's part, done by the host). */
    public void selectRows(int[] rows) {
        this.selectRows = rows;
    }

    public EntryState getEntryState() {
        return new EntryState(selectRows.length == 0 ? -1 : selectRows[0]);
    }

    /** Stand-in for the host platform's entry grid state. */
    public static class EntryState {
        private final int focusRow;

        EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
