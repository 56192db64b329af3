/*
 * Shows VOD categories as focusable TV list rows, keeps one row marked as selected, and reports
 * clicks to the supplied CategoryListener. Each click first checks, off the main thread, whether
 * the category id is in the parental table. Parental categories go through
 * Utils.authenticateCategoryParental with a wrapper listener, which selects the row and forwards
 * the click when it is invoked. Other categories are selected and forwarded at once. Selection is
 * repainted by rebinding every row, while focus changes only recolor the focused row's own views.
 */
package com.torvotra.netplay.adapter.tv;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.torvotra.netplay.R;
import com.torvotra.netplay.database.AppDatabase;
import com.torvotra.netplay.interfaces.CategoryListener;
import com.torvotra.netplay.models.VodCategory;
import com.torvotra.netplay.utils.Utils;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VodCategoriesAdapterTV extends RecyclerView.Adapter<VodCategoriesAdapterTV.ViewHolder> {

    /**
     * The caller's list is kept by reference, so later changes to it need a notify call before
     * rows match.
     */
    private List<VodCategory> categories ;
    private Context context ;
    private CategoryListener listener ;
    /**
     * Starts at 0, so the first row is painted as selected before any click.
     */
    private int selectedPosition = 0;
    private AppDatabase db;

    public VodCategoriesAdapterTV(Context context, List<VodCategory> categories, CategoryListener categoryListener){
        this.context = context ;
        this.categories = categories ;
        this.listener = categoryListener;
        this.db = AppDatabase.getInstance(context);
    }

    /**
     * Receives, on the main thread, whether the category id was found by the parental DAO query.
     */
    public interface OnCheckCompleteListener {
        void onComplete(boolean isParental);
    }

    /**
     * The DAO query runs off the main thread, and the result is posted to the main looper so the
     * callback can touch views. Each call creates its own single-thread executor and shuts it
     * down once the query is queued.
     */
    public void checkIsParental(String categoryId, OnCheckCompleteListener callback) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());

        executor.execute(() -> queryCategoryExists(categoryId, handler, callback));
        executor.shutdown();
    }

    /**
     * Runs on the executor thread, where the blocking DAO call is allowed.
     */
    private void queryCategoryExists(String categoryId, Handler handler, OnCheckCompleteListener callback) {
        boolean exists = db.parentalMoviesDao().categoryExists(categoryId);

        handler.post(() -> deliverResult(callback, exists));
    }

    private static void deliverResult(OnCheckCompleteListener callback, boolean isParental) {
        callback.onComplete(isParental);
    }


    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_categories_tv , parent , false) ;
        return new ViewHolder(view);
    }
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Only one leading space is cut, so "  News" is shown as " News".
        if (categories.get(position).getCategory_name().startsWith(" ")) {
            holder.name.setText(removeEmojis(categories.get(position).getCategory_name().substring(1)));
        } else {
            holder.name.setText(removeEmojis(categories.get(position).getCategory_name()));
        }

        // The selected row is red with bold text and other rows are gray_darkest. Rebinding
        // restores this and the white text after any focus highlight.
        holder.name.setTextColor(Color.WHITE);
        if (position == selectedPosition) {
            holder.item_view.setBackgroundColor(0xFFE20000); // cor de seleção
        } else {
            holder.item_view.setBackgroundColor(context.getResources().getColor(R.color.gray_darkest));
        }

        // Holders are recycled, so the style is set both ways; otherwise a bold row reused for an
        // unselected position would stay bold.
        holder.name.setTypeface(Typeface.create(holder.name.getTypeface(), position == selectedPosition ? Typeface.BOLD : Typeface.NORMAL));
    }

    /**
     * Every run of characters in the class is deleted anywhere in the text, and nothing is
     * trimmed, so "Kids ★" becomes "Kids " with its space kept.
     */
    public static String removeEmojis(String text) {
        String emojiRegex = "[\\p{InEmoticons}" +           // emoticons
                "\\p{So}" +                 // outros símbolos
                "\\p{Cn}" +                 // caracteres não atribuídos
                "\\x{1F600}-\\x{1F64F}" +   // emoticons (todos com prefixo \\x{...})
                "\\x{1F300}-\\x{1F5FF}" +   // pictogramas
                "\\x{1F680}-\\x{1F6FF}" +   // transporte
                "\\x{2600}-\\x{26FF}" +     // misc symbols
                "\\x{2700}-\\x{27BF}" +     // dingbats
                "\\x{1F1E6}-\\x{1F1FF}" +   // bandeiras
                "\\x{1F900}-\\x{1F9FF}" +   // suplementos
                "\\x{1FA70}-\\x{1FAFF}" +   // extensão
                "\\x{1F018}-\\x{1F270}" +
                "\\x{238C}-\\x{2454}" +     // símbolos técnicos
                "]+";

        return text.replaceAll(emojiRegex, "");
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public int getSelectedPosition() { return selectedPosition; }
    /**
     * notifyDataSetChanged rebinds every row, which is what takes the red background off the
     * previously selected row.
     */
    public void setSelectedPosition(int selectedPosition) { 
        this.selectedPosition = selectedPosition; 
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private TextView name ;
        private ImageView logo ;
        private ConstraintLayout item_view ;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            name = itemView.findViewById(R.id.name) ;
            logo = itemView.findViewById(R.id.logo);
            item_view = itemView.findViewById(R.id.constraint) ;

            // One click listener is set per holder, and it reads the position at click time rather
            // than at bind time.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = getBindingAdapterPosition();
                    // NO_POSITION means the holder no longer maps to an item, so the click is
                    // ignored.
                    if (position != RecyclerView.NO_POSITION) {

                        // When this wrapper is called, it ignores the category and position it
                        // receives. It uses the clicked position instead and forwards only
                        // isFromGroup from its caller.
                        CategoryListener categoryListener = new CategoryListener() {
                            @Override
                            public void CategoryClickListener(VodCategory category, int categoryPosition,
                                                              boolean isFromGroup) {
                                selectedPosition = position;
                                notifyDataSetChanged();
                                if (listener != null) {
                                    listener.CategoryClickListener(categories.get(position), position, isFromGroup);
                                }
                            }
                        };

                        // The callback runs later on the main thread and uses the position
                        // captured at click time.
                        checkIsParental(categories.get(position).getCategory_id(), isParental -> {
                            if (isParental) {
                                Utils.authenticateCategoryParental(
                                        context, position, null,
                                        categories.get(position),
                                        null,
                                        categoryListener
                                );
                            } else {
                                // The non-parental path always reports isFromGroup as false.
                                selectedPosition = position;
                                notifyDataSetChanged();
                                if (listener != null) {
                                    listener.CategoryClickListener(categories.get(position), position, false);
                                }
                            }
                        });
                    }
                }
            });

            // Rows must be focusable for D-pad focus to land on them and trigger the listener
            // below.
            itemView.setFocusableInTouchMode(true);
            itemView.setFocusable(true);

            // The selected row stays red whether focused or not. An unselected row turns white
            // with black text on focus and goes back to gray_darkest with white text on losing
            // focus.
            itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        if (selectedPosition != getBindingAdapterPosition()) {
                            item_view.setBackgroundColor(Color.WHITE);
                            name.setTextColor(Color.BLACK);
                        }else {
                            item_view.setBackgroundColor(Color.parseColor("#FFE20000"));
                        }
                    } else {
                        if (selectedPosition != getBindingAdapterPosition()) {
                            item_view.setBackgroundColor(context.getResources().getColor(R.color.gray_darkest));
                            name.setTextColor(Color.WHITE);
                        }else {
                            item_view.setBackgroundColor(0xFFE20000); // cor de seleção
                        }
                    }
                }
            });
        }
    }

}
