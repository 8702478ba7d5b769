/*
 * Shows the rows of a Payment report in a RecyclerView: each row's title, an optional count, and
 * up to three money cells (net, gross, amount), each left blank when the row lacks that value.
 * setReport swaps in another report and notifies observers of a full data change. The number
 * formatter and inflater are created on the first onCreateViewHolder, using the settings locale.
 * Only single taps go to the click handler.
 */
package app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.NumberFormatter;

import com.mayer.esale2.R;

import content.SettingsStore;

import data.Payment;
import data.ReportRow;

import widget.MultiTextView;

/**
 * Provides view for each row in the report.
 *
 */
public final class ReportAdapter extends ObservableListAdapter<ReportAdapter.ReportViewHolder> {

    private LayoutInflater inflater;
    private NumberFormatter numberFormat;
    private Payment report;

    public ReportAdapter(final Payment report) {
        this.report = report;
        setHasStableIds(true);
    }

    @Override
    public void onBindViewHolder(final ReportViewHolder holder, final int position) {
        final ReportRow factRow = getItem(position);

        // A null row leaves the holder's earlier texts in place.
        if (factRow == null) return;

        holder.name.setText(factRow.getItemTitle(holder.name.getResources()));
        holder.count.setText(factRow.hasCount() ? this.numberFormat.format("%d", factRow.count) : null);

        holder.values.setSuspendChanges(true);
        holder.values.setText(factRow.hasNet() ? this.numberFormat.format("%.2f", factRow.net) : null, 0);
        holder.values.setText(factRow.hasGross() ? this.numberFormat.format("%.2f", factRow.gross) : null, 1);
        holder.values.setText(factRow.hasAmount() ? this.numberFormat.format("%.2f", factRow.amount) : null, 2);
        holder.values.setSuspendChanges(false);
    }

    @Override
    public long getItemId(final int position) {
        final ReportRow factRow = getItem(position);

        // The row type serves as the stable id, so positionForId finds the first row of that type.
        // A missing row gets -1, which positionForId never matches.
        return factRow != null ? factRow.type : -1;
    }

    @Override
    public ReportViewHolder onCreateViewHolder(final ViewGroup parent, final int type) {
        if (this.inflater == null) {
            final Context context = parent.getContext();

            this.inflater = LayoutInflater.from(context);
            this.numberFormat = new NumberFormatter(new SettingsStore(context).getLocale());
        }

        final View itemView = this.inflater.inflate(R.layout.listitem_report, parent, false);

        // No long-click listener is set here, unlike the other list adapters.
        itemView.setOnClickListener(this.clickHandler);

        return new ReportViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return this.report != null ? this.report.getRows().size() : 0;
    }

    @Override
    public ReportRow getItem(final int position) {
        return this.report == null ? null : this.report.getRows().get(position);
    }

    public void setReport(final Payment report) {
        // Setting the same Payment object again does nothing, so this call does not pick up
        // changes made to rows inside the current report.
        if (this.report == report) return;

        this.report = report;
        notifyDataSetChanged();
    }

    public static final class ReportViewHolder extends RecyclerView.ViewHolder {
        public final TextView name;
        public final TextView count;
        public final MultiTextView values;

        ReportViewHolder(final View itemView) {
            super(itemView);

            this.name = (TextView) itemView.findViewById(R.id.text1);
            this.count = (TextView) itemView.findViewById(R.id.text2);
            this.values = (MultiTextView) itemView.findViewById(R.id.text3);
        }
    }
}
