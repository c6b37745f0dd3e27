/*
 * Shows a dialog that browses the device's folders and hands the chosen one's path to a listener.
 * newInstance keeps the config and listener in fields and also copies the config into the
 * arguments, and onAttach rebuilds whichever of the two is missing, so onCreateView can rely on
 * both. onCreateView wires the list and buttons and opens the first folder. Each later move (a row
 * tap, up, or create) goes through changeDirectory, which sets current, refills folders and the
 * adapter in the same order, and decides again whether confirm is enabled.
 */
package com.cysavan.android.gpulumera.ui.directory;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cysavan.android.gpulumera.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The in-app folder chooser (used where the system folder picker is missing): lists the folders
 * of the current one, goes into a tapped folder or up, makes a new folder, and hands the chosen
 * folder's path to the listener. A read-only folder can't be chosen unless the config allows it.
 */
public class DirectoryChooserFragment extends DialogFragment {

    /**
     * onSelectDirectory gets the absolute path of the folder on screen when confirm is tapped, and
     * onCancelChooser is the cancel button. CancelListener comes from the dialog's own cancel, and
     * LoadingListener fires at the start of every folder change.
     */
    public interface OnFragmentInteractionListener {
        void onSelectDirectory(@NonNull String path);

        void onCancelChooser();

        /** The chooser was closed with back or a touch outside. */
        void CancelListener();

        /** A folder's contents are being listed. */
        void LoadingListener();
    }

    private DirectoryChooserConfig config;
    /**
     * Set by newInstance, or, for a fragment the system rebuilt, taken from the host context in
     * onAttach.
     */
    private OnFragmentInteractionListener listener;
    /**
     * The folder on screen, which stays null until onCreateView opens the first one.
     */
    private File current;
    /**
     * Kept in the same order as the adapter's names, so a list position maps straight to its File.
     */
    private final ArrayList<File> folders = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathText;
    private View confirmButton;

    /**
     * The four config values go into the arguments under the same keys that onAttach reads back.
     */
    public static DirectoryChooserFragment newInstance(DirectoryChooserConfig config, OnFragmentInteractionListener listener) {
        DirectoryChooserFragment fragment = new DirectoryChooserFragment();
        fragment.config = config;
        fragment.listener = listener;
        Bundle args = new Bundle();
        args.putString("newDirectoryName", config.newDirectoryName());
        args.putString("initialDirectory", config.initialDirectory());
        args.putBoolean("allowReadOnlyDirectory", config.allowReadOnlyDirectory());
        args.putBoolean("allowNewDirectoryNameModification", config.allowNewDirectoryNameModification());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // After a rotation or a process restore the system builds this fragment without
        // newInstance's fields: the config comes back from the arguments, and the host activity
        // is the listener.
        if (config == null) {
            Bundle args = getArguments();
            config = new DirectoryChooserConfig.Builder()
                    .newDirectoryName(args.getString("newDirectoryName"))
                    .initialDirectory(args.getString("initialDirectory"))
                    .allowReadOnlyDirectory(args.getBoolean("allowReadOnlyDirectory"))
                    .allowNewDirectoryNameModification(args.getBoolean("allowNewDirectoryNameModification"))
                    .build();
        }
        // A listener passed to newInstance wins. Only a rebuilt fragment falls back to the host,
        // and this cast throws ClassCastException if the host doesn't implement the interface.
        if (listener == null) listener = (OnFragmentInteractionListener) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_directory_chooser, container, false);
        pathText = root.findViewById(R.id.tv_selected_folder);
        confirmButton = root.findViewById(R.id.btn_confirm);
        final EditText newFolderName = root.findViewById(R.id.et_new_folder);
        ListView list = root.findViewById(R.id.list_directories);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // The position indexes folders, which changeDirectory fills in step with the adapter.
        list.setOnItemClickListener((parent, view, position, id) -> changeDirectory(folders.get(position)));

        newFolderName.setText(config.newDirectoryName());
        // When disabled, the field still shows the configured name, and create uses that name as
        // it is.
        newFolderName.setEnabled(config.allowNewDirectoryNameModification());
        root.findViewById(R.id.btn_nav_up).setOnClickListener(v -> {
            // The root has no parent, so the button does nothing there: from /storage it goes to
            // /, and from / it stays put.
            if (current != null && current.getParentFile() != null) {
                changeDirectory(current.getParentFile());
            }
        });
        root.findViewById(R.id.btn_create_folder).setOnClickListener(v -> {
            String name = newFolderName.getText().toString().trim();
            File folder = new File(current, name);
            // A blank name is refused. An existing folder of that name is entered instead of being
            // made again, and a failed mkdir leaves the view where it was.
            if (!name.isEmpty() && (folder.isDirectory() || folder.mkdir())) {
                changeDirectory(folder);
            }
        });
        // changeDirectory has already run before onCreateView returns, so current is set before
        // any click can arrive.
        confirmButton.setOnClickListener(v -> listener.onSelectDirectory(current.getAbsolutePath()));
        root.findViewById(R.id.btn_cancel).setOnClickListener(v -> listener.onCancelChooser());

        String initial = config.initialDirectory();
        // An empty initial directory means the root of external storage.
        changeDirectory(initial.isEmpty() ? Environment.getExternalStorageDirectory() : new File(initial));
        return root;
    }

    private void changeDirectory(File directory) {
        // The listener hears of the load before any state changes.
        listener.LoadingListener();
        current = directory;
        folders.clear();
        // Only subfolders are listed. listFiles gives null when the folder can't be read, and that
        // leaves the list empty instead of failing.
        File[] children = directory.listFiles(File::isDirectory);
        if (children != null) {
            // File's natural order compares pathnames, and siblings share a parent, so they come
            // out sorted by name.
            Arrays.sort(children);
            folders.addAll(Arrays.asList(children));
        }
        adapter.clear();
        for (File folder : folders) {
            adapter.add(folder.getName());
        }
        pathText.setText(directory.getAbsolutePath());
        // Enabled when the config allows read-only folders or when this folder is writable, so a
        // read-only folder can be opened but not chosen.
        confirmButton.setEnabled(config.allowReadOnlyDirectory() || directory.canWrite());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // onCancel runs for back or a touch outside, not for the cancel button, which calls
        // onCancelChooser instead and doesn't cancel the dialog itself.
        listener.CancelListener();
    }
}
