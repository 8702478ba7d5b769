/*
 * Supplies payment types to a spinner. It passes the spinner_item layout to the base adapter and
 * creates a holder that writes each type's name, resolved against the row's resources, into the
 * row; the row's root view must be a TextView.
 */
package app.adapter;

import android.view.View;
import android.widget.TextView;

import com.mayer.esale2.R;

import data.PaymentType;

import java.util.ArrayList;

/**
 * Provides view adapter for a choice spinner.
 *
 */
public final class ItemSpinnerAdapter extends BaseHolderAdapter<PaymentType> {

    public ItemSpinnerAdapter(final ArrayList<PaymentType> paymentTypes) {
        super(R.layout.spinner_item, paymentTypes);
    }

    @Override
    protected ItemBinder<PaymentType> createViewHolder(final View itemView) {
        return new SpinnerViewHolder(itemView);
    }


    private final class SpinnerViewHolder implements ItemBinder<PaymentType> {

        private final TextView textView;

        public SpinnerViewHolder(final View itemView) {
            this.textView = (TextView) itemView;
        }

        @Override
        public void bind(final PaymentType paymentType, final boolean selected) {
            // A null entry clears the row text instead of failing.
            this.textView.setText(paymentType != null ? paymentType.getName(this.textView.getResources()) : null);
        }
    }
}
