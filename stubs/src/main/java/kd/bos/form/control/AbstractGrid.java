// Stand-in for the Kingdee Cosmic platform class kd.bos.form.control.AbstractGrid: a grid: row selection, focus row, hyperlink listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Control {
    private int[] selectedRows = new int[0];
    private int focusRow = -1;

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }

    public void selectRows(int[] rows, int focusRow) {
        this.selectedRows = rows.clone();
        this.focusRow = focusRow;
        getModel().setEntryCurrentRowIndex(getKey(), focusRow);
    }

    public void selectRows(int row, boolean clearOthers) {
        int[] rows = clearOthers ? new int[] {row}
            : IntStream.concat(Arrays.stream(selectedRows), IntStream.of(row)).distinct().toArray();
        selectRows(rows, row);
    }

    public GridState getEntryState() {
        Map<String, Object> state = new HashMap<>();
        List<Integer> sel = new ArrayList<>();
        for (int r : selectedRows) {
            sel.add(r);
        }
        state.put("selRows", sel);
        state.put("focusRow", focusRow);
        return new GridState(state);
    }

    public static class GridState {
        private final Map<String, Object> state;

        public GridState(Map<String, Object> state) {
            this.state = state;
        }

        public int[] getSelectedRows() {
            return ((List<?>) state.get("selRows")).stream().mapToInt(o -> (Integer) o).toArray();
        }

        public int getFocusRow() {
            return (Integer) state.get("focusRow");
        }

        public Map<String, Object> getState() {
            return state;
        }

        public Object get(String key) {
            return state.get(key);
        }
    }
}
