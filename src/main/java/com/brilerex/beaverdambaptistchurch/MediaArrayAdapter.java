/*
 * Binds an array of MediaDetails to list rows, reusing recycled rows through a view holder and
 * tinting the selected row. getView fills each row from data at its position. setSelectedPosition
 * changes which row is highlighted and asks the list to redraw.
 */
package com.brilerex.beaverdambaptistchurch;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class MediaArrayAdapter extends ArrayAdapter<MediaDetails> {
    Context context;
    int layoutResourceId;
    MediaDetails[] data = null;
    /**
     * Starts at 0, so the first row is highlighted until another one is chosen.
     */
    private int selectedPos = 0;

    public MediaArrayAdapter(Context context, int layoutResourceId,
                             MediaDetails[] data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        MediaHolder holder;

        if (row == null) {
            // The context is cast to Activity, so the adapter must be built with an activity and
            // not an application context.
            LayoutInflater inflater = ((Activity) context)
                    .getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new MediaHolder();
            holder.imgIcon = (ImageView) row.findViewById(R.id.symbol);
            holder.title = (TextView) row.findViewById(R.id.title);
            holder.message = (TextView) row.findViewById(R.id.message);
            holder.date = (TextView) row.findViewById(R.id.date);

            // Storing the holder as the row's tag avoids repeating the findViewById calls when the
            // row is recycled.
            row.setTag(holder);
        } else {
            holder = (MediaHolder) row.getTag();
        }

        MediaDetails media = data[position];
        holder.imgIcon.setImageResource(media.icon);
        holder.title.setText(media.title);
        // The background is set on both branches because a recycled row may still carry the
        // highlight from an earlier position. argb(20,255,255,255) is white at alpha 20 out of
        // 255, a faint tint.
        if(selectedPos == position){
            row.setBackgroundColor(Color.argb(20,255,255,255));
        }else{
            row.setBackgroundColor(Color.TRANSPARENT);
        }
        holder.message.setText(media.message);
        holder.date.setText(media.date);

        return row;
    }

    static class MediaHolder {
        ImageView imgIcon;
        TextView title;
        TextView message;
        TextView date;
    }

    public void setSelectedPosition(int position){
        selectedPos = position;

        // inform the view of this change
        notifyDataSetChanged();
    }

    public int getSelectedPosition(){
        return selectedPos;
    }
}
