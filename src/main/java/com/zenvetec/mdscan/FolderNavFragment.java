package com.zenvetec.mdscan;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

/**
 * The folders screen's list: "all" at position 0, then the top folders (FolderListAdapter). A tap
 * hands the folder to the host (ProjectListener.onFileReady), "" standing for all folders.
 */
public class FolderNavFragment extends ListFragment {

    private FolderListAdapter adapter;
    private int selected = -1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        reloadFolders();
        // In two-pane mode the "all" entry is selected at start.
        if (selected < 0 && getActivity().findViewById(R.id.documents_fragment) != null)
            selectFolder(0);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        selectFolder(position);
    }

    // Rebuilds the list, e.g. after documents were moved or deleted; the selection stays.
    public void reloadFolders() {
        if (getView() == null)
            return;
        setListAdapter(adapter = new FolderListAdapter(getActivity()));
        if (selected >= 0 && selected < adapter.getCount())
            getListView().setItemChecked(selected, true);
    }

    // Marks the folder at the adapter position and reports it to the host.
    public void selectFolder(int position) {
        if (adapter == null || getView() == null || position < 0 || position >= adapter.getCount())
            return;
        selected = position;
        getListView().setItemChecked(position, true);
        if (getActivity() instanceof ProjectListener)
            ((ProjectListener) getActivity()).onFileReady((String) adapter.getItem(position));
    }

    /**
     * With a folder other than "all" picked, back returns to "all" and gives false; true lets the
     * host go back.
     */
    public boolean onBack() {
        if (selected <= 0 || getView() == null || getActivity().findViewById(R.id.documents_fragment) == null)
            return true;
        selectFolder(0);
        return false;
    }
}
