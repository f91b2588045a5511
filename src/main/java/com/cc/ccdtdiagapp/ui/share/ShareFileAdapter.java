/*
 * Shows a list of bare file names as rows with alternating colors, each with a share button and a
 * delete button. The file name's extension picks the subfolder of the app's files directory where
 * the file is looked up. Sharing checks that the file exists and that a network connection is
 * reported before it opens a share intent. Deleting asks for confirmation in a dialog. On OK it
 * removes the file from disk and the name from the list it shares with its caller, then redraws
 * every row.
 */
package com.cc.ccdtdiagapp.ui.share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cc.ccdtdiagapp.CCDTDiagApp;
import com.cc.ccdtdiagapp.R;
import com.cc.ccdtdiagapp.utilities.alertdialog.CCDTAlertDialog;
import com.cc.ccdtdiagapp.utilities.appupdatemanager.InternetUtility;
import com.cc.ccdtdiagapp.utilities.others.AppUtility;

import java.io.File;
import java.util.List;

public class ShareFileAdapter extends RecyclerView.Adapter<ShareFileAdapter.MyViewHolder> {
    /**
     * The Activity is used for the share intent and the confirmation dialog. File paths are
     * resolved against the application context's files directory instead.
     */
    private final Activity context;
    /**
     * This holds plain names, not paths. It is the same list object the caller passed in, so a
     * removal on delete also shows in the caller's list.
     */
    private final List<String> fileList;

    public ShareFileAdapter(final Activity context, final List<String> fileList) {
        this.context = context;
        this.fileList = fileList;
    }

    /**
     * Holds the four views of one cardview_fault row so that binding does not look them up again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        final TextView file;
        final TextView shareImg;
        final ImageView deleteImg;
        final LinearLayout linearLayout;

        MyViewHolder(View view) {
            super(view);
            file = view.findViewById(R.id.fileName);
            shareImg = view.findViewById(R.id.shareButton);
            deleteImg = view.findViewById(R.id.deleteButton);
            linearLayout = view.findViewById(R.id.cardLayout);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int i) {
        final String fileName = fileList.get(i);
        holder.file.setText(fileName);
        // Colors depend only on position: row 0 is light gray, row 1 is gray, row 2 is light gray
        // again.
        if (i % 2 == 1) {
            holder.linearLayout.setBackgroundColor(Color.parseColor("#4D4F53"));//gray
        } else {
            holder.linearLayout.setBackgroundColor(Color.parseColor("#ADAFAF"));//light gray
        }

        String relativeFile = "";
        // Takes everything from the last dot on, so "a.b.log" yields ".log". A name without a
        // dot has no extension.
        String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : "";
        // Any other extension leaves relativeFile empty, so no subfolder or file name is added to
        // the files directory.
        if(extension.equals(".json")) relativeFile = "/faultData/"+fileName;
        else if(extension.equals(".log")) relativeFile = "/graph/log/"+fileName;
        else if(extension.equals(".jpg")) relativeFile = "/graph/snapshots/"+fileName;
        // Copied into a final local so that both click lambdas below can capture it.
        final String finalRelativeFile = relativeFile;

        holder.shareImg.setOnClickListener(v -> {
            final Context cntx = CCDTDiagApp.getAppContext();
            try {
                File file = new File(cntx.getFilesDir(), finalRelativeFile);

                // Each case has its own outcome: a missing file shows one toast, no connection
                // shows another, and only an existing file with a connection reaches the share
                // intent.
                if (file.exists()) {
                    if (InternetUtility.checkInternetConnection(cntx)) {
                        InternetUtility.callShareIntent(context, file, "*/*");
                    } else {
                        AppUtility.showToastAtCenter(R.string.sharingWithOutInternet, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                    }
                } else {
                    AppUtility.showToastAtCenter(R.string.fileDoesNotExists, "", Toast.LENGTH_SHORT, Gravity.CENTER);
                }

            } catch (Exception e) {
                // Any failure is only printed, and the tap does nothing further.
                e.printStackTrace();
            }
        });

        holder.deleteImg.setOnClickListener(v -> {
            try {
                // The path is resolved at tap time in the same way as for sharing.
                File file = new File(CCDTDiagApp.getAppContext().getFilesDir(), finalRelativeFile);
                CCDTAlertDialog alertDialog = new CCDTAlertDialog(context);
                alertDialog.builder().setTitle(context.getResources().getString(R.string.confirm_delete)).setMessage(context.getResources().getString(R.string.delete_file_msg) + file.getName() + " ?").setNegativeBtnText("Cancel")
                        .setPositiveBtnBackground(R.color.red).setPositiveBtnText("Ok")
                        .isCancellable(true).setTitlebgcolor(R.color.red).setTitleIcon(R.drawable.deleteconfirm, CCDTAlertDialog.Icon.Visible).OnPositiveClicked(view -> {
                            try {
                                file.delete();
                                // remove(Object) drops the first entry equal to the name.
                                // notifyDataSetChanged then rebinds every row, which also recolors
                                // the rows that moved up.
                                fileList.remove(fileName);
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }).OnNegativeClicked(view -> {
                        })
                        .build();

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_fault, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }
}
