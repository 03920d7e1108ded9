package it.zalledor.free2move;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

import it.zalledor.android.widget.AmazingExpandableListView;
import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

/**
 * Base for paged list fragments: builds the expandable list, shows its loading view and holds the
 * adapter that subclasses fill page by page.
 */
public abstract class BaseListFragment2 extends SherlockFragment
{
    /**
     * The underlying list view
     */
    public AmazingExpandableListView listView;

    /**
     * The adapter backing the list
     */
    public ListBackedExpandableAdapter<?> adapter = null;

    /**
     * Determine whether a list has other pages
     * @param totalCount the amount of all items
     * @param page the last loaded page
     * @return true only when other pages can be obtained
     */
    protected final boolean hasMorePages(int totalCount, int page)
    {
        // Rounds the page count up, so 25 items with a page size of 10 gives 3 pages; with page 2
        // loaded that reports true, with page 3 false. A zero total always gives false.
        return Math.ceil((double) totalCount / getActivity().getApplicationContext().getResources().getInteger(R.integer.parameters__page_size)) > page;
    }

    /**
     * Display the no network dialog offering the wireless settings
     */
    protected final void showNoNetworkDialog()
    {
        // Any failure while building or showing the dialog is only logged, so a detached fragment
        // does not crash the caller.
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.global__no_network_connection))
                   .setPositiveButton(R.string.global__wireless_settings, new DialogInterface.OnClickListener()
                   {
                       public final void onClick(DialogInterface dialog, int id)
                       {
                           startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                       }
                   }).setNegativeButton(R.string.global__close, new DialogInterface.OnClickListener()
                   {
                       public final void onClick(DialogInterface dialog, int id)
                       {
                           dialog.cancel();
                       }
                   });
            builder.create().show();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Relies on onCreateView having already assigned listView; the loading view stays visible
        // until a subclass hides it once data arrives.
        listView.getLoadingView().setVisibility(View.VISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the layout parameters of the root element are not
        // applied against the container.
        View view = inflater.inflate(R.layout.amazing_expandable_list_view, null);
        listView = (AmazingExpandableListView) view.findViewById(R.id.amazing_expandable_list_view__list);
        listView.setLoadingView(inflater.inflate(R.layout.loading_view, null));
        // Single choice mode keeps at most one row checked at a time.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return view;
    }

    /**
     * Receives a loaded page of data
     */
    public interface OnPageLoadedListener<T>
    {
        /**
         * Receives the number of the page just loaded together with its data, so the caller can
         * pass it on to hasMorePages.
         */
        void onPageLoaded(int currentPage, T data);
    }

    /**
     * A list adapter backed by an ArrayList
     *
     * @param <T> the type of the objects to be placed in the list
     */
    public abstract class ListBackedExpandableAdapter<T> extends it.zalledor.android.widget.SectionExpandableAdapter
    {
        /**
         * The backing collection
         */
        protected ArrayList<T> items = null;

        /**
         * Total amount of items
         */
        private int totalCount;

        /**
         * Create a new instance 
         * @param results a Pair<Integer, ArrayList<T>> whose first member is totalCount, the second the initial values
         */
        public ListBackedExpandableAdapter(Pair<Integer, ArrayList<T>> results)
        {
            // Copies the initial values into a new list, so later additions here leave the list
            // passed in untouched. A null second member throws here.
            items = new ArrayList<T>(results.second);
            // Unboxing the first member throws if it is null.
            totalCount = results.first;
        }

        /**
         * Get the item in the list at position i
         * @param i the position
         * @return the object in the backing collection at position i
         */
        public final T getItemAt(int i)
        {
            return items.get(i);
        }

        public final void onReset()
        {
        }

        /**
         * These lists have no pinned header to update and, unless a subclass pages, no page to load.
         */
        @Override
        public void updateHeader()
        {
        }

        @Override
        protected void loadPage(int page)
        {
        }

        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            // Every child and group reports id 0, so ids cannot tell rows apart and hasStableIds
            // returns false.
            return 0;
        }

        @Override
        public Object getGroup(int groupPosition)
        {
            return getItemAt(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return items.size();
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return 0;
        }

        @Override
        public int getPositionForSection(int section)
        {
            return 0;
        }

        @Override
        public int getSectionForPosition(int position)
        {
            return 0;
        }

        @Override
        public Object[] getSections()
        {
            // No section index is offered; the section lookups below all answer 0.
            return null;
        }

        @Override
        public boolean hasStableIds()
        {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }
}
