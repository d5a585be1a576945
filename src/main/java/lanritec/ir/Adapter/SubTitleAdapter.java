/*
 * Lists subtitle entries (name, url, language) in a RecyclerView and, when a row's name is tapped,
 * queues the linked file with the system DownloadManager as a zip in a SubTitle folder on external
 * storage. The url and name are read back from the row's TextViews at tap time, so the download
 * follows the data last bound to that row. The download only goes ahead when the static
 * Splash.PermWrite flag is true; otherwise a long toast asks for storage access.
 */
package lanritec.ir.Adapter;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.List;

import lanritec.ir.DataModel.SubTitleData;
import lanritec.ir.R;
import lanritec.ir.Splash;

public class SubTitleAdapter extends RecyclerView.Adapter<SubTitleAdapter.ViewHolder> {

    public Context context;
    public List<SubTitleData> plist;


    public SubTitleAdapter(Context context, List<SubTitleData> plist) {
        this.context = context;
        this.plist = plist;
    }

    @NonNull
    @Override
    public SubTitleAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_subtitle, null);
        return new SubTitleAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final SubTitleAdapter.ViewHolder holder, int position) {
        // The position indexes plist directly, so the list must stay in step with the adapter's
        // notifications.
        final SubTitleData c = plist.get(position);
        holder.Name.setText(c.getName());
        // The url is kept in a TextView so the click handler can read it without holding a
        // reference to the SubTitleData.
        holder.Url.setText(c.getUrl());
        holder.Lang.setText(c.getLang());
    }

    @Override
    public int getItemCount() {
        return plist.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView Name, Url, Lang;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            Name = (TextView) itemView.findViewById(R.id.Name);

            Url = (TextView) itemView.findViewById(R.id.Url);

            Lang = (TextView) itemView.findViewById(R.id.Lang);

            // Only the Name view reacts to taps; the rest of the row has no click handler.
            Name.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View v) {
                    GoToDownloadUrlWithApp(Url.getText().toString(), Name.getText().toString());
                }
            });

        }

        private void GoToDownloadUrlWithApp(String url, String Filename) {
            if (Splash.PermWrite) {
                // Splitting on a newline keeps only the first line of the name as the file's base
                // name, e.g. "Film\nEnglish" gives spl[0] = "Film" and the file "Film.zip"; a name
                // without a newline is used whole.
                String[] spl = Filename.split("\\n");
                String filepath = Environment.getExternalStorageDirectory().toString();
                File dir = new File(filepath + "/Nex1Music/");
                File dirSub = new File(filepath + "/Nex1Music/SubTitle/");

                // mkdir creates a single level only, so the parent folder must exist before its
                // SubTitle child is made; the return values are not checked.
                if (!dir.exists())
                    dir.mkdir();
                if (!dirSub.exists())
                    dirSub.mkdir();

                Toast.makeText(context, "شروع دانلود زیرنویس  ...", Toast.LENGTH_SHORT).show();

                DownloadManager downloadmanager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // Surrounding whitespace is trimmed and inner spaces are encoded, e.g. " a b.zip "
                // becomes "a%20b.zip", before Uri.parse.
                final Uri uri = Uri.parse(url.trim().replace(" ", "%20"));
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setDescription("Download " + spl[0] + ".zip");
                request.setTitle(spl[0] + ".zip");
                // Media scanning and the completion notification are only requested on API level
                // HONEYCOMB and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                }
                // The destination matches the folders created above, so the zip lands in
                // Nex1Music/SubTitle under its first-line name.
                request.setDestinationInExternalPublicDir("/Nex1Music/SubTitle/", spl[0] + ".zip");
                request.setMimeType("application/x-zip-compressed");
                downloadmanager.enqueue(request);

            } else {
                Toast.makeText(context, "به ما دسترسی به کارت حافظه را ندادید تا بتوانیم فایل را دانلود کنیم", Toast.LENGTH_LONG).show();
            }
        }
    }
}
