package tokens.versionx.tokens.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import tokens.versionx.tokens.Model.Department;
import tokens.versionx.tokens.R;
import tokens.versionx.tokens.Util.TokenUpdateAsyncTask;
import tokens.versionx.tokens.interfaces.OnCompleteOfAsyncTask;

/**
 * One coloured tile per department. A tap issues the next token, then the list is refilled and
 * the slip is handed to the print listener.
 */
public class SelfModuleListAdapter extends RecyclerView.Adapter<SelfModuleListAdapter.ViewHolder> implements OnCompleteOfAsyncTask {

    public interface printingDataInterface {
        void printSelfMode(String nm, String no);
    }

    ArrayList<Department> list;
    Context context;
    printingDataInterface printListner;

    public SelfModuleListAdapter(ArrayList<Department> list, Context context) {
        this.list = list;
        this.context = context;
    }

    public void setPrintListner(printingDataInterface printListner) {
        this.printListner = printListner;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_self, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Department department = list.get(position);
        holder.tvNm.setText(department.getNm());
        holder.llItem.setBackgroundColor(Color.parseColor(department.getClr()));
        holder.llItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TokenUpdateAsyncTask task = new TokenUpdateAsyncTask(context.getSharedPreferences("LOGIN_SP", Context.MODE_PRIVATE), department, context);
                task.setCompletionOfAsync(SelfModuleListAdapter.this);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    @Override
    public void refreshDepartemnts(ArrayList<Department> newList, boolean flag, Department department) {
        list.clear();
        list.addAll(newList);
        notifyDataSetChanged();
        printListner.printSelfMode(department.getNm(), department.getTkn());
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        LinearLayout llItem;
        TextView tvNm;

        ViewHolder(View view) {
            super(view);
            llItem = view.findViewById(R.id.ll_self_item);
            tvNm = view.findViewById(R.id.tv_self_nm);
        }
    }
}
