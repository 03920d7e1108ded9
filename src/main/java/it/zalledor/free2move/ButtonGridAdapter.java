/*
 * Feeds a grid of buttons from a list of MenuEntry objects. Each position's entry supplies its
 * button's click listener, icon, label, tag and enabled state, and a string resource decides
 * whether the icon sits left of the label or above it.
 */
package it.zalledor.free2move;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import it.zalledor.freetomove.tiemme.R;

import it.zalledor.free2move.business.MenuEntry;

import java.util.ArrayList;

public abstract class ButtonGridAdapter extends BaseAdapter
{
    /**
     * getCount and getView read this list directly and the constructor leaves it null, so it must
     * be filled before the grid queries the adapter.
     */
    protected ArrayList<MenuEntry> items = null;

    protected Context context;

    public ButtonGridAdapter(Context context)
    {
        this.context = context;
    }
    
    protected abstract ArrayList<MenuEntry> getItems();
    
    @Override
    public int getCount()
    {
        return items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.grid_view_button, parent, false);
        }
        
        Button button = (Button) convertView.findViewById(R.id.grid_view_button__button);
        
        MenuEntry entry = items.get(position);
        button.setOnClickListener(entry.clickListener);
        
        // Only the value "left", with case ignored, puts the icon beside the text. Any other
        // value, or a missing one, puts it above.
        String imagePosition = context.getResources().getString(R.string.home__button_image_position);
        if (imagePosition != null && imagePosition.equalsIgnoreCase("left"))
        {
            button.setCompoundDrawablesWithIntrinsicBounds(entry.code, 0, 0, 0);
        }
        else
        {
            button.setCompoundDrawablesWithIntrinsicBounds(0, entry.code, 0, 0);
        }
        
        button.setText(entry.title);
        // The subtitle travels as the button's tag, not as visible text.
        button.setTag(entry.subtitle);
        button.setEnabled(entry.enabled);
        
        return convertView;
    }
}
