package com.dalvevio.PicMessages.PagerAdapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvevio.PicMessages.R;

import java.util.ArrayList;

/**
 * The categories of one group, each row with the "new" label while IS_NEW is set.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private final ArrayList<CategoryItem> items;
    private CategoryClickListener clickListener;

    public CategoryAdapter(ArrayList<CategoryItem> items) {
        this.items = items;
    }

    public interface CategoryClickListener {
        void onItemClick(View view, int position);
    }

    public void SetOnItemClickListener(CategoryClickListener listener) {
        this.clickListener = listener;
    }

    public String getItemObjId(int position) {
        return items.get(position).parseId;
    }

    public void allIsReaded() {
        for (CategoryItem item : items) {
            item.isNew = 0;
        }
        notifyDataSetChanged();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CategoryViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.category_item, parent, false));
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        CategoryItem item = items.get(position);
        holder.name.setText(item.name);
        holder.name.setCompoundDrawablesWithIntrinsicBounds(0, 0, item.isNew == 1 ? R.drawable.label_new_yellow : 0, 0);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView name;

        CategoryViewHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.text1);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
