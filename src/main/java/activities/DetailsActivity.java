package activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import app.ThemedActivity;
import app.adapter.FragmentTabAdapter;

import com.mayer.esale2.R;

import ui2.ClientDetailsFragment;
import ui2.DocumentsFragment;
import ui2.EntityDetailFragment;
import ui2.MerchandiseFragment;
import ui2.SettlementCardFragment;

/**
 * Read-only details of one record. The extra DETAILS names the kind of record (0 agenda entry,
 * 1 task, 2 document, 3 history document, 4 client, 5 warehouse, 6 merchandise, 7 receivable,
 * 8 promotion, 9 promotion threshold) and DATA holds the arguments every detail page of that kind
 * receives. Several pages of one kind are shown as tabs. Key events reach the pages through
 * ThemedActivity.
 */
public final class DetailsActivity extends ThemedActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);

        final Intent intent = getIntent();
        final int kind = intent.getIntExtra("com.mayer.esale2.extra.DETAILS", -1);
        final Bundle data = intent.getBundleExtra("com.mayer.esale2.extra.DATA");

        final FragmentTabAdapter adapter = new FragmentTabAdapter(this, getSupportFragmentManager());
        switch (kind) {
            case 4: // client: its card
                setTitle(R.string.modules_clients);
                adapter.addTab(ClientDetailsFragment.class, 0, R.string.tab_details, 0, data);
                break;
            case 5: // warehouse: its card
                setTitle(R.string.modules_warehouses);
                adapter.addTab(EntityDetailFragment.class, 0, R.string.tab_details, 0, data);
                break;
            case 6: // merchandise: its card and its price levels
                setTitle(R.string.tab_merchandise);
                adapter.addTab(MerchandiseFragment.class, 0, R.string.tab_details, 0, data);
                adapter.addTab(DocumentsFragment.class, 0, R.string.tab_prices, 0, data);
                break;
            case 7: // receivable: its card
                setTitle(R.string.modules_accounts);
                adapter.addTab(SettlementCardFragment.class, 0, R.string.tab_details, 0, data);
                break;
            default:
                // A kind without detail pages has nothing to show.
                finish();
                return;
        }

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setOffscreenPageLimit(adapter.getCount());
        pager.setAdapter(adapter);
        final TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
        if (adapter.getCount() < 2)
            tabs.setVisibility(View.GONE);
    }
}
