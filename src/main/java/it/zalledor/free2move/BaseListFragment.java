package it.zalledor.free2move;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.foound.widget.AmazingListView;

import it.zalledor.freetomove.tiemme.R;

import java.util.ArrayList;

/**
 * Base for paged list fragments: a sectioned list with a pinned header and a loading footer,
 * filled page by page by its adapter.
 */
public abstract class BaseListFragment extends SherlockFragment
{
    public AmazingListView listView;

    public BaseListAdapter<?> adapter = null;

    /**
     * Determine whether a list has other pages
     * @param totalCount the amount of all items
     * @param page the last loaded page
     * @return true only when other pages can be obtained
     */
    protected final boolean hasMorePages(int totalCount, int page)
    {
        return Math.ceil((double) totalCount / getActivity().getApplicationContext().getResources().getInteger(R.integer.parameters__page_size)) > page;
    }

    /**
     * Display the no network dialog offering the wireless settings
     */
    public final void showNoNetworkDialog()
    {
        ((BaseActivity) getActivity()).showNoNetworkDialog();
    }

    /**
     * The list screen offers the switch to the map.
     */
    protected final void addMenuItems(Menu menu)
    {
        BaseActivity.addMapViewItem(menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.amazing_list_view, null);
        listView = (AmazingListView) view.findViewById(R.id.amazing_list_view__list);
        listView.setLoadingView(inflater.inflate(R.layout.loading_view, null));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        return view;
    }

    /**
     * A sectioned list adapter backed by an ArrayList, loading its pages on demand.
     *
     * @param <T> the type of the objects to be placed in the list
     */
    public abstract class BaseListAdapter<T> extends com.foound.widget.AmazingAdapter
    {
        protected ArrayList<T> items;

        /**
         * Pages already loaded, as a restored list sets it before init.
         */
        public int pageCount;

        public BaseListAdapter(Pair<Integer, ArrayList<T>> results)
        {
            items = new ArrayList<T>(results.second);
        }

        protected abstract View getItemView(int position, View convertView, ViewGroup parent);

        protected abstract void loadPage(int page);

        /**
         * A list without sections shows no headers: these answer for one section.
         */
        protected void bindSectionHeader(View header, int position)
        {
        }

        protected void updateHeader(View view, int position, boolean displayHeader)
        {
        }

        @Override
        public Object[] getSections()
        {
            return null;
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
        public final View getAmazingView(int position, View convertView, ViewGroup parent)
        {
            return getItemView(position, convertView, parent);
        }

        @Override
        public final void configurePinnedHeader(View header, int position)
        {
            bindSectionHeader(header, position);
        }

        @Override
        protected final void bindSectionHeader(View view, int position, boolean displayHeader)
        {
            updateHeader(view, position, displayHeader);
        }

        @Override
        protected final void onNextPageRequested(int page)
        {
            loadPage(page);
        }

        /**
         * Resumes paging after the pages already loaded.
         */
        public final void init()
        {
            page = pageCount;
        }

        /**
         * Counts a page just appended to the items and redraws.
         */
        public final void nextPage()
        {
            page++;
            notifyDataSetChanged();
        }

        public final void showLoadingFooter()
        {
            mayHaveMorePages = true;
            listView.getLoadingView().setVisibility(View.VISIBLE);
        }

        public final void setNoMorePages()
        {
            mayHaveMorePages = false;
            listView.getLoadingView().setVisibility(View.GONE);
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public T getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
    }
}
