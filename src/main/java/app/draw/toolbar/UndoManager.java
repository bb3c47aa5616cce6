/*
 * Keeps bounded undo and redo stacks of shallow copies of a shape list, each paired with the index
 * of the selected shape in that copy. recordChange pushes the current list and clears redo. undo
 * and redo push the current list onto the opposite stack and refill the caller's list from the top
 * snapshot. In each snapshot the selected shape is replaced by what its copy() returns, so the
 * snapshot does not hold the live selected object. The listener hears after each change whether
 * undo and redo are available, and saveState and restoreState carry both stacks through a Bundle.
 */
package app.draw.toolbar;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

public class UndoManager {
    private StateListener listener;

    public UndoManager(StateListener listener) {
        this.listener = listener;
    }

    /**
     * recordChange and redo drop the oldest undo snapshot when a push grows the stack past five.
     */
    private final int maxSize = 5;

    /**
     * Each state list runs parallel to its selection list, so the same index always refers to one
     * snapshot and its selected index.
     */
    ArrayList undoStates      = new ArrayList();
    ArrayList redoStates      = new ArrayList();

    ArrayList undoSelections  = new ArrayList();
    ArrayList redoSelections  = new ArrayList();

    public void restoreState(Bundle bundle) {
        this.undoStates     = new ArrayList();
        this.redoStates     = new ArrayList();

        this.undoSelections = new ArrayList();
        this.redoSelections = new ArrayList();

        // A missing size reads as 0, which leaves the stacks empty.
        int size = bundle.getInt("UNDO_SIZE");

        for (int i = 0; i < size; i++) {
            this.undoStates.add(bundle.getParcelableArrayList("UNDO_" + i));
            this.undoSelections.add(bundle.getInt("UNDO_SELECTED_" + i));
        }

        size = bundle.getInt("REDO_SIZE");

        for (int i = 0; i < size; i++) {
            this.redoStates.add(bundle.getParcelableArrayList("REDO_" + i));
            this.redoSelections.add(bundle.getInt("REDO_SELECTED_" + i));
        }

        if (this.listener != null) {
            this.listener.onStateChanged(this.undoStates.size() > 0,
                                         this.redoStates.size() > 0);
        }
    }

    public void saveState(Bundle bundle) {
        int size = this.undoStates.size();

        bundle.putInt("UNDO_SIZE", size);

        for (int i = 0; i < size; i++) {
            // Snapshots are stored as Parcelable array lists keyed by position, so their elements
            // must be Parcelable for the Bundle to write them.
            bundle.putParcelableArrayList("UNDO_" + i, (ArrayList) this.undoStates.get(i));
            bundle.putInt("UNDO_SELECTED_" + i, (Integer) this.undoSelections.get(i));
        }

        size = this.redoStates.size();

        bundle.putInt("REDO_SIZE", size);

        for (int i = 0; i < size; i++) {
            bundle.putParcelableArrayList("REDO_" + i, (ArrayList) this.redoStates.get(i));
            bundle.putInt("REDO_SELECTED_" + i, (Integer) this.redoSelections.get(i));
        }
    }

    public int redo(ArrayList shapes, Shape selectedShape) {
        if (redoStates.size() == 0) {
            return -1;
        }

        ArrayList clone = new ArrayList(shapes);

        int selectionIndex = -1;

        if (selectedShape != null) {
            // Stays -1 when nothing is selected or when the selected shape is not in the list.
            selectionIndex = clone.indexOf(selectedShape);

            if (selectionIndex >= 0) {
                clone.set(selectionIndex, selectedShape.copy());
            }
        }

        undoStates.add(clone);
        undoSelections.add(selectionIndex);

        if (undoStates.size() > maxSize) {
            undoStates.remove(0);
            undoSelections.remove(0);
        }

        // The caller's list object is refilled in place instead of being replaced, so other
        // references to it stay valid.
        shapes.clear();

        int last = redoStates.size() - 1;
        shapes.addAll((Collection) redoStates.remove(last));

        if (this.listener != null) {
            this.listener.onStateChanged(this.undoStates.size() > 0,
                                         this.redoStates.size() > 0);
        }

        // This is the selected index in the restored list, or -1 if that list had no selection; -1
        // also means there was nothing to redo.
        return (Integer) redoSelections.remove(last);
    }

    public int undo(ArrayList shapes, Shape selectedShape) {
        // Mirror of redo: returns -1 when undoStates is empty, otherwise pushes the current list
        // onto redoStates and restores the latest undoStates snapshot.
        if (undoStates.size() == 0) {
            return -1;
        }

        ArrayList clone = new ArrayList(shapes);
        int selectionIndex = -1;

        if (selectedShape != null) {
            selectionIndex = clone.indexOf(selectedShape);

            if (selectionIndex >= 0) {
                clone.set(selectionIndex, selectedShape.copy());
            }
        }

        redoStates.add(clone);
        redoSelections.add(selectionIndex);

        shapes.clear();

        int last = undoStates.size() - 1;
        shapes.addAll((Collection) undoStates.remove(last));

        if (this.listener != null) {
            this.listener.onStateChanged(this.undoStates.size() > 0,
                                         this.redoStates.size() > 0);
        }

        return (Integer) undoSelections.remove(last);
    }

    /**
     * Call this with the list as it is before an edit; undo then restores this snapshot and moves
     * the edited list onto redo.
     */
    public void recordChange(ArrayList shapes, Shape selectedShape) {
        ArrayList clone = new ArrayList(shapes);
        int selectionIndex = -1;

        if (selectedShape != null) {
            selectionIndex = clone.indexOf(selectedShape);

            if (selectionIndex >= 0) {
                clone.set(selectionIndex, selectedShape.copy());
            }
        }

        undoStates.add(clone);
        undoSelections.add(selectionIndex);

        if (undoStates.size() > maxSize) {
            undoStates.remove(0);
            undoSelections.remove(0);
        }

        // Any newly recorded change discards the redo history.
        redoStates.clear();
        redoSelections.clear();

        if (this.listener != null) {
            this.listener.onStateChanged(this.undoStates.size() > 0,
                                         this.redoStates.size() > 0);
        }
    }

    public interface StateListener {
        void onStateChanged(boolean canUndo, boolean canRedo);
    }
}
