package tokens.versionx.tokens.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tokens.versionx.tokens.Model.Counter;
import tokens.versionx.tokens.R;

/**
 * One tile per display row: counter name, its token, and Next / Skip buttons.
 */
public class AdminModuleListAdapter extends RecyclerView.Adapter<AdminModuleListAdapter.ViewHolder> {

    public interface printingDataInterface {
        void onNextCalled(Counter counter, boolean skip);
    }

    ArrayList<Counter> list;
    Context context;
    printingDataInterface listner;

    public AdminModuleListAdapter(ArrayList<Counter> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void setListner(printingDataInterface listner) {
        this.listner = listner;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_admin, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Counter counter = list.get(position);
        holder.tvCounterNm.setText(counter.getNm());
        holder.tvTkn.setText(counter.getTkn());
        holder.btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listner.onNextCalled(counter, false);
            }
        });
        holder.btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listner.onNextCalled(counter, true);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvCounterNm;
        TextView tvTkn;
        Button btnNext;
        Button btnSkip;

        ViewHolder(View view) {
            super(view);
            tvCounterNm = view.findViewById(R.id.tv_admin_counter_nm);
            tvTkn = view.findViewById(R.id.tv_admin_tkn);
            btnNext = view.findViewById(R.id.btn_admin_next);
            btnSkip = view.findViewById(R.id.btn_admin_skip);
        }
    }
}
