/*
 * Binds rows through SimpleAdapter, then shows a Connected label on a row only while
 * DrawerService.workThread exists and reports a connection, and the row's printer MAC text is
 * non-blank and equals DEVICE_NAME in the Bluetooth preferences.
 */
package tokens.versionx.tokens.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import tokens.versionx.tokens.Printing.DrawerService;
import tokens.versionx.tokens.R;

import static tokens.versionx.tokens.Util.Global.BLUETOOTH_SP;
import static tokens.versionx.tokens.Util.Global.DEVICE_NAME;

public class CustomAdapter extends SimpleAdapter {

    SharedPreferences bluetoothSp;

    public CustomAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        bluetoothSp = context.getSharedPreferences(BLUETOOTH_SP, Context.MODE_PRIVATE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class binds the row first, so the MAC text read below is this position's value.
        View view= super.getView(position, convertView, parent);
        getItem(position);
        TextView mac=view.findViewById(R.id.tvListItemPrinterMac);
        TextView tvConnected = view.findViewById(R.id.tvListItemConnected);
        if((DrawerService.workThread!=null && (DrawerService.workThread.isConnected()))&& !(mac.getText().toString().trim().isEmpty())){

            if(mac.getText().toString().equals(bluetoothSp.getString(DEVICE_NAME,""))){

                tvConnected.setVisibility(View.VISIBLE);
                tvConnected.setText("Connected");
            }
            else{
                // The label is hidden in every non-matching case, so a recycled view never keeps a
                // label from another row.
                tvConnected.setVisibility(View.GONE);
            }

        }else{
            tvConnected.setVisibility(View.GONE);
        }

        return view;
    }

}
