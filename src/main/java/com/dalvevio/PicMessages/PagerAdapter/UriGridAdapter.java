/*
 * Shows a grid of images given as Uris. Each cell has a 150 by 150 thumbnail and a delete icon
 * whose view id is set to the cell's position. Tapping the icon removes that Uri from the backing
 * list, which getList also hands to callers, and redraws the grid. addListe appends more Uris to
 * the same list.
 */
package com.dalvevio.PicMessages.PagerAdapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalvevio.PicMessages.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;

import java.util.ArrayList;

public class UriGridAdapter extends BaseAdapter implements View.OnClickListener {

    private final ArrayList<Uri> uris;
    private final LayoutInflater inflater;
    private final DisplayImageOptions displayOptions;

    public UriGridAdapter(ArrayList<Uri> uris, Context context){
        this.uris=uris;
        BitmapFactory.Options options=new BitmapFactory.Options();
        // Images are decoded subsampled with a factor of 6, then scaled to 150 by 150 by the
        // post-processor.
        options.inSampleSize=6;
        options.inScaled=true;
        displayOptions=new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.ic_launcher)
                .showImageForEmptyUri(R.drawable.transbarent_drwable)
                .showImageOnFail(R.drawable.transbarent_drwable)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .decodingOptions(options)
                .postProcessor(new BitmapProcessor() {
                    @Override
                    public Bitmap process(Bitmap bitmap) {
                        return Bitmap.createScaledBitmap(bitmap,150,150,true);
                    }
                })
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .build();
        inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return uris.size();
    }

    @Override
    public Object getItem(int position) {
        // The position itself is returned, not the Uri.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UriViewHolder viewHolder;
        // Views are inflated only when none is recycled. The holder saves the lookups, and the
        // delete icon is set once per inflated view.
        if (convertView==null){
            viewHolder=new UriViewHolder();
            convertView=inflater.inflate(R.layout.simple_list_item_2,parent,false);
            viewHolder.loveImage=(ImageView)convertView.findViewById(R.id.LovePic);
            viewHolder.newImage=(ImageView)convertView.findViewById(R.id.imageNew);
            viewHolder.newImage.setImageResource(android.R.drawable.ic_delete);
            convertView.setTag(viewHolder);
        }else {
            viewHolder=(UriViewHolder) convertView.getTag();
        }
        String url=uris.get(position).toString();
        ImageLoader.getInstance().displayImage(url.startsWith("file:/")?Uri.decode(uris.get(position).toString()):url, viewHolder.loveImage, displayOptions);
        // the delete button's id carries the position of the item it removes
        viewHolder.newImage.setId(position);
        // The holder keeps a direct reference to the icon, so replacing its layout id with the
        // position does not affect later binds.
        viewHolder.newImage.setOnClickListener(this);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        // The id is read back as a list index. Tapping the third cell's icon removes index 2,
        // later cells shift down one, and the redraw assigns their new ids.
        int position=v.getId();
        uris.remove(position);
        notifyDataSetChanged();

    }

    public void addListe(ArrayList<Uri> uries){
        // The Uris are appended to the same list object, so lists already taken from getList see
        // them too.
        uris.addAll(uries);
        notifyDataSetChanged();
    }

    public ArrayList<Uri> getList() {
        return uris;
    }

    public static class UriViewHolder{
        private ImageView newImage;
        private ImageView loveImage;
    }
}
