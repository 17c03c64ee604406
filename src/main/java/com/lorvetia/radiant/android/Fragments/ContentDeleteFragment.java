package com.lorvetia.radiant.android.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvetia.radiant.android.CloudServices.CloudSync;
import com.lorvetia.radiant.android.R;
import com.lorvetia.radiant.shared.CloudSyncPackage;
import com.lorvetia.radiant.shared.Constants;

import java.util.concurrent.ExecutionException;

/**
 * Dialog that deletes the local copy, the cloud copy, or both, of one content item, and optionally
 * its images.
 */
public class ContentDeleteFragment extends RADIANTDialogFragment {
    Button btnDelete;
    CheckBox chkDeleteLocal, chkDeleteCloud, chkDeleteCloudImages, chkDeleteLocalImages;
    TextView lblWarning, lblWarning2;
    ProgressBar pbarWait;
    boolean deleted = false;

    /**
     * These are static, not kept in the arguments Bundle. Every instance therefore reads the
     * values from the most recent newInstance call.
     */
    static Constants.CONTENT_TYPE contentType;
    static String key, title;

    public static ContentDeleteFragment newInstance(int num, Constants.CONTENT_TYPE mContentType, String mKey, String mTitle) {
        ContentDeleteFragment frag = new ContentDeleteFragment();

        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("num", num);
        frag.setArguments(args);

        contentType = mContentType;
        key = mKey;
        title = mTitle;

        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume runs on every resume, so the warnings and spinner are reset and the listeners
        // are attached again each time. It relies on the views bound in onCreateView.
        pbarWait.setVisibility(View.GONE);
        lblWarning.setVisibility(View.GONE);
        lblWarning2.setVisibility(View.GONE);

        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is hidden so the delete cannot be started twice while it runs.
                pbarWait.setVisibility(View.VISIBLE);
                btnDelete.setVisibility(View.GONE);

                //Delete local content
                if (chkDeleteLocal.isChecked()) {
                    // The third argument tells it to also delete the local images of this item.
                    radiant.getmDb().deleteLocalContent(contentType, key, chkDeleteLocalImages.isChecked());
                    deleted = true;
                }

                //Delete cloud content
                if (chkDeleteCloud.isChecked()) {
                    CloudSync.DeleteCloudContent deleteCloudContent = new CloudSync.DeleteCloudContent(key, contentType, chkDeleteCloudImages.isChecked());
                    try {
                        // get() blocks the calling UI thread until the cloud delete finishes, and
                        // then yields its boolean result.
                        if (deleteCloudContent.execute().get()) {
                            //Clear global cloud inventory
                            radiant.setmCloudInventory(null);
                            //Force re-scan of cloud inventory
                            CloudSync.FetchCloudInventory fetchCloudInventory = new CloudSync.FetchCloudInventory();
                            fetchCloudInventory.setFetchCloudInventoryListener(new CloudSync.FetchCloudInventory.OnFetchCloudInventoryListener() {
                                @Override
                                public void onFetchCloudInventoryListener(CloudSyncPackage results) {
                                    radiant.setmCloudInventory(results);
                                    Toast.makeText(radiant, "Content deleted!", Toast.LENGTH_LONG).show();
                                }
                            });
                            fetchCloudInventory.execute();
                        }
                        // This is reached whether the task returned true or false. Only an
                        // exception skips it.
                        deleted = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                // Inventory is fetched again only when at least one deletion branch ran: the held
                // cloud package still lists a deleted local copy.
                if (deleted)
                    radiant.setInventory(true);
                // The dialog closes immediately; the inventory refetch can finish after it is
                // gone.
                getDialog().dismiss();
            }
        });

        chkDeleteCloudImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The image warning is shown while either image checkbox is checked.
                if (isChecked || chkDeleteLocalImages.isChecked()) {
                    lblWarning.setVisibility(View.VISIBLE);
                } else {
                    lblWarning.setVisibility(View.GONE);
                }
            }
        });

        chkDeleteLocalImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked || chkDeleteCloudImages.isChecked()) {
                    lblWarning.setVisibility(View.VISIBLE);
                } else {
                    lblWarning.setVisibility(View.GONE);
                }
            }
        });

        chkDeleteLocal.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The second warning is shown only while both local and cloud deletion are
                // checked.
                if (!chkDeleteCloud.isChecked() || !isChecked) {
                    lblWarning2.setVisibility(View.GONE);
                } else {
                    lblWarning2.setVisibility(View.VISIBLE);
                }
            }
        });

        chkDeleteCloud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!chkDeleteLocal.isChecked() || !isChecked) {
                    lblWarning2.setVisibility(View.GONE);
                } else {
                    lblWarning2.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_content_delete, container, false);

        //Assign UI references
        btnDelete = (Button) v.findViewById(R.id.btnDelete);
        chkDeleteLocal = (CheckBox) v.findViewById(R.id.chkDeleteLocal);
        chkDeleteCloud = (CheckBox) v.findViewById(R.id.chkDeleteCloud);
        chkDeleteCloudImages = (CheckBox) v.findViewById(R.id.chkDeleteCloudImages);
        chkDeleteLocalImages = (CheckBox) v.findViewById(R.id.chkDeleteLocalImages);
        lblWarning = (TextView) v.findViewById(R.id.lblWarning);
        lblWarning2 = (TextView) v.findViewById(R.id.lblWarning2);
        pbarWait = (ProgressBar) v.findViewById(R.id.pbarWait);

        // The title comes from the static field set by the latest newInstance call.
        this.getDialog().setTitle("Delete " + title + ":");
        this.getDialog().setCancelable(true);

        return v;
    }
}
