package helpers;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Small view helpers shared by the screens.
 */
public final class ViewHelpers {
    private ViewHelpers() {
    }

    /** Lays the list out as a grid of that many columns (at least one). */
    public static void setColumns(int columns, RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new GridLayoutManager(recyclerView.getContext(), Math.max(1, columns)));
    }

    /** True when the field holds no text. */
    public static boolean isEmpty(TextInputEditText editText) {
        return editText.getText() == null || editText.getText().toString().isEmpty();
    }

    /** True when the field's text equals the given text. */
    public static boolean textEquals(TextInputEditText editText, String text) {
        return editText.getText() != null && editText.getText().toString().equals(text);
    }
}
