/*
 * Shows a full-screen list of clans and hands the tapped clan to a callback, with the header and
 * cancel button colored from a theme. The theme, clan list and callback are set by the caller
 * before the view is created. Selecting a clan does not close the dialog; only the cancel button
 * does. Each row shows the clan name from the stored list.
 */
package fi.fennovo.goteam.client.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import fi.fennovo.goteam.client.R;
import fi.fennovo.goteam.client.models.backend.Clan;
import fi.fennovo.goteam.client.protocols.CallbackBlock;
import fi.fennovo.goteam.client.themes.ITheme;

import java.util.ArrayList;
import java.util.List;

public class SelectClanDialog extends FullScreenDialog {

    /**
     * The dialog's own copy of the caller's list; the adapter and the lookup read it directly.
     */
    private List<Clan> clans = new ArrayList<>();

    private CallbackBlock<Clan> clanSelectedCallback;

    /**
     * Must be set before onCreateView, because the header and cancel button read its main color
     * there.
     */
    private ITheme theme;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.view_dialog_select_clan, container, false);

        assert (root != null);

        setupHeader(root);
        setupCancelButton(root);
        setupListView(root);

        return root;
    }

    public void setTheme(ITheme theme) {
        this.theme = theme;
    }

    private void setupHeader(View root) {
        TextView headerTextView = (TextView) root.findViewById(R.id.view_dialog_select_clan_header);
        headerTextView.setText(getString(R.string.clan_selection_title).toUpperCase());
        setBackgroundColorForView(headerTextView, theme.getMainColor());
    }

    private void setupCancelButton(View root) {
        Button button = (Button) root.findViewById(R.id.view_dialog_select_clan_cancel_button);
        button.setTextColor(parseColor(theme.getMainColor()));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    private void setupListView(View root) {
        ListView list = (ListView) root.findViewById(R.id.view_dialog_select_clan_list);
        final BaseAdapter adapter = new Adapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.notifyDataSetChanged();
                if (clanSelectedCallback != null) {
                    // Looks the clan up again by the id at the clicked position, so the callback
                    // receives null if no entry matches.
                    clanSelectedCallback.call(selectedClan(clans.get(position).getId()));
                }
            }
        });
    }

    public void setClans(List<Clan> clans) {
        // A null list leaves the current clans unchanged; otherwise a copy is kept, so later
        // changes to the caller's list do not affect the rows.
        if (clans != null) {
            this.clans = new ArrayList<>(clans);
        }
    }

    public void setClanSelectedCallback(CallbackBlock<Clan> clanSelectedCallback) {
        this.clanSelectedCallback = clanSelectedCallback;
    }

    /**
     * Linear search that returns the first clan with a matching id, or null.
     */
    public Clan selectedClan(Long id) {
        for (Clan clan : clans) {
            if (clan.getId() == id) {
                return clan;
            }
        }

        return null;
    }

    private class Adapter extends BaseAdapter {

        private final LayoutInflater inflater;

        public Adapter() {
            // Needs the dialog attached to an activity when the adapter is built in onCreateView.
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return clans.size();
        }

        @Override
        public Object getItem(int i) {
            return clans.get(i);
        }

        /**
         * The clan id doubles as the row id.
         */
        @Override
        public long getItemId(int i) {
            return clans.get(i).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when one is given and inflates a new one only when none is
            // passed.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_select_clan, viewGroup, false);
            }

            Clan clan = clans.get(i);

            TextView textView = (TextView) view.findViewById(R.id.list_item_select_clan_text);
            textView.setText(clan.getName());

            return view;
        }

    }

}
