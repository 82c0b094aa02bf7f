// Stand-in for the host platform's CardEntry: an entry shown as cards, one of them selected.
package kd.bos.form.cardentry;

import java.util.List;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    private int selectedCard = -1;

    public CardEntry(String key) {
        super(key);
    }

    public void selectCard(int rowIndex) {
        selectedCard = rowIndex;
    }

    public void selectRowsChanged(List<Integer> rows, Object oldRows) {
        selectRows(rows.stream().mapToInt(Integer::intValue).toArray());
    }

    public int getSelectedCard() {
        return selectedCard;
    }
}
