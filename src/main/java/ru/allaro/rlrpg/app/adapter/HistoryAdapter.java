package ru.allaro.rlrpg.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import ru.allaro.rlrpg.app.R;
import ru.allaro.rlrpg.app.domain.History;

/**
 * History rows: what was done, when, and the experience it gave. A row checked in
 * HistoryFragment's multi-selection is drawn activated (the row background shows it).
 */
public class HistoryAdapter extends ArrayAdapter<History> {

    private final List<History> historyList;
    private final int textViewResourceId;
    private final LayoutInflater inflater;

    public HistoryAdapter(Context context, int textViewResourceId, List<History> historyList) {
        super(context, textViewResourceId, historyList);
        this.historyList = historyList;
        this.textViewResourceId = textViewResourceId;
        this.inflater = LayoutInflater.from(context);
    }

    static class ViewHolder {
        public TextView name;
        public TextView date;
        public TextView value;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder viewHolder;

        // reuse views
        if (rowView == null) {
            rowView = inflater.inflate(textViewResourceId, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = rowView.findViewById(R.id.name);
            viewHolder.date = rowView.findViewById(R.id.date);
            viewHolder.value = rowView.findViewById(R.id.value);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        History history = historyList.get(position);
        viewHolder.name.setText(history.getTaskName());
        if (history.getDate() != null) {
            viewHolder.date.setText(new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(history.getDate()));
        } else {
            viewHolder.date.setText("");
        }
        // Rows written before values were stored have none.
        viewHolder.value.setText(history.getValue() == null ? "" : String.valueOf(history.getValue()));
        // The list view sets this too while its action mode runs; the flag keeps recycled rows
        // right.
        rowView.setActivated(history.isCheck());

        return rowView;
    }
}
