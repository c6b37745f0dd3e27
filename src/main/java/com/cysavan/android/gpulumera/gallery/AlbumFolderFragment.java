/*
 * Shows the album's folders in a bottom-sheet list. The host pushes the list and the current
 * folder name through updateFolders, and onViewCreated builds a FolderAdapter from them. Tapping a
 * folder tells ActivityAlbum to switch to it and closes the sheet. Deleting asks for confirmation
 * in a CandyDialog, then removes the folder from the list.
 */
package com.cysavan.android.gpulumera.gallery;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cysavan.android.gpulumera.R;
import com.cysavan.android.gpulumera.e.AlbumFolder;
import com.cysavan.android.gpulumera.ui.CandyDialog;
import com.elvaren.base.ui.CustomDialog;
import com.elvaren.base.ui.bottomsheet.BottomSheetFragment;

import java.util.ArrayList;

public class AlbumFolderFragment extends BottomSheetFragment {

    private RecyclerView folderList;
    private FolderAdapter adapter;
    /**
     * Holds the caller's list object itself, so a removal here also changes the list the caller
     * passed in.
     */
    private ArrayList<AlbumFolder> folders = null;
    private String folderName;
    /**
     * Kept in a field so the positive handler can dismiss the dialog it belongs to.
     */
    private CandyDialog removeDialog;

    private boolean isSelectMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Can be called before the view exists; the values are stored and used when onViewCreated
     * builds the adapter.
     */
    public void updateFolders(ArrayList<AlbumFolder> fl, String fn, boolean isSelectMode) {
        folders = fl;
        folderName = fn;
        if(adapter != null) {
            adapter.updateFolders(folders, folderName);
        }
        // isSelectMode is read only when the adapter is constructed, so changing it after the view
        // exists does not reach the adapter.
        this.isSelectMode = isSelectMode;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_my, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //1. init folder adapter
        adapter = new FolderAdapter(getActivity(), folders, folderName, isSelectMode);
        // Selection and deletion both arrive through this one listener.
        adapter.setOnFolderClickListener(new FolderAdapter.OnFolderClickListener() {
            @Override
            public void onFolderSelected(int position, AlbumFolder folder) {
                // The sheet closes whether or not the host is an ActivityAlbum.
                if(getActivity() instanceof ActivityAlbum) {
                    ((ActivityAlbum)getActivity()).selectFolder(folder.id, folder.getName());
                }
                dismiss();
            }

            @Override
            public void onFolderDeleted(int position, AlbumFolder folder) {
                if(folders != null && adapter != null) {
                    String msg = AlbumFolderFragment.this.getString(R.string.album_remove_directory);
                    // The folder name is shown in a colour set by an HTML font tag, followed by
                    // the localized message.
                    Spanned st = Html.fromHtml("<font color='#77cdc9'>" + folder.getName() + "</font> " + msg);
                    removeDialog = new CandyDialog(AlbumFolderFragment.this.getContext(), st, new CustomDialog.OnDialogResultListener() {
                        @Override
                        public void onResultPositive(CustomDialog customDialog) {

                            if(folders != null && adapter != null) {
                                // Only the in-memory list changes, and the adapter is refreshed
                                // only when the folder was actually in the list.
                                if(folders.remove(folder)) {
                                    if(adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                                removeDialog.dismiss();
                            }
                        }

                        @Override
                        public void onResultNegative(CustomDialog customDialog) {
                            // Cancelling just closes the dialog and keeps the folder.
                            customDialog.dismiss();
                        }
                    });
                    removeDialog.show();
                }
            }
        });

        //2. init recyclerview
        folderList = (RecyclerView) view.findViewById(R.id.lv_folder);
        folderList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        folderList.setAdapter(adapter);

    }

    public void refreshAdapter() {
        // Releases the adapter's resources rather than reloading it, and does nothing before the
        // view is created.
        if (adapter != null) {
            adapter.releaseResources();
        }
    }
}
