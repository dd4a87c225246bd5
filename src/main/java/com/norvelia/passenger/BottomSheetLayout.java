/*
 * Shows a bottom sheet where the user tags an address as home, work or other by tapping one of
 * three labels. Each tap only recolours that label and its icon and shows a toast, and the close
 * button dismisses the sheet. Nothing in this class stores the choice.
 */
package com.norvelia.passenger;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norvelia.R;

public class BottomSheetLayout  extends BottomSheetDialogFragment{

    TextView txtHome,txtOffice,txtOther;
    Button btnCancel;
    ImageView imgHome,imgOffice,imgOther;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is inflated without attaching it to the container, because the dialog fragment
        // attaches the returned view itself.
        View v=inflater.inflate(R.layout.bottom_sheet_layout,container,false);

        txtHome=(TextView)v.findViewById(R.id.Home);
        txtOffice=(TextView)v.findViewById(R.id.officee);
        txtOther=(TextView)v.findViewById(R.id.Other);
        imgHome=(ImageView)v.findViewById(R.id.img_home);
        imgOffice=(ImageView)v.findViewById(R.id.img_office);
        imgOther=(ImageView)v.findViewById(R.id.img_other);
        btnCancel=(Button)v.findViewById(R.id.close);

        // Only the three labels and the close button get listeners, so tapping an icon does
        // nothing.
        btnCancel.setOnClickListener(new Cancel());
        txtHome.setOnClickListener(new SetHome());
        txtOffice.setOnClickListener(new SetOffice());
        txtOther.setOnClickListener(new SetOther());
        return v;
    }

    private  class Cancel implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            dismiss();
        }
    }

    private class SetHome implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Each handler tints only its own icon and label, and the other two keep their colour,
            // so tapping all three leaves all three blue. getActivity() supplies the resources, so
            // the fragment must still be attached when the tap arrives.
            imgHome.setColorFilter(getActivity().getResources().getColor(R.color.theme_blue));
            txtHome.setTextColor(getActivity().getResources().getColor(R.color.theme_blue));
            Toast.makeText(getActivity(),"Address is saved as Home.",Toast.LENGTH_SHORT).show();
        }
    }

    private class SetOffice implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            imgOffice.setColorFilter(getActivity().getResources().getColor(R.color.theme_blue));
            txtOffice.setTextColor(getActivity().getResources().getColor(R.color.theme_blue));
            // The Office label reports the address as Work.
            Toast.makeText(getActivity(),"Address is saved as Work.",Toast.LENGTH_SHORT).show();
        }
    }

    private class SetOther implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            imgOther.setColorFilter(getActivity().getResources().getColor(R.color.theme_blue));
            txtOther.setTextColor(getActivity().getResources().getColor(R.color.theme_blue));
            Toast.makeText(getActivity(),"Address is saved as Other.",Toast.LENGTH_SHORT).show();
        }
    }
}
