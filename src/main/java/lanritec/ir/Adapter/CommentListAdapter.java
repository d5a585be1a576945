/*
 * Shows a list of comments in a RecyclerView. Rows whose type is "reply" use the reply layout and
 * all other rows use the plain comment layout. onBindViewHolder copies each CommentListData into
 * the row's text views. A tap on a row's Reply view broadcasts that comment's name and ID so
 * another component can start a reply.
 */
package lanritec.ir.Adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lanritec.ir.DataModel.CommentListData;
import lanritec.ir.R;

public class CommentListAdapter extends RecyclerView.Adapter<CommentListAdapter.ViewHolders> {

    public List<CommentListData> plist;
    public Context context;
    /**
     * Holds only the most recently inflated row; each holder keeps its own reference to its view.
     */
    private View view;

    public CommentListAdapter(Context context, List<CommentListData> list) {
        this.context = context;
        this.plist = list;
    }

    @Override
    public CommentListAdapter.ViewHolders onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns 1 for reply rows; any other value gets the plain comment layout.
        if (viewType == 1) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.item_comment_list_reply, null);
        } else {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.item_comment_list, null);
        }
        ViewHolders holder = new ViewHolders(view);
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        CommentListData SingleRow = plist.get(position);
        // getType must not be null. The comparison is case-sensitive, so a type of "Reply" gets
        // view type 0.
        if (SingleRow.getType().equals("reply")) {
            return 1;
        }
        return 0;
    }

    @Override
    public void onBindViewHolder(ViewHolders view, int position) {
        final CommentListData pl = plist.get(position);
        view.ID.setText(pl.getId());
        view.ic_Name.setText(pl.getIc_name());
        view.Name.setText(pl.getName());
        view.cm.setText(pl.getComment());
        view.Date.setText(pl.getTime());
    }

    @Override
    public int getItemCount() {
        return plist.size();
    }

    public class ViewHolders extends RecyclerView.ViewHolder {
        public TextView ic_Name;
        public TextView Name;
        public TextView cm;
        public TextView Date;
        public TextView ID;
        public TextView Reply;

        /**
         * Both layouts must define every id looked up here, Reply included, or setOnClickListener
         * fails on a null view.
         */
        public ViewHolders(View v) {
            super(v);
            ID = v.findViewById(R.id.CmID);
            ic_Name = v.findViewById(R.id.ic_Name);
            Name = v.findViewById(R.id.Name);
            cm = v.findViewById(R.id.Comment);
            Date = v.findViewById(R.id.Date);
            Reply = v.findViewById(R.id.Reply);
            Reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Name and ID are read from the bound TextViews at tap time; any receiver
                    // registered for this action string gets them as CM_NAME and CM_ID.
                    Intent cm_reply = new Intent("lanritec.appment.reply");
                    cm_reply.putExtra("CM_NAME", Name.getText().toString());
                    cm_reply.putExtra("CM_ID", ID.getText().toString());
                    context.sendBroadcast(cm_reply);
                }
            });

        }

    }

}
