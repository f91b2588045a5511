/*
 * Shows a screen listing one kind of saved file so the user can share or delete it. The
 * "shared_from" argument chooses the heading, the folder and the file suffix: graph logs, graph
 * snapshots or fault JSON files. Matching names go to a ShareFileAdapter. The static flag
 * AppConstant.isSharePageOpened is set while the view exists and cleared on close and on destroy.
 * The host activity must implement SendPageNoAfterShare, which is cast in onAttach and told the
 * saved page number when a screen opened from "fault" is closed.
 */
package com.cc.ccdtdiagapp.ui.share;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.ui.SubHome;
import com.cc.ccdtdiagapp.utilities.others.AppConstant;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class ShareFileFragment extends Fragment implements View.OnClickListener {

    /**
     * The root view inflated in onCreateView.
     */
    private View view;

    /**
     * The host activity, cast in onAttach.
     */
    private SendPageNoAfterShare pageNoListener;
    /**
     * This key is compared again in closeFragment, where only "fault" triggers the page callback.
     */
    private String openedFrom;

    /**
     * The page number from the arguments, handed back to the host only on closing from "fault".
     */
    private int page;

    public interface SendPageNoAfterShare {
        void sendPageNoAfterShare(final int page);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_share, container, false);

        // Set as soon as the view is built, and cleared again in closeFragment and onDestroy.
        AppConstant.isSharePageOpened = true;

        ImageButton cross_btn = view.findViewById(R.id.ib_close_window);
        RecyclerView rv = view.findViewById(R.id.shareFileRecyclerView);
        TextView availf = view.findViewById(R.id.availFiles);
        cross_btn.setOnClickListener(this);

        //   set layout manager
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));

        // These stay null when there are no arguments or the key is not recognized, so the list
        // shown is empty.
        File folder = null;
        File[] matchingFiles = null;
        List<String> fileList = new ArrayList<>();
        Bundle bundle = this.getArguments();

        if (bundle != null) {
            bundle.getString("homepage");
            page = bundle.getInt("page");
            openedFrom = bundle.getString("shared_from");
            // "shared_from" has to be present in the arguments. Only the three keys below fill the
            // list.
            if(openedFrom.equals("graph_log")) {
                availf.setText(getResources().getString(R.string.available_graph_logs));
                folder = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/graph/log/");
                // listFiles returns null when the folder does not exist or cannot be read. The
                // suffix test is case-sensitive, so "A.LOG" is skipped.
                matchingFiles = folder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".log");
                    }
                });
            }
            else if(openedFrom.equals("graph_snap")) {
                availf.setText(getResources().getString(R.string.available_graph_snapshots));
                folder = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/graph/snapshots/");
                matchingFiles = folder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".jpg");
                    }
                });
            }
            else if (openedFrom.equals("fault")) {
                availf.setText(getResources().getString(R.string.available_fault_files));
                folder = new File(CCDTDiagApp.getAppContext().getFilesDir(), "/faultData/");
                matchingFiles = folder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.endsWith(".json");
                    }
                });
            }
        }

        // the folder is only listed when it holds at least one file of the expected type
        if (matchingFiles != null && matchingFiles.length > 0) {
            // Only the files of the expected type are added.
            for (final File fileEntry : matchingFiles) {
                // This excludes directories that happen to match the suffix, for example a folder
                // named "old.log".
                if (fileEntry.isFile()) {
                    fileList.add(fileEntry.getName());
                }
            }
        }

        // The adapter receives this same list and removes names from it on delete.
        ShareFileAdapter fileAdapter = new ShareFileAdapter(getActivity(), fileList);
        rv.setAdapter(fileAdapter);
        fileAdapter.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ib_close_window) {
            closeFragment();
        }
    }

    private void closeFragment() {
        // The flag is cleared before the back stack is popped, so it is already false even if the
        // pop does nothing.
        AppConstant.isSharePageOpened = false;
        FragmentManager fm = requireActivity().getSupportFragmentManager();
        if (fm != null) {
            fm.popBackStack();
        }

        // Example: when opened from "fault" with page 3, closing sends 3 to the host. When onPause
        // has emptied openedFrom, no callback is made.
        if(openedFrom.equals("fault")) pageNoListener.sendPageNoAfterShare(page);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AppConstant.isSharePageOpened = false;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // A host activity that does not implement SendPageNoAfterShare makes the attach fail with
        // a ClassCastException.
        super.onAttach(context);
        try {
            pageNoListener = (SendPageNoAfterShare) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException("Error in retrieving data. Please try again");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // When SubHome.isAppPaused is false, pausing empties openedFrom, so a later close no
        // longer matches "fault".
        if(!SubHome.isAppPaused) openedFrom = "";
    }
}
