/*
 * Supplies rows for a contact list, each showing a section letter, the contact's name and a round
 * 80-pixel avatar. getView reuses recycled row views through a holder that caches their child
 * views, then refills them from the entry at that position. createAvatar paints onto a filled
 * square: the contact's photo, or a fixed marker image for selected entries. It then crops the
 * square to a circle with a thin white rim.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Rect;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class VipContactsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;

    public VipContactsAdapter(AddVipContactsActivity addVipContactsActivity, ArrayList<AddVipContactsActivity.ContactEntry> items) {
        this.inflater = LayoutInflater.from(addVipContactsActivity);
        this.items = items;
    }

    /**
     * Holds the caller's list itself, not a copy, so row count and content reflect whatever the
     * list holds when the list view asks.
     */
    public final ArrayList< AddVipContactsActivity.ContactEntry> items;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        VipContactViewHolder holder;
        // A fresh row is inflated and its three child views are looked up once; a recycled row
        // carries its holder in the tag, which skips those lookups.
        if(convertView == null) {
            holder = new VipContactViewHolder();
            convertView = inflater.inflate(R.layout.vip_contact_list, null);
            holder.indexView = (TextView) convertView.findViewById(R.id.vip_contact_list_index);
            holder.imageView = (ImageView) convertView.findViewById(R.id.vip_contact_list_img);
            holder.titleView = (TextView) convertView.findViewById(R.id.vip_contact_list_title);
            convertView.setTag(holder);
        } else {
            holder = (VipContactViewHolder) convertView.getTag();
        }

        AddVipContactsActivity.ContactEntry contactEntry = items.get(position);
        // Names must be non-empty, since substring(0, 1) throws on an empty string.
        holder.imageView.setImageBitmap(createAvatar(holder.imageView, contactEntry.photoUri, contactEntry.name.substring(0, 1).toUpperCase(), contactEntry.selected,position));
        holder.titleView.setText(contactEntry.name);
        holder.indexView.setText(contactEntry.sectionLetter);

        return convertView;
    }

    public Bitmap createAvatar(View view, String photoUri, String title, boolean selected, int position) {
        // Fixed 80x80 canvas; the circle later drawn at centre (40, 40) with radius 40 fills it
        // exactly.
        Bitmap avatarBitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(view.getResources().getColor(R.color.menu_item_selected_text));
        Canvas canvas = new Canvas(avatarBitmap);
        // Sets flags 3, which are Paint's anti-alias (1) and bitmap filtering (2), on every draw
        // so scaled images are smoothed.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, 3));
        canvas.drawRect(0.0F, 0.0F, 80.0F, 80.0F, paint);
        Bitmap head ;
        if(!selected) {
            InputStream photoStream = null;
            try{
                photoStream = view.getContext().getContentResolver().openInputStream(Uri.parse(photoUri));
                head = BitmapFactory.decodeStream(photoStream);
                // The photo is stretched over the whole square without keeping its aspect ratio;
                // for example, 160x120 becomes 80x80 by halving the width and cutting the height
                // by a third.
                canvas.drawBitmap(head, new Rect(0, 0, head.getWidth(), head.getHeight()), new Rect(0, 0, avatarBitmap.getWidth(), avatarBitmap.getHeight()), null);
            }catch (Exception nfException){
                head = BitmapFactory.decodeResource(view.getResources(), R.drawable.head);
                canvas.drawBitmap(head, new Rect(0, 0, head.getWidth(), head.getHeight()), new Rect(0, 0, avatarBitmap.getWidth(), avatarBitmap.getHeight()), null);
            }finally {
                if (photoStream != null) {
                    try {
                        photoStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }else{
            head = BitmapFactory.decodeResource(view.getResources(), R.drawable.pitch_on_head);
            canvas.drawBitmap(head, new Rect(0, 0, head.getWidth(), head.getHeight()), new Rect(0, 0, avatarBitmap.getWidth(), avatarBitmap.getHeight()), null);
        }
        Bitmap circleBitmap = Bitmap.createBitmap(avatarBitmap.getWidth(), avatarBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas circleCanvas = new Canvas(circleBitmap);
        Path pathCircle = new Path();
        pathCircle.addCircle(40.0F, 40.0F, 40.0F, Path.Direction.CW);
        // The clip stays in force for the rim drawn below, so only the inner half (about 1px) of
        // its 2px stroke lands on the bitmap.
        circleCanvas.clipPath(pathCircle);
        circleCanvas.drawBitmap(avatarBitmap, 0, 0, paint);
        // The shared paint switches from fill to a white stroke only after the avatar has been
        // copied onto the circle canvas.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.WHITE);
        circleCanvas.drawCircle(40.0F, 40.0F, 40.0F, paint);

        return circleBitmap;
    }

    public final class VipContactViewHolder {
        public TextView  indexView;
        public ImageView imageView;
        public TextView  titleView;
    }
}
