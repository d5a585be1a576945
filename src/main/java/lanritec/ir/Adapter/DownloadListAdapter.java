/*
 * Shows a list of download, play and title rows in a RecyclerView and turns taps into browser
 * hand-offs, DownloadManager jobs, video playback or online music playback. getItemViewType picks
 * one of three layouts from each row's url and type. onBindViewHolder copies the row's fields into
 * TextViews, and the ViewHolder's click listeners read those TextViews back instead of plist.
 * Music playback runs through static fields shared with other classes. The Play button writes
 * Splash.PlayOnlineMP3 and Splash.PlayOnlineItemID, starts MusicNotificationService and broadcasts
 * to MusicPlayerReceiver. Binding then compares MusicNotificationService.PlayPostID and PlayStatus
 * with each row to choose between the Play and Pause buttons.
 */
package lanritec.ir.Adapter;

import android.app.ActivityOptions;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.URLDecoder;
import java.util.List;

import lanritec.ir.DataModel.DownloadListData;
import lanritec.ir.Home;
import lanritec.ir.R;
import lanritec.ir.Receiver.MusicPlayerReceiver;
import lanritec.ir.Service.MusicNotificationService;
import lanritec.ir.SingleMusic;
import lanritec.ir.Splash;
import lanritec.ir.VideoPlayer;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadListAdapter.ViewHolder> {

    /**
     * Used to inflate rows and to start every activity, service and broadcast the listeners fire.
     */
    public Context context;
    /**
     * Rows in display order; the adapter reads them by position and never modifies the list.
     */
    public List<DownloadListData> plist;

    public DownloadListAdapter(Context context, List<DownloadListData> plist)
    {
        this.context = context;
        this.plist = plist;
    }

    /**
     * Maps each row to one of three layouts: 1 for a title row (url "title"), 2 for a play row
     * (type "play"), 0 otherwise. For example, url "x.mp3" with type "play" gives 2, and url
     * "title" with type "play" gives 1. getUrl() and getType() must be non-null or equals throws.
     */
    @Override
    public int getItemViewType(int position) {

        DownloadListData data = plist.get(position);
        // Later checks take precedence: a "title" url wins over a "play" type
        String T = "download";
        if(data.getUrl().equals("download")){T = "download";}
        if(data.getType().equals("play")){T = "play";}
        if(data.getUrl().equals("title")){T = "title";}

        switch(T)
        {
            case "title" :
                return 1;
            case "play" :
                return 2;
        }

        return 0;
    }

    @Override
    public int getItemCount() {
        return plist.size();
    }

    /**
     * Inflates the download row layout first, then replaces it with the subject layout for view
     * type 1 or the album-subject layout for type 2, so type 0 keeps the first one. Every layout
     * must contain each id the ViewHolder uses, because the constructor sets listeners on Play,
     * Pause and DlLy without null checks.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView;
        LayoutInflater inflater = LayoutInflater.from(this.context);
        itemView = inflater.inflate(R.layout.item_download_music, null);

        if(viewType==1)
        {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_download_music_subject, null);
        }

        if(viewType==2)
        {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_download_music_album_subject, null);
        }

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

        DownloadListData data = plist.get(position);

        // The adapter position is stored as text. The Play listener copies it into
        // Splash.PlayOnlineItemID, and binding parses that value back with Integer.parseInt to
        // find the playing row.
        holder.ItemID.setText(""+position);
        holder.Title.setText(data.getTitle());
        holder.Url.setText(data.getUrl());
        holder.Action.setText(data.getAction());
        holder.PostID.setText(data.getPostID());
        holder.FileName.setText(data.getFileName());
        holder.TypeCat.setText(data.getTypeCat());

        // Play appears for any row whose action is "play", and for a movie row whose action is
        // neither "title" nor "web". A movie row with action "download" shows it; a music row with
        // action "download" does not.
        if(data.getAction().equals("play") || (data.getTypeCat().equals("movie") && !data.getAction().equals("title") && !data.getAction().equals("web") ))
        {
            holder.Play.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.Play.setVisibility(View.GONE);
        }
        // Pause starts hidden on every bind because holders are recycled and may still show the
        // state of an earlier row.
        holder.Pause.setVisibility(View.GONE);

        // For play rows the buttons follow the player service. Only the row whose post id matches
        // PlayPostID, while PlayStatus is "play" and whose position equals
        // Splash.PlayOnlineItemID, shows Pause. A row of the same post that fails either later
        // check keeps the visibility set above, and rows of other posts show Play.
        if(data.getType().equals("play"))
        {
            if(data.getPostID().equals(MusicNotificationService.PlayPostID))
            {
                // Splash.PlayOnlineItemID must hold a decimal integer whenever PlayStatus is
                // "play", or parseInt throws NumberFormatException; because of the &&, it is not
                // parsed otherwise.
                if(MusicNotificationService.PlayStatus.equals("play") && position==Integer.parseInt(Splash.PlayOnlineItemID))
                {
                    holder.Play.setVisibility(View.GONE);
                    holder.Pause.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                holder.Play.setVisibility(View.VISIBLE);
                holder.Pause.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Inner (non-static) so its listeners can use the adapter's context. All three listeners act
     * on the text last bound into this holder, so they follow recycling without looking up plist.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView ItemID, Title, PostID, Url, Action, FileName,TypeCat;
        private RelativeLayout Play, Pause;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            // DlLy is kept only as a local; its click listener is the row's tap target for web
            // links, downloads and the play hint.
            RelativeLayout DlLy = (RelativeLayout) itemView.findViewById(R.id.DlLy);

            this.ItemID = (TextView) itemView.findViewById(R.id.ItemID);
            this.PostID = (TextView) itemView.findViewById(R.id.PostID);
            this.Title = (TextView) itemView.findViewById(R.id.Title);
            this.Action = (TextView) itemView.findViewById(R.id.Action);
            this.Url = (TextView) itemView.findViewById(R.id.Url);
            this.FileName = (TextView) itemView.findViewById(R.id.FileName);
            this.TypeCat = (TextView) itemView.findViewById(R.id.TypeCat);
            Play = (RelativeLayout) itemView.findViewById(R.id.CPlay);
            Pause = (RelativeLayout) itemView.findViewById(R.id.CPause);

            Play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Movie rows play in VideoPlayer; every other category is played as online
                    // music.
                    if(TypeCat.getText().toString().equals("movie"))
                    {
                        Intent intent = new Intent(context, VideoPlayer.class);

                        String dlUrl = URLDecoder.decode(Url.getText().toString());
                        String[] dlUrlPart = dlUrl.split("\\?");
                        dlUrl = dlUrlPart[0];

                        String[] ExtP = dlUrl.split("\\.");
                        String Ext = ExtP[ExtP.length - 1].toLowerCase();

                        if (Ext.equals("mp4") || Ext.equals("mkv") || Ext.equals("flv"))
                        {
                            // The undecoded URL is passed on; decoding was only used to read the
                            // extension.
                            intent.putExtra("video_url", Url.getText().toString());
                            ActivityOptions options = ActivityOptions.makeCustomAnimation(context, R.anim.fade_in, R.anim.fade_hold);
                            context.startActivity(intent, options.toBundle());
                        }
                        else
                        {
                            // Other formats are not opened; a long toast shows the extension in
                            // upper case.
                            Toast.makeText(context,"متاسفانه پخش آنلاین فرمت "+Ext.toUpperCase()+" را پشتیبانی نمی کند",Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // The button swaps to Pause at once, without waiting for the player; a
                        // later bind recomputes it from the service's static state.
                        Play.setVisibility(View.GONE);
                        Pause.setVisibility(View.VISIBLE);

                        // FileName must have the form "artist-track" and contain at least one '-',
                        // or ArtistTrack[1] throws. Parts after a second '-' are dropped: "a-b-c"
                        // gives artist "a" and track "b".
                        String ArtistTrack[] = FileName.getText().toString().split("-");

                        String PlayPostID =  PostID.getText().toString() ;
                        String PlayArtist =  ArtistTrack[0] ;
                        String PlayTrack =  ArtistTrack[1] ;
                        // The cover image comes from SingleMusic's static ImageUrl, not from this
                        // row.
                        String PlayImage =  SingleMusic.ImageUrl ;
                        String PlayType =  "music" ;
                        String PlayFrom =  "singlemusic" ;

                        // These statics are written before the service starts and the broadcast
                        // goes out; binding compares PlayOnlineItemID with each row's position.
                        Splash.PlayOnlineMP3= Url.getText().toString();
                        Splash.PlayOnlineItemID= ItemID.getText().toString();

                        // The service is started with its start-foreground action. The play
                        // request then goes as an explicit broadcast to MusicPlayerReceiver,
                        // carrying post id, artist, track, image, type and source as extras.
                        Intent notifyone = new Intent(context, MusicNotificationService.class);
                        notifyone.setAction("lanritec.notify.action.startforeground");
                        context.startService(notifyone);

                        //Sending Brod
                        Intent intente = new Intent(context, MusicPlayerReceiver.class);
                        intente.setAction("lanritec.app.play");
                        intente.putExtra("playPostID",PlayPostID);
                        intente.putExtra("PlayArtist",PlayArtist);
                        intente.putExtra("PlayTrack",PlayTrack);
                        intente.putExtra("PlayImage",PlayImage);
                        intente.putExtra("PlayType",PlayType);
                        intente.putExtra("PlayFrom",PlayFrom);
                        context.sendBroadcast(intente);

                    }

                }
            });

            Pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Pause sends a bare "lanritec.app.pause" broadcast with no extras and does
                    // not touch the Splash statics.
                    Play.setVisibility(View.VISIBLE);
                    Pause.setVisibility(View.GONE);

                    //Sending Brod
                    Intent intente = new Intent(context, MusicPlayerReceiver.class);
                    intente.setAction("lanritec.app.pause");
                    context.sendBroadcast(intente);

                }
            });

            DlLy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The action text selects one of three handlers; any other value does nothing.
                    String pAction = Action.getText().toString();

                    if (pAction.equals("web")) {

                        Intent getDlUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(Url.getText().toString()));
                        context.startActivity(getDlUrl);
                    }

                    if (pAction.equals("download")) {

                        String Ft = TypeCat.getText().toString();
                        String Purl = Url.getText().toString();

                        // Music rows use Home.TypeDlFileMusic and every other category uses
                        // Home.TypeDlFileMovie. A setting that is null, empty or "out" hands the
                        // URL to another app; any other value downloads in-app.
                        if (Ft.equals("music"))
                        {
                            String D = Home.TypeDlFileMusic;
                            if (D==null || D.isEmpty() || D.equals("out")) {

                                // Spaces are encoded as %20 before Uri.parse.
                                Intent getDlUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(Url.getText().toString().replace(" ", "%20")));
                                context.startActivity(getDlUrl);

                            } else {

                                String dlUrl = URLDecoder.decode(Purl);
                                String[] dlUrlPart = dlUrl.split("/");
                                String dlName = dlUrlPart[dlUrlPart.length - 1];

                                String[] ExtP = URLDecoder.decode(Purl).split("\\.");
                                String Ext = ExtP[ExtP.length - 1].toLowerCase();

                                GoToDownloadUrlWithApp(Url.getText().toString(), dlName, Ext, "music");
                            }
                        }
                        else
                        {
                            String D = Home.TypeDlFileMovie;
                            if (D==null || D.isEmpty() || D.equals("out")) {

                                Intent getDlUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(Url.getText().toString().replace(" ", "%20")));
                                context.startActivity(getDlUrl);

                            } else {

                                String dlUrl = URLDecoder.decode(Purl);
                                String[] dlUrlPart = dlUrl.split("/");
                                String dlName = dlUrlPart[dlUrlPart.length - 1];

                                String[] ExtP = URLDecoder.decode(Purl).split("\\.");
                                String Ext = ExtP[ExtP.length - 1].toLowerCase();

                                GoToDownloadUrlWithApp(Url.getText().toString(), dlName, Ext, "movie");
                            }
                        }

                    }

                    // Tapping a play row only shows a short toast; playback starts from the Play
                    // button.
                    if (pAction.equals("play")) {

                        Toast.makeText(context, "برای پخش آنلاین این تراک، آیکون پلی را لمس کنید", Toast.LENGTH_SHORT).show();

                    }

                }


            });
        }

        /**
         * Queues pURL with the system DownloadManager and saves it as dlName in a folder chosen by
         * Rext and FType. If Splash.PermWrite is false, nothing is queued and a toast is shown
         * instead.
         */
        private void GoToDownloadUrlWithApp(String pURL,String dlName,String Rext,String FType) {

            if(!Splash.PermWrite)
            {
                Toast.makeText(context, "به ما دسترسی به کارت حافظه را ندادید تا بتوانیم فایل را دانلود کنیم", Toast.LENGTH_LONG).show();
                return;
            }

            String LanriTecDir= Environment.getExternalStorageDirectory().toString();
            File MDir= new File(LanriTecDir+"/Nex1Music/");
            File MDirSingle= new File(LanriTecDir+"/Nex1Music/Music/");
            File AlbumDir= new File(LanriTecDir+"/Nex1Music/Album/");
            File VideoDirSingle= new File(LanriTecDir+"/Nex1Music/Video/");
            File MovieDirSingle= new File(LanriTecDir+"/Nex1Music/Movie/");

            // mkdir creates one level only, so the parent folder is made first; a failed mkdir is
            // ignored.
            if(!MDir.exists()){ MDir.mkdir(); }
            if(!MDirSingle.exists()){ MDirSingle.mkdir(); }
            if(!AlbumDir.exists()){ AlbumDir.mkdir(); }
            if(!VideoDirSingle.exists()){ VideoDirSingle.mkdir(); }
            if(!MovieDirSingle.exists()){ MovieDirSingle.mkdir(); }

            Toast.makeText(context, "شروع دانلود موزیک ...", Toast.LENGTH_LONG).show();

            // The URL is trimmed and its spaces encoded before parsing.
            String url = pURL.trim().replace(" ","%20");
            Uri downloadUri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(downloadUri);

            request.setDescription("Download "+dlName);
            request.setTitle(dlName);

            // Media scanning and the completion notification are requested only on API 11 and up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }

            // mp4 goes to Video for music and to Movie otherwise; mkv, avi and wmv go to Movie,
            // mp3 to Music and zip to Album. Any other extension gets no destination or MIME type
            // from this method.
            if(FType.equals("music"))
            {
                if(Rext.equals("mp4"))
                {
                    request.setDestinationInExternalPublicDir("/Nex1Music/Video/", dlName);
                    request.setMimeType("video/mp4");
                }
            }
            else
            {
                if(Rext.equals("mp4"))
                {
                    request.setDestinationInExternalPublicDir("/Nex1Music/Movie/", dlName);
                    request.setMimeType("video/mp4");
                }
            }


            if(Rext.equals("mkv")){

                request.setDestinationInExternalPublicDir("/Nex1Music/Movie/", dlName);
                request.setMimeType("video/divx");
            }

            if(Rext.equals("avi")){

                request.setDestinationInExternalPublicDir("/Nex1Music/Movie/", dlName);
                request.setMimeType("video/avi");
            }

            if(Rext.equals("wmv")){

                request.setDestinationInExternalPublicDir("/Nex1Music/Movie/", dlName);
            }

            if(Rext.equals("mp3"))
            {
                request.setDestinationInExternalPublicDir("/Nex1Music/Music/", dlName);
                request.setMimeType("audio/mp3");
            }


            // This later wmv block replaces the destination set above, so a music wmv lands in
            // Video and any other wmv in Movie; it also adds the MIME type.
            if(Rext.equals("wmv")){

                request.setDestinationInExternalPublicDir(FType.equals("music") ? "/Nex1Music/Video/" : "/Nex1Music/Movie/", dlName);
                request.setMimeType("video/wmv");
            }

            if(Rext.equals("zip"))
            {
                request.setDestinationInExternalPublicDir("/Nex1Music/Album/", dlName);
                request.setMimeType("application/zip");
            }

            // The id returned by enqueue is not kept, so the download is not tracked here
            // afterwards.
            DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            manager.enqueue(request);
        }

    }
}
