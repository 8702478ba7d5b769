package activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import app.ThemedActivity;
import app.adapter.FragmentTabAdapter;

import com.mayer.esale2.R;

import data.DocumentType;

import ui2.ClientAccountsFragment;
import ui2.ClientDetailsFragment;
import ui2.DepositsFragment;
import ui2.DocumentPickerFragment;
import ui2.DocumentDetailsFragment;
import ui2.DocumentsFragment;
import ui2.DocumentsFragment2;
import ui2.EntityDetailFragment;
import ui2.FreebiesFragment;
import ui2.HistoryItemsFragment;
import ui2.ItemsFragment;
import ui2.ItemsFragment2;
import ui2.MerchandiseFragment;
import ui2.PromotionConditionsFragment;
import ui2.PromotionDetailsFragment;
import ui2.PromotionDetailsFragment2;
import ui2.PromotionEffectsFragment;
import ui2.SettlementCardFragment;
import ui2.ThresholdsFragment;
import ui2.TurnoverFragment;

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
            case 0: // agenda entry: its card
                setTitle(R.string.modules_agenda);
                adapter.addTab(ui2.TaskDetailFragment.class, 0, R.string.tab_details, 0, data);
                break;
            case 1: // task: its card
                setTitle(R.string.modules_tasks);
                adapter.addTab(ui2.TaskDetailsFragment.class, 0, R.string.tab_details, 0, data);
                break;
            case 2: { // document: its card, its items or settlement rows and its linked documents
                setTitle(R.string.modules_documents);
                final DocumentType type = (DocumentType) data.getSerializable("esale:OBJECT");
                adapter.addTab(DocumentDetailsFragment.class, 0, R.string.tab_details, 0, data);
                if (type.isValueType())
                    adapter.addTab(ItemsFragment.class, 0, R.string.tab_items, 0, data);
                if (type.isCashType())
                    adapter.addTab(ItemsFragment2.class, 0, R.string.tab_settlements, 0, data);
                if (type.hasLinkedDocuments())
                    adapter.addTab(DocumentsFragment2.class, 0, R.string.modules_documents, 0, data);
                break;
            }
            case 3: // history document: its items
                setTitle(R.string.modules_history);
                adapter.addTab(HistoryItemsFragment.class, 0, R.string.tab_items, 0, data);
                break;
            case 4: // client: its card, receivables, history, turnover and deposits
                setTitle(R.string.modules_clients);
                adapter.addTab(ClientDetailsFragment.class, 0, R.string.tab_details, 0, data);
                adapter.addTab(ClientAccountsFragment.class, 0, R.string.modules_accounts, 0, data);
                adapter.addTab(DocumentPickerFragment.class, 0, R.string.modules_history, 0, data);
                adapter.addTab(TurnoverFragment.class, 0, R.string.tab_turnover, 0, data);
                adapter.addTab(DepositsFragment.class, 0, R.string.tab_deposits, 0, data);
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
            case 8: // promotion: its card, thresholds, conditions, effects and gifts
                setTitle(R.string.tab_promotions);
                adapter.addTab(PromotionDetailsFragment.class, 0, R.string.tab_details, 0, data);
                adapter.addTab(ThresholdsFragment.class, 0, R.string.tab_thresholds, 0, data);
                adapter.addTab(PromotionConditionsFragment.class, 0, R.string.tab_conditions, 0, data);
                adapter.addTab(PromotionEffectsFragment.class, 0, R.string.tab_effects, 0, data);
                adapter.addTab(FreebiesFragment.class, 0, R.string.tab_freebies, 0, data);
                break;
            case 9: // promotion threshold: its card, conditions, effects and gifts
                setTitle(R.string.tab_promotions);
                adapter.addTab(PromotionDetailsFragment2.class, 0, R.string.tab_details, 0, data);
                adapter.addTab(PromotionConditionsFragment.class, 0, R.string.tab_conditions, 0, data);
                adapter.addTab(PromotionEffectsFragment.class, 0, R.string.tab_effects, 0, data);
                adapter.addTab(FreebiesFragment.class, 0, R.string.tab_freebies, 0, data);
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
